/*
 * Shows a room's members in an expandable list of three groups (host, participants, invited),
 * always expanded, and keeps it current from room-info callbacks. onCreate takes a RoomLogic and a
 * SettingRoomLogic that were handed over as integer keys in LogicManager. It registers this
 * activity as listener of both RoomInfoLogic and SettingRoomLogic, builds the adapter over empty
 * groups and then asks RoomInfoLogic to load. Callbacks that touch the list move to the UI thread
 * and skip the update once onDestroy has dropped the adapter. Moving to the add-client screen
 * passes the SettingRoomLogic on under a fresh LogicManager key, and an OK result from there
 * triggers a reload.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.memberlist;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import app.storage.Log;
import app.callback.RoomInfoListener;
import app.welvorix.callback.LogicManager;
import app.base.AppBaseActivity;
import app.room.setting.listener.memberlist.MemberListActivityCallback;
import app.room.setting.listener.memberlist.MemberListAdapter;
import app.room.setting.listener.memberlist.MemberListChildClickListener;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.addclient.SettingRoomClientActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomInfoLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import java.util.ArrayList;
import java.util.List;
import androidx.appcompat.app.AlertDialog;

/**
 * メンバーリスト画面
 *
 */
public class MemberListActivity extends AppBaseActivity implements RoomInfoListener {
	/**接続エラーダイアログ*/
	public AlertDialog connectionErrorDialog = null;
	/**Logic*/
	public final RoomInfoLogic roomInfoLogic = new RoomInfoLogic();
	/**ルームのロジック*/
	public RoomLogic roomLogic = null;
	/** ルーム設定用ロジック。処理結果はこのクラスで受け取る*/
	public SettingRoomLogic settingRoomLogic = null;

	//-------------------------------------------------------------------------------------
	// UI関連
	/**リストユーザアダプタ*/
	public MemberListAdapter memberListAdapter = null;

	/** ユーザグループの名前 */
	public final int[] groupNameResIds = new int[] {
			R.string.member_list_group_name_host,
			R.string.member_list_group_name_guest,
			R.string.member_list_group_name_inviting
	};

	/**
	 * 3つのグループ（ホスト、参加者、招待中）それぞれのユーザリスト。 <br>
	 * アダプタ生成時の初期データとして渡す。
	 */
	public final ArrayList<List<UserData>> memberGroups = new ArrayList<List<UserData>>();

