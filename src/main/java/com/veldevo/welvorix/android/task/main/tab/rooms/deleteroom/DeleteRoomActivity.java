/*
 * Lets the user pick rooms they host and asks the server to delete them. onCreate takes a
 * MainTabLogic handed over by index through LogicManager, keeps only its hosted rooms, and shows
 * them in a checkable list. The decision button posts the checked ids with mode 1 to the room-exit
 * endpoint, with a DeleteRoomCallback built from the logic and the same ids. The activity
 * registers itself as the DeleteRoomLogic listener, so the list, completion and error callbacks
 * land here, and each moves its UI work onto the main thread. Every dialog-creating path checks
 * the single dialog2 slot first, so at most one of these dialogs is open at a time.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.deleteroom;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.base.AppBaseActivity;
import app.room.deleteroom.DeleteRoomCheckToggleListener;
import app.room.deleteroom.DeleteRoomConfirmListener;
import welvorix.sendmessage.ui.RoomListAdapter;
import app.db.SqliteWrapper;
import app.welvorix.callback.DeleteRoomCallback;
import app.welvorix.callback.LogicManager;
import app.callback.DeleteRoomListener;
import app.storage.Log;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.model.VersionCheckListenerManager;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.DeleteRoomLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import crypto.text.TextUtils2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteRoomActivity extends AppBaseActivity implements DeleteRoomListener
{

	public MainTabLogic mainTabLogic = null;
	/**
	 * Created with the activity rather than in onCreate, so onDestroy can still detach the
	 * listener when onCreate returns early.
	 */
	public final DeleteRoomLogic deleteRoomLogic = new DeleteRoomLogic();

	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		// Only the back key's press is caught and routed to notifyFinish in place of the default
		// back handling; every other key event goes on to the superclass.
		if ( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK )
		{
			deleteRoomLogic.notifyFinish();
			return true;
		}
		return super.dispatchKeyEvent( event );
	}

	//-------------------------------------------------------------------------
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_delete_room );

		// The caller registers its MainTabLogic with LogicManager and sends only its index; -1
		// means no index was sent. Unregistering right after the lookup makes the handoff
		// one-shot.
		int mainTabLogicIndex = getIntent().getIntExtra( "main_tab_logic", -1 );
		if ( mainTabLogicIndex != -1 )
		{
			mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic( mainTabLogicIndex );
			LogicManager.instance.unregisterLogic( mainTabLogicIndex );
		}
		// Without the logic there is no room list and no client-type source, so the app is reset
		// and none of the listeners below are wired.
		if ( mainTabLogic == null )
		{
			resetApplication();
			return;
		}

		deleteRoomLogic.deleter = mainTabLogic.listState;
		setupToolbarWithNavigation( getString( R.string.room_delete_title ) );
		deleteRoomLogic.setListener( this );

		// ホストのルームだけを抽出
		ArrayList<RoomData> allRooms = mainTabLogic.rooms;
		deleteRoomLogic.hostRooms.clear();
		// A room is kept only when the client type for its id equals the HOST index; if listState
		// was null, hostRooms stays empty and the no-data error is raised further down.
		if ( deleteRoomLogic.deleter != null )
		{
			for ( RoomData room : allRooms )
			{
				if ( deleteRoomLogic.deleter.getClientType( room.getId() ) != SettingRoomLogic.CLIENT_TYPE.HOST.getIndex() ) continue;
				deleteRoomLogic.hostRooms.add( room );
			}
		}

		Button decisionButton = (Button) findViewById( R.id.decisionButton );
		decisionButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{

				ArrayList<Long> ids = new ArrayList<Long>();
				// Reads the selection from the adapter, which showDeleteRoomList sets; with no
				// adapter there is nothing to delete, so the no-data error is shown instead.
				if ( adapter == null )
				{
					deleteRoomLogic.notifyError( DeleteRoomLogic.ERROR_TYPE.GET_NO_DATA );
					return;
				}
				// Example: with three rows where rows 0 and 2 are checked, ids receives the ids of
				// items 0 and 2, in list order.
				for ( int i = 0; i < adapter.getCount(); ++i )
				{
					if ( adapter.isChecked( i ) ) ids.add( adapter.getItem( i ).getId() );
				}
				// An empty selection only shows the not-selected error and sends no request.
				if ( ids.isEmpty() )
				{
					deleteRoomLogic.notifyError( DeleteRoomLogic.ERROR_TYPE.NOT_SELECTED );
				}
				else
				{
					PostRequest request = RequestFactory.createPostRequest( new DeleteRoomCallback( deleteRoomLogic, ids ) );
					// All checked ids travel as one comma-joined room_id value; the body matches
					// the exit screen's except for mode, and both screens post to the same
					// endpoint.
					String roomIds = TextUtils2.join( ",", ids );
					JSONObject object = new JSONObject();
					try
					{
						object.put( "room_id", roomIds );
						object.put( "user_id", MainUserData.getInstance().userId );
						object.put( "mode", 1 );
						object.put( "res_code", 1 );
						VersionCheckListenerManager.addCommonParams( object );
					}
					catch ( JSONException e )
					{
						// A JSONException is rethrown unchecked, so the click fails outright
						// instead of sending a partial body.
						throw new RuntimeException( e );
					}
					( (AsyncPostRequest) request ).execute( ApiEndpoints.ROOM_EXIT, object.toString() );
				}
			}
		} );

		// ルーム一覧を表示
		if ( deleteRoomLogic.listener != null )
		{
			// setListener(this) ran above, so the hosted rooms are shown directly when there are
			// any, and the no-data error is raised when there are none.
			ArrayList<RoomData> hostRooms = deleteRoomLogic.hostRooms;
			if ( hostRooms != null && !hostRooms.isEmpty() )
			{
				if ( Log.isEnabled() ) Log.info( "ExitRoomLogic", "room_num: " + deleteRoomLogic.hostRooms.size() );
				deleteRoomLogic.listener.showDeleteRoomList( deleteRoomLogic.hostRooms );
			}
			else
			{
				deleteRoomLogic.notifyError( DeleteRoomLogic.ERROR_TYPE.GET_NO_DATA );
			}
		}

	}

	@Override
	public void onDestroy()
	{
		// Detaching the listener keeps callbacks made through the logic from reaching this
		// activity after it is destroyed.
		deleteRoomLogic.setListener( null );
		super.onDestroy();
	}
	//---------------------------------------------------------------------
	// メニュー
	//---------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{

		switch ( item.getItemId() )
		{
		// Up navigation takes the same notifyFinish route as the back key.
		case android.R.id.home:
			deleteRoomLogic.notifyFinish();
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected( item );
	}
	//----------------------------------------------------------------------
	// 一時停止・再開
	//----------------------------------------------------------------------
	@Override
	public void onPause()
	{
		super.onPause();
		// MarqueeView.running is a static flag, switched off while this screen is paused and back
		// on in onResume.
		MarqueeView.running = false;

		// Any open dialog is dismissed and the slot is cleared, so a later callback is not blocked
		// by a dialog that is no longer visible.
		if ( dialog2 != null )
		{
			dialog2.dismiss();
			dialog2 = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		MarqueeView.running = true;
	}
	/**
	 * Set by showDeleteRoomList and null until then; the decision button tests for null before
	 * reading the checked rows.
	 */
	public RoomListAdapter adapter;

	/**
	 * Single dialog slot: the explanation, completion and error paths return early while it is
	 * set, and onPause plus the completion and error buttons reset it to null.
	 */
	public AlertDialog dialog2 = null;

	@Override
	public void showDeleteRoomList( final ArrayList<RoomData> rooms )
	{

		this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// The explanation dialog appears only while the DeleteRoom system setting is on;
				// its check box starts checked, and because it cannot be cancelled it closes
				// through its OK button or onPause.
				if ( SqliteWrapper.getInstance().isSystemSettingEnabled( getApplicationContext(), "DeleteRoom" ) )
				{
					if ( dialog2 == null && !isFinishing() )
					{
						// インスタンス生成
						LayoutInflater factory = getLayoutInflater();
						// xmlファイルの読み込み
						View layout = factory.inflate(
								R.layout.explanation_dialog, null );

						TextView explanation = (TextView) layout
								.findViewById( R.id.explanation );
						explanation.setText( R.string.room_delete_explanation_message );

						final CheckBox reshowCheck = (CheckBox) layout
								.findViewById( R.id.reshowCheck );
						reshowCheck.setChecked( true );

						Button reshowButton = (Button) layout
								.findViewById( R.id.reshowButton );
						reshowButton
								.setOnClickListener( new DeleteRoomCheckToggleListener( DeleteRoomActivity.this, reshowCheck ) );

						AlertDialog.Builder builder = new AlertDialog.Builder(
								DeleteRoomActivity.this );
						builder.setTitle(
								R.string.room_delete_explanation_title );
						builder.setView(layout);
						builder.setPositiveButton(
								R.string.decision_ok, new DeleteRoomConfirmListener( DeleteRoomActivity.this, reshowCheck ) );
						builder.setCancelable(false);


						dialog2 = builder.create();
						dialog2.getWindow().setWindowAnimations(
								R.style.AlphaEnterDialog_Animation );
						dialog2.show();
					}
				}
				ListView listView = (ListView) findViewById( R.id.deleteRoomList );
				// The rooms are copied, so the adapter's backing list is a separate list from
				// hostRooms; each call builds a new adapter over the fresh copy.
				ArrayList<RoomData> data2 = new ArrayList<RoomData>();
				for ( RoomData d : rooms )
				{
					data2.add( d );
				}
				DeleteRoomActivity.this.rooms = data2;
				adapter = new RoomListAdapter( DeleteRoomActivity.this, 0, DeleteRoomActivity.this.rooms );
				listView.setAdapter( adapter );
				listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick( AdapterView<?> parent, final View view,
											 int position, long id )
					{
						// チェックボックスを反転させる
						final CheckBox checkBox = (CheckBox) view
								.findViewById( R.id.checkBox );
						// A tap flips the check box in the tapped row; the two log calls only
						// trace the new state and the room id.
						checkBox.setChecked( !checkBox.isChecked() );
						if ( Log.isEnabled() ) Log.log( "setSelectedR", "" + checkBox.isChecked() );

						// タッチされたアイテムを取得
						ListView listView = (ListView) parent;
						RoomData item = (RoomData) listView
								.getItemAtPosition( position );
						if ( Log.isEnabled() ) Log.log( "setSelectedR", "" + item.getId()
								+ checkBox.isChecked() );
					}
				} );

			}
		} );
	}
	public ArrayList<RoomData> rooms = new ArrayList<RoomData>();

	@Override
	public void deleteRooms( ArrayList<Long> roomIds )
	{
		for ( Long r : roomIds )
		{
			// Rooms are marked in the local database before the hop to the UI thread, so the
			// update stands even when the completion dialog is skipped below.
			SqliteWrapper.getInstance().setRoomPositionInvited( getApplicationContext(), r, true );
		}

		DeleteRoomActivity.this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( isFinishing() ) return;
				// While another dialog is open, the completion dialog and the finish that follows
				// it are both skipped.
				if ( dialog2 != null ) return;
				dialog2 = CommonVariable.getInstance().showConfirmDialog(
						DeleteRoomActivity.this,
						R.string.room_delete_completed_title,
						R.string.room_delete_completed_message,
						new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								dialog2 = null;
								// Closing the completion dialog ends the screen through
								// onDeleteRoomCancel, which finishes the same way onDeleteRoomDone
								// does.
								if ( deleteRoomLogic.listener != null )
									deleteRoomLogic.listener.onDeleteRoomCancel();
							}
						} );
				dialog2.show();

			}
		} );

	}

	@Override
	public void showDeleteRoomError( final DeleteRoomLogic.ERROR_TYPE code )
	{
		DeleteRoomActivity.this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{

				if ( isFinishing() ) return;
				if ( dialog2 != null ) return;
				View.OnClickListener listener = null;
				int title = 0;
				int message = 0;
				// ERROR_TYPE の序数で分岐
				switch ( code.ordinal() )
				{
				// Ordinal 0 shows the no-data strings and leaves the screen when closed; ordinals
				// 1 and 2 only clear the slot, which keeps the list up for another try. Any other
				// ordinal keeps title and message at 0 with a null listener.
				case 0:
					title = R.string.room_delete_no_data_error_title;
					message = R.string.room_delete_no_data_error_message;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							dialog2 = null;
							deleteRoomLogic.notifyFinish();
						}
					};
					break;
				case 1:
					title = R.string.room_delete_not_select_error_title;
					message = R.string.room_delete_not_select_error_message;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							dialog2 = null;
						}
					};
					break;
				case 2:
					title = R.string.connection_error_dialog_title;
					message = R.string.room_delete_error;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							dialog2 = null;
						}
					};
					break;
				default:
					break;
				}
				dialog2 = CommonVariable.getInstance().showConfirmDialog(
						DeleteRoomActivity.this, title, message, listener );
				dialog2.show();
			}
		} );
	}

	@Override
	public void onDeleteRoomDone()
	{
		finish();
	}

	@Override
	public void onDeleteRoomCancel()
	{
		finish();
	}

}
