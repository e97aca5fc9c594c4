/*
 * Lets the user leave rooms chosen from all of the main tab's rooms, posting the checked ids with
 * mode 0 to the room-exit endpoint through an ExitRoomCallback. Setup mirrors the delete screen:
 * the MainTabLogic is taken once from LogicManager by index, the activity becomes the
 * ExitRoomLogic listener, and the list, completion and error callbacks move to the main thread and
 * share one dialog2 slot. There are three result paths. hideExitRooms and showExitRoomDetails mark
 * rooms as removed in the local database, while exitRooms marks them as invited.
 * showExitRoomDetails also drops the affected rooms from the visible list and starts a per-room
 * dialog on the returned details at index 0.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.exitroom;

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
import app.room.exitroom.ExitRoomCheckToggleListener;
import app.room.exitroom.ExitRoomConfirmListener;
import app.room.exitroom.ExitRoomItemListener;
import app.room.exitroom.ExitRoomNextListener;
import welvorix.sendmessage.ui.RoomListAdapter;
import app.db.SqliteWrapper;
import app.welvorix.callback.ExitRoomCallback;
import app.welvorix.callback.LogicManager;
import app.callback.ExitRoomListener;
import app.storage.Log;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.model.VersionCheckListenerManager;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.ExitRoomLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;

import crypto.text.TextUtils2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExitRoomActivity extends AppBaseActivity implements ExitRoomListener
{

	public MainTabLogic mainTabLogic = null;
	/**
	 * Created with the activity so onDestroy can detach the listener even when onCreate returns
	 * early.
	 */
	public final ExitRoomLogic exitRoomLogic = new ExitRoomLogic();

	//-------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent( KeyEvent event )
	{
		// Only the back key's press is intercepted and sent to notifyFinish; all other key events
		// take the default path.
		if ( event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK )
		{
			exitRoomLogic.notifyFinish();
			return true;
		}
		return super.dispatchKeyEvent( event );
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_exit_room );

		// The MainTabLogic arrives as a LogicManager index, -1 meaning none was sent;
		// unregistering right after the lookup makes the handoff one-shot.
		int mainTabLogicIndex = getIntent().getIntExtra( "main_tab_logic", -1 );
		if ( mainTabLogicIndex != -1 )
		{
			mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic( mainTabLogicIndex );
			LogicManager.instance.unregisterLogic( mainTabLogicIndex );
		}
		// With no logic there are no rooms to offer, so the app is reset before any listener is
		// set.
		if ( mainTabLogic == null )
		{
			resetApplication();
			return;
		}

		// ルーム一覧をコピー
		ArrayList<RoomData> allRooms = mainTabLogic.rooms;
		// There is no host filter here: every room of the main tab is copied, in order, into the
		// logic's list.
		exitRoomLogic.rooms.clear();
		for ( RoomData room : allRooms )
		{
			exitRoomLogic.rooms.add( room );
		}

		setupToolbarWithNavigation( getString( R.string.room_exit_title ) );

		exitRoomLogic.setListener( this );

		Button decisionButton = (Button) findViewById( R.id.decisionButton );
		decisionButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{

				ArrayList<Long> ids = new ArrayList<Long>();
				// A null adapter is folded into the loop test, so pressing the button before the
				// list exists gives the not-selected error, where the delete screen raises
				// no-data. Example: rows 1 and 3 checked out of four give the ids of items 1 and
				// 3.
				for ( int i = 0; adapter != null && i < adapter.getCount(); ++i )
				{
					if ( adapter.isChecked( i ) ) ids.add( adapter.getItem( i ).getId() );
				}
				if ( ids.isEmpty() )
				{
					ExitRoomLogic.ERROR_TYPE type = ExitRoomLogic.ERROR_TYPE.NOT_SELECTED;
					// The error goes straight to the listener instead of through the logic, and
					// nothing is shown when no listener is set.
					if ( exitRoomLogic.listener != null ) exitRoomLogic.listener.showExitRoomError( type );
				}
				else
				{
					PostRequest request = RequestFactory.createPostRequest( new ExitRoomCallback( exitRoomLogic, ids ) );
					// The checked ids travel as one comma-joined room_id value; mode 0 is the only
					// body field that differs from the delete screen.
					String roomIds = TextUtils2.join( ",", ids );
					JSONObject object = new JSONObject();
					try
					{
						object.put( "room_id", roomIds );
						object.put( "user_id", MainUserData.getInstance().userId );
						object.put( "mode", 0 );
						object.put( "res_code", 1 );
						VersionCheckListenerManager.addCommonParams( object );
					}
					catch ( JSONException e )
					{
						// A JSONException is rethrown unchecked, so a broken body fails the click
						// instead of being sent.
						throw new RuntimeException( e );
					}
					( (AsyncPostRequest) request ).execute( ApiEndpoints.ROOM_EXIT, object.toString() );
				}
			}
		} );

		// ルーム一覧を表示
		if ( exitRoomLogic.listener != null )
		{
			// setListener(this) ran above; rooms present show the list, and an empty list reports
			// GET_NO_DATA.
			ArrayList<RoomData> logicRooms = exitRoomLogic.rooms;
			if ( logicRooms != null && !logicRooms.isEmpty() )
			{
				if ( Log.isEnabled() ) Log.info( "ExitRoomLogic", "room_num: " + exitRoomLogic.rooms.size() );
				exitRoomLogic.listener.showExitRoomList( exitRoomLogic.rooms );
			}
			else
			{
				exitRoomLogic.listener.showExitRoomError( ExitRoomLogic.ERROR_TYPE.GET_NO_DATA );
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Detaching the listener keeps callbacks made through the logic from reaching this
		// activity after it is destroyed.
		exitRoomLogic.setListener( null );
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
		case android.R.id.home:
			// Up navigation goes through notifyFinish, like the back key.
			exitRoomLogic.notifyFinish();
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
		// MarqueeView.running is a static flag, off while paused and on again in onResume.
		MarqueeView.running = false;

		// Dismissing and clearing the slot on pause keeps a stale dialog from blocking the
		// early-return checks in the callbacks.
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
	public RoomListAdapter adapter;
	/**
	 * Single dialog slot shared by the explanation, completion, error and last-host dialogs; each
	 * of them returns early while it is set.
	 */
	public AlertDialog dialog2 = null;

	@Override
	public void showExitRoomList( final ArrayList<RoomData> rooms )
	{
		this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// The explanation dialog appears only while the ExitRoom setting is on and no
				// other dialog is open; its check box starts checked and the dialog cannot be
				// cancelled.
				if ( SqliteWrapper.getInstance().isSystemSettingEnabled(
						getApplicationContext(),
						"ExitRoom" ) )
				{
					if ( dialog2 == null && !isFinishing() )
					{
						// インスタンス生成
						LayoutInflater factory = getLayoutInflater();
						// xmlファイルの読み込み
						View layout = factory.inflate( R.layout.explanation_dialog, null );

						TextView explanation = (TextView) layout.findViewById( R.id.explanation );
						explanation.setText( R.string.room_exit_explanation_message );

						final CheckBox reshowCheck = (CheckBox) layout.findViewById( R.id.reshowCheck );
						reshowCheck.setChecked( true );

						Button reshowButton = (Button) layout.findViewById( R.id.reshowButton );
						reshowButton.setOnClickListener( new ExitRoomCheckToggleListener( ExitRoomActivity.this, reshowCheck ) );

						AlertDialog.Builder builder = new AlertDialog.Builder( ExitRoomActivity.this );
						builder.setTitle( R.string.room_exit_explanation_title );
						builder.setView(layout);
						builder.setPositiveButton( R.string.decision_ok, new ExitRoomConfirmListener( ExitRoomActivity.this, reshowCheck ) );
						builder.setCancelable(false);

						dialog2 = builder.create();
						dialog2.getWindow().setWindowAnimations( R.style.AlphaEnterDialog_Animation );
						dialog2.show();
					}
				}
				ListView listView = (ListView) findViewById( R.id.exitRoomList );
				// The copy becomes the rooms field, and the adapter is built on that same list,
				// which is what lets showExitRoomDetails remove rows by editing rooms.
				ArrayList<RoomData> data2 = new ArrayList<RoomData>();
				for ( RoomData d : rooms )
				{
					data2.add( d );
				}
				ExitRoomActivity.this.rooms = data2;
				adapter = new RoomListAdapter( ExitRoomActivity.this, 0, ExitRoomActivity.this.rooms );
				listView.setAdapter( adapter );
				listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick( AdapterView<?> parent, final View view, int position, long id )
					{
						//チェックボックスを反転させる
						final CheckBox checkBox = (CheckBox) view.findViewById( R.id.checkBox );
						// A tap flips the check box in the tapped row; the logging only records
						// the new state and the room id.
						checkBox.setChecked( !checkBox.isChecked() );
						if ( Log.isEnabled() ) Log.log( "setSelectedR", "" + checkBox.isChecked() );

						// タッチされたアイテムを取得
						ListView listView = (ListView) parent;
						RoomData item = (RoomData) listView.getItemAtPosition( position );
						if ( Log.isEnabled() ) Log.log( "setSelectedR", "" + item.getId() + checkBox.isChecked() );
					}
				} );
			}
		} );
	}
	public ArrayList<RoomData> rooms = new ArrayList<RoomData>();
	public ArrayList<Long> selectedIds = new ArrayList<Long>();

	@Override
	public void hideExitRooms( ArrayList<Long> roomIds )
	{

		// Each room is marked removed in the local database before the UI hop, so the change
		// stands even when another dialog blocks the confirmation below.
		for ( Long r : roomIds )
		{
			SqliteWrapper.getInstance().setRoomPositionRemoved( getApplicationContext(), r );
		}

		ExitRoomActivity.this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( isFinishing() ) return;
				if ( dialog2 != null ) return;

				dialog2 = CommonVariable.getInstance().showConfirmDialog(
						ExitRoomActivity.this,
						R.string.room_exit_completed_title,
						R.string.room_exit_completed_message,
						new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								dialog2 = null;
								// Closing the confirmation finishes the screen through
								// onExitRoomCancel.
								if ( exitRoomLogic.listener != null ) exitRoomLogic.listener.onExitRoomCancel();
							}
						} );
				dialog2.show();
			}
		} );

	}

	@Override
	public void exitRooms( ArrayList<Long> roomIds )
	{

		// Follows the same flow as hideExitRooms, except that rooms are marked invited with the
		// flag true instead of being removed.
		for ( Long r : roomIds )
		{
			SqliteWrapper.getInstance().setRoomPositionInvited( getApplicationContext(), r, true );
		}

		ExitRoomActivity.this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( isFinishing() ) return;
				if ( dialog2 != null ) return;

				dialog2 = CommonVariable.getInstance().showConfirmDialog(
						ExitRoomActivity.this,
						R.string.room_delete_completed_title,
						R.string.room_delete_completed_message,
						new View.OnClickListener()
						{
							@Override
							public void onClick( View v )
							{
								dialog2 = null;
								// Closing this dialog likewise finishes through onExitRoomCancel.
								if ( exitRoomLogic.listener != null ) exitRoomLogic.listener.onExitRoomCancel();
							}
						} );
				dialog2.show();
			}
		} );

	}

	@Override
	public void showExitRoomError( final ExitRoomLogic.ERROR_TYPE code )
	{
		ExitRoomActivity.this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				if ( isFinishing() ) return;
				if ( dialog2 != null ) return;
				View.OnClickListener listener = null;
				// The title starts as the connection-error title. Ordinals 2 and 3 both keep that
				// title, with the exit and delete error messages. Ordinal 0 shows no-data and
				// finishes on close, and ordinal 1 shows not-selected. Any other ordinal ends with
				// title and message 0 and a null listener.
				int title = R.string.connection_error_dialog_title;
				int message = 0;
				// ERROR_TYPE の序数で分岐
				switch ( code.ordinal() )
				{
				case 2:
					title = R.string.connection_error_dialog_title;
					message = R.string.room_exit_error;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							dialog2 = null;
						}
					};
					break;
				case 0:
					title = R.string.room_exit_no_data_error_title;
					message = R.string.room_exit_no_data_error_message;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							dialog2 = null;
							exitRoomLogic.notifyFinish();
						}
					};
					break;
				case 1:
					title = R.string.room_exit_not_select_error_title;
					message = R.string.room_exit_not_select_error_message;
					listener = new View.OnClickListener()
					{
						@Override
						public void onClick( View v )
						{
							dialog2 = null;
						}
					};
					break;
				case 3:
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
					title = 0;
					break;
				}
				dialog2 = CommonVariable.getInstance().showConfirmDialog( ExitRoomActivity.this, title, message, listener );

				dialog2.show();
			}
		} );
	}

	@Override
	public void onExitRoomDone()
	{
		finish();
	}

	@Override
	public void onExitRoomCancel()
	{
		finish();
	}

	@Override
	public void showExitRoomDetails( ArrayList<Long> lastHostLiks, ArrayList<DetailRoomData> details )
	{
		final ArrayList<RoomData> removedRooms = new ArrayList<RoomData>();
		// Each returned id is marked removed, and its first match in rooms is collected. Example:
		// for ids 5 and 9 with only room 5 listed, both ids are marked in the database, but only
		// room 5's entry can be collected for removal from the list.
		for ( Long id : lastHostLiks )
		{
			SqliteWrapper.getInstance().setRoomPositionRemoved( getApplicationContext(), id );

			for ( RoomData r : rooms )
			{
				if ( r.getId() == id )
				{
					removedRooms.add( r );
					break;
				}
			}
		}

		final ArrayList<DetailRoomData> roomDataDetails = details; // for inner-class call

		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// rooms is the adapter's backing list, so removing entries and notifying refreshes
				// the rows; adapter must already exist, meaning showExitRoomList has run.
				rooms.removeAll( removedRooms );
				adapter.notifyDataSetChanged();

				selectedIds.clear();

				// The last-host dialogs start at the first detail entry.
				showLastHostDialog( ExitRoomActivity.this, roomDataDetails, 0 );
			}
		} );
	}

	/**
	 * Shows one dialog for the entry at current, titled with that room's name. It returns at once
	 * while the activity is finishing, while dialog2 is occupied, or once current reaches
	 * data.size(), for example current 2 with two details. Both listeners receive the list and the
	 * index, so any move to a later entry is theirs to make.
	 */
	public static void showLastHostDialog( final ExitRoomActivity activity, final ArrayList<DetailRoomData> data, int current )
	{
		if ( activity.isFinishing() ) return;
		if ( activity.dialog2 != null ) return;
		if ( data.size() <= current ) return;

		String roomName = data.get( current ).getName();

		ExitRoomItemListener yesListener = new ExitRoomItemListener( activity, data, current );
		ExitRoomNextListener noListener = new ExitRoomNextListener( activity, data, current );

		activity.dialog2 = CommonVariable.getInstance().buildTitleStringDialog( activity, roomName, R.string.room_exit_last_host_message, yesListener, noListener, null );

		activity.dialog2.show();
	}
}