	/**全参加者情報を受け取る*/
	@Override
	public void onRoomInfoRefresh(){
		if (Log.isEnabled()) Log.log("MemberListActivity", "getRoomMemberInfoSuccess");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Takes the groups fresh from roomInfoLogic rather than from the memberGroups
				// field, which only seeds the adapter; the null check covers a callback that
				// arrives after onDestroy.
				ArrayList<List<UserData>> memberGroups = MemberListActivity.this.roomInfoLogic.getUserListGroups();
				if (memberListAdapter != null) {
					memberListAdapter.updateChildren(memberGroups);
				}
			}
		});
	}

	/**通信エラー時に接続エラーダイアログを出す
	 */
	@Override
	public void onRoomInfoBack() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// No dialog is shown for a closing activity, and a non-null connectionErrorDialog
				// means one is already up, so repeated errors yield a single dialog.
				if(isFinishing()) return;
				if(connectionErrorDialog != null) return;
				connectionErrorDialog = CommonVariable.getInstance().showConfirmDialog(
						MemberListActivity.this,
						R.string.connection_error_dialog_title,
						R.string.connection_error_dialog_message,
						new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// Clearing the field before the refresh lets the next error show a
								// new dialog.
								connectionErrorDialog = null;
								settingRoomLogic.refreshView();
							}});
				connectionErrorDialog.show();
			}
		});
	}

	/**ルーム情報を読み直す*/
	@Override
	public void onRoomInfoLeave() {
		// Reloads the whole member list instead of removing the departed user locally.
		roomInfoLogic.loadRoomInfo();
	}

	/**ユーザアイコンの更新をリストに反映する */
	@Override
	public void onRoomInfoJoin(long target) {
		if (Log.isEnabled()) Log.log("MemberListActivity", "updateUserIcon");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (memberListAdapter != null) {
					// target is not used; every row is redrawn so that changed icons are picked
					// up.
					memberListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 画面遷移する
	 * @param next : 次の画面
	 */
	@Override
	public void moveToScene(final RoomInfoLogic.NEXT_SCENE next) {
		// Branches on the enum's position: ordinal 0 opens the client screen with clientType 1 and
		// request code 1, ordinal 1 with clientType 0 and request code 0, and any other value does
		// nothing.
		switch(next.ordinal()){
		case 0: {
			Intent intent = new Intent(this, SettingRoomClientActivity.class);
			intent.putExtra("clientType", 1);
			intent.putExtra("setting_room_logic",
					LogicManager.instance.registerLogic(this.settingRoomLogic));
			startActivityForResult(intent, 1);
			break;}
		case 1: {
			Intent intent = new Intent(this, SettingRoomClientActivity.class);
			intent.putExtra("clientType", 0);
			intent.putExtra("setting_room_logic",
					LogicManager.instance.registerLogic(this.settingRoomLogic));
			startActivityForResult(intent, 0);
			break;}
		default: break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked, so an OK from either client-screen mode reloads the
		// list.
		if (resultCode == RESULT_OK) {
			this.roomInfoLogic.loadRoomInfo();
		}
	}

	//--------------------------------------------------------------------------
	// Android Activity Lifecycle

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_member_list);

		// ロジック情報の受け取り
		Intent intent = getIntent();
		// Logic objects arrive as LogicManager keys, with -1 meaning no key; each key is
		// unregistered right after lookup so it is used only once.
		int logicKey = intent.getIntExtra("room_logic", -1);
		if (logicKey != -1) {
			roomLogic = (RoomLogic)LogicManager.instance.getLogic(logicKey);
			LogicManager.instance.unregisterLogic(logicKey);
		}
		if (roomLogic == null) {
			//ASSERT
			resetApplication();
			finish();
		}
		// The listener and room must be set before loadRoomInfo runs at the end of onCreate.
		roomInfoLogic.setListener(this);
		roomInfoLogic.room = roomLogic;
		logicKey = intent.getIntExtra("setting_room_logic", -1);
		if (logicKey != -1) {
			settingRoomLogic = (SettingRoomLogic)LogicManager.instance.getLogic(logicKey);
			LogicManager.instance.unregisterLogic(logicKey);
		}
		// A missing settingRoomLogic ends onCreate here, so the setMemberListener call below never
		// sees null.
		if (settingRoomLogic == null) {
			// ASSERT
			resetApplication();
			return;
		}
		this.settingRoomLogic.setMemberListener(this);

		setupToolbarWithNavigation(getString(R.string.member_list_title));

		ArrayList<String> groupNames = new ArrayList<String>();
		// One pass per resource id adds one name and one empty list, so group indexes line up with
		// groupNameResIds.
		for (int resId: groupNameResIds) {
			groupNames.add(getString(resId));
			memberGroups.add(new ArrayList<UserData>());
		}
		ExpandableListView listView = (ExpandableListView)findViewById(R.id.member_list);
		listView.setAdapter(memberListAdapter = new MemberListAdapter(this,
				new MemberListActivityCallback(this),
				groupNames,
				this.memberGroups,
				true,
				true));
		{ // グループ別表示のため必ず全部展開。
			for (int i = 0; i < groupNameResIds.length; ++i) {
				listView.expandGroup(i);
			}
		}

		listView.setOnChildClickListener(new MemberListChildClickListener(this));
		// Loaded last, so the adapter already exists when the results come back.
		roomInfoLogic.loadRoomInfo();
	}

	@Override
	public void onDestroy() {
		if (Log.isEnabled()) Log.log("MemberListActivity", "onDestroy");
		if (this.memberListAdapter != null) {
			this.memberListAdapter = null;
		}
		if(this.settingRoomLogic != null){
			// Detaches from settingRoomLogic so it no longer calls into this finished activity.
			this.settingRoomLogic.setMemberListener(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation finishes the screen, and super is still called afterwards.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
