/*
 * Lists the users who posted in a room, up to a given post id, and lets the user act on each one.
 * onCreate reads the poster ids from the local database and asks the server for their data,
 * handling the response through transferLogic. A tap opens a user dialog whose actions come back
 * to the on… callbacks. Those callbacks update local friend records, send friend requests, or move
 * through transferLogic.goToScene. moveToScene maps each NEXT_SCENE to a result or a new activity.
 * The scene handling shares mainTabLogic and roomLogic, taken from LogicManager, and uses
 * roomLogic.pendingRoomData and lastRoomId as its hand-off state.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room.transfer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;


import app.db.SqliteWrapper;
import app.base.AppBaseActivity;
import call.control.CallManager;
import app.ui.maintab.list.FriendListAdapter;
import app.ui.transfer.TransferPermissionListener;
import app.friend.invite.dialog.FriendActionListener;
import app.chat.ChatEventHandler;
import app.callback.TransferUserListener;
import app.storage.Log;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.ShowTransferCallback;
import app.welvorix.callback.FriendRequestSender;
import app.welvorix.callback.ShowTransferRoomCallback;
import app.welvorix.callback.ShowTransferUserCallback;
import app.welvorix.callback.TransferUserHandler;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.PostRequest;
import app.net.AsyncPostRequest;
import app.net.RequestFactory;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.android.task.call.CallService;
import com.veldevo.welvorix.android.task.main.invite.FriendInvitationActivity;
import com.veldevo.welvorix.android.task.main.profile.EditProfileActivity;
import com.veldevo.welvorix.android.task.main.report.ReportActivity;
import com.veldevo.welvorix.android.task.main.tab.friends.unblock.UnblockUserActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.nickname.NickNameSettingActivity;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.ShowTransferUserLogic;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import crypto.text.TextUtils2;

public class TransferUsersActivity extends AppBaseActivity
        implements TransferUserListener, FriendActionListener {
    /**
     * Its view points to this activity from onCreate until onDestroy. Back and home reach
     * onTransferDone only through that reference.
     */
    public final ShowTransferUserLogic transferLogic = new ShowTransferUserLogic();

    public MainTabLogic mainTabLogic = null;
    public RoomLogic roomLogic = null;
    /**
     * Holds the single confirm dialog, either the connection error or the permission request. A
     * live one stops another from being shown.
     */
    public AlertDialog dialog = null;
    /**
     * User waiting for the microphone permission result; cleared in onRequestPermissionsResult.
     */
    public UserData pendingUser = null;
    public FriendListAdapter userAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_transfer_users);

        final Intent intent = getIntent();
        final long roomId = intent.getLongExtra("target_room_id", -1L);
        final int lastPostId = intent.getIntExtra("target_post_id", -1);
        // Both the room id and the post id are required; either one missing resets the app.
        if (roomId == -1L || lastPostId == -1) {
            resetApplication();
            return;
        }

        int tabLogicId = intent.getIntExtra("main_tab_logic", -1);
        if (tabLogicId != -1) {
            mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic(tabLogicId);
            LogicManager.instance.unregisterLogic(tabLogicId);
        }

        int rLogicId = intent.getIntExtra("room_logic", -1);
        if (rLogicId != -1) {
            roomLogic = (RoomLogic) LogicManager.instance.getLogic(rLogicId);
            LogicManager.instance.unregisterLogic(rLogicId);
        }

        // Both logics must be present. Later handlers dereference them without checks.
        if (mainTabLogic == null || roomLogic == null) {
            resetApplication();
            return;
        }

        // The view is set before the request is sent, because the response is handled through
        // transferLogic.
        transferLogic.setView(this);
        setupToolbarWithNavigation(getString(R.string.transfer_users_title));

        HashSet<Long> userIds = SqliteWrapper.getInstance().getPosterIds(getApplicationContext(), roomId, lastPostId);
        // With no poster ids the empty list is shown at once and no network request is made.
        if (userIds.size() <= 0) {
            TransferUserListener view = transferLogic.view;
            if (view != null) {
                view.showTransferUsers(new ArrayList<>());
            }
        } else {
            // fetch the users' data from the server
            PostRequest request = RequestFactory.createPostRequest(new TransferUserHandler(transferLogic));
            // Ids are comma-joined, e.g. {12, 34} gives "12,34"; HashSet order is not fixed.
            String ids = TextUtils2.join(",", userIds);
            JSONObject object = new JSONObject();
            try {
                object.put("user_id", ids);
                object.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(object);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            ((AsyncPostRequest) request).execute(ApiEndpoints.userInfo, object.toString());
        }
    }

    @Override
    public void onDestroy() {
        // The view is cleared so that callbacks arriving after destruction, and the back and home
        // handlers, reach no destroyed activity.
        transferLogic.setView((TransferUserListener) null);
        if (userAdapter != null) {
            userAdapter.clear();
            userAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void showTransferUsers(ArrayList<UserData> arrayList) {
        // Can be reached from a non-UI thread, so the list work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListView listView = findViewById(R.id.userList);
                // Each call replaces the adapter with a new one built on the given list.
                userAdapter = new FriendListAdapter(getApplicationContext(), 0, arrayList);
                listView.setAdapter(userAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListView listView = (ListView) parent;
                        UserData userData = (UserData) listView.getItemAtPosition(position);
                        
                        int relation = SqliteWrapper.getInstance().getFriendRelation(getApplicationContext(), userData.getId());
                        boolean isBlocked = SqliteWrapper.getInstance().isFriendBlocked(getApplicationContext(), userData.getId());

                        // The block flag wins over the relation. For example, blocked with
                        // relation 1 gives 2; not blocked with relation 0 gives 0; any other
                        // relation gives 1.
                        int res;
                        if (isBlocked) {
                            res = 2;
                        } else if (relation == 0) {
                            res = 0;
                        } else {
                            res = 1;
                        }

                        CommonVariable common = CommonVariable.getInstance();
                        // This activity is passed as the FriendActionListener, so the dialog's
                        // actions arrive at the on… and set… methods below.
                        common.showUserDialog(TransferUsersActivity.this, userData, res, TransferUsersActivity.this);
                    }
                });
            }
        });
    }

    @Override
    public void onTransferDone() {
        finish();
    }

    @Override
    public void onTransferCancel() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The progress dialog is dismissed first. The error dialog is skipped if the
                // activity is finishing or a dialog is already held. Its click listener clears the
                // field so that a later error can be shown.
                unregisterActivity(TransferUsersActivity.this);
                if (isFinishing() || dialog != null) {
                    return;
                }

                dialog = CommonVariable.getInstance().showConfirmDialog(TransferUsersActivity.this,
                        R.string.connection_error_dialog_title,
                        R.string.connection_error_dialog_message,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                dialog = null;
                            }
                        });
                dialog.show();
            }
        });
    }

    @Override
    public void onRefresh() {
        // Goes to the UNBLOCK scene, which opens UnblockUserActivity.
        transferLogic.goToScene(ShowTransferUserLogic.NEXT_SCENE.UNBLOCK);
    }

    @Override
    public void onConfirm() {
        transferLogic.goToScene(ShowTransferUserLogic.NEXT_SCENE.EDIT_PROFILE);
    }

    @Override
    public void onTransferSelect(UserData userdata) {
        SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
        // Stores the user with relation 1 and sets the user's block flag in the local database.
        userdata.setRelation(1);
        sqliteWrapper.addFriendData(getApplicationContext(), userdata);
        sqliteWrapper.setBlockFlag(getApplicationContext(), userdata.getId(), true);
    }

    @Override
    public void onDetail(UserData userdata) {
        if (userdata != null) {
            // A null user is ignored; otherwise a friend add is started with
            // ShowTransferUserCallback.
            AddFriendLogic.addFriend(userdata, new ShowTransferUserCallback(transferLogic, userdata));
        }
    }

    @Override
    public void onChat(UserData userdata) {
        // Records the user's id with addUnshowRecommendedUser; nothing else happens.
        SqliteWrapper.getInstance().addUnshowRecommendedUser(getApplicationContext(), userdata.getId());
    }

    @Override
    public void onAccept(UserData userdata) {
        if (userdata != null) {
            AddFriendLogic.addFriend(userdata, new ShowTransferCallback(transferLogic, userdata));
        }
    }

    @Override
    public void onReport(UserData userdata) {
        // Opens NickNameSettingActivity for this user's id.
        Intent intent = new Intent(this, NickNameSettingActivity.class);
        intent.putExtra("target_user_id", userdata.getId());
        startActivity(intent);
    }

    @Override
    public void onRemove(UserData userdata) {
        // The user is stored on mainTabLogic, and moveToScene hands mainTabLogic to the next
        // screen.
        mainTabLogic.currentUser = userdata;
        transferLogic.goToScene(ShowTransferUserLogic.NEXT_SCENE.INVITE_FRIEND);
    }

    @Override
    public void onIgnore(UserData userdata) {
        // Clears the selected room and sets the current user before moving to the REPORT scene.
        mainTabLogic.selectedRoom = null;
        mainTabLogic.currentUser = userdata;
        transferLogic.goToScene(ShowTransferUserLogic.NEXT_SCENE.REPORT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        // Back on key-down is consumed and goes through transferLogic.view, so after onDestroy it
        // does nothing.
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            TransferUserListener transferLogic1 = transferLogic.view;
            if (transferLogic1 != null) {
                transferLogic1.onTransferDone();
            }
            return true;
        } else {
            return super.dispatchKeyEvent(keyEvent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            TransferUserListener transferLogic1 = transferLogic.view;
            if (transferLogic1 != null) {
                transferLogic1.onTransferDone();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * When flag is true the scene is PHONE, and the user's id is stored in roomLogic.lastRoomId
     * for startSession. When flag is false the scene is ROOM.
     */
    public final void openUserRoom(UserData userdata, boolean flag) {
        if (flag) {
            roomLogic.lastRoomId = userdata.getId();
        }

        long privateRoomId = SqliteWrapper.getInstance().findPrivateRoomId(getApplicationContext(), userdata.getId());
        // For an existing private room, the room data comes from mainTabLogic's list or else from
        // the database, and the scene changes at once. Otherwise a progress dialog is shown and a
        // request is sent with "myId,theirId", e.g. "100,200"; ShowTransferRoomCallback receives
        // the same flag.
        if (privateRoomId != -1L) {
            RoomData roomData = mainTabLogic.findRoomById(privateRoomId);
            if (roomData == null) {
                roomData = SqliteWrapper.getInstance().getDetailRoomData(getApplicationContext(), privateRoomId);
            }
            roomLogic.pendingRoomData = roomData;

            transferLogic.goToScene(flag ? ShowTransferUserLogic.NEXT_SCENE.PHONE : ShowTransferUserLogic.NEXT_SCENE.ROOM);
        } else {
            CommonVariable.getInstance().showProgressDialog(this);
            String str = MainUserData.getInstance().userId + "," + userdata.getId();
            FriendRequestSender.sendFriendRequest(str, userdata.getId(), new ShowTransferRoomCallback(transferLogic, flag));
        }
    }

    @Override
    public void setBlocked(UserData userdata, boolean flag) {
        if (flag) {
            ChatEventHandler listener = WelvorixLogic.getInstance().eventHandler;
        }

        // Only the call path, flag true, needs the microphone. Without the permission the user is
        // parked in pendingUser and a dialog is shown instead of opening the room.
        if (flag && !PermissionManager.hasPermission((Context) this, PermissionManager.PERMISSION.MICROPHONE)) {
            pendingUser = userdata;
            PermissionManager.PERMISSION microphonePermission = PermissionManager.PERMISSION.MICROPHONE;
            Dialog currentDialog = dialog;

            // show the permission dialog unless one is already showing
            if ((currentDialog == null || !currentDialog.isShowing()) && !isFinishing()) {
                TransferPermissionListener listener = new TransferPermissionListener(this, microphonePermission);
                dialog = CommonVariable.getInstance().showConfirmDialog(this, R.string.request_permission_title,
                        R.string.request_permission_microphone, listener);
                dialog.show();
            }
        } else {
            openUserRoom(userdata, flag);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Log.isEnabled()) {
            Log.warn("TransferUsersActivity", "onRequestPermissionsResult");
        }

        // Any result with code 5 clears pendingUser. The room opens only if the first result is
        // granted, and an empty result opens nothing. It opens with flag true because only the
        // call path asks for this permission.
        if (requestCode == 5) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && pendingUser != null) {
                    openUserRoom(pendingUser, true);
                }
            }
            pendingUser = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void setTransferUser(UserData userData, boolean z) {
        final SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
        String friendName = sqliteWrapper.getFriendName(getApplicationContext(), userData.getId());
        if (friendName.isEmpty()) {
            userData.setRelation(4);
            sqliteWrapper.addFriendData(getApplicationContext(), userData);
        }

        sqliteWrapper.setFriendRequest(getApplicationContext(), userData.getId(), true);
        if (z) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), getString(R.string.add_friend_complete, userData.getName()), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void showTransferUser(final UserData userData) {
        // Does the same local updates as setTransferUser, also records the user for a resent
        // request, and always shows the failure toast.
        SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
        String friendName = sqliteWrapper.getFriendName(getApplicationContext(), userData.getId());
        if (friendName.isEmpty()) {
            userData.setRelation(4);
            sqliteWrapper.addFriendData(getApplicationContext(), userData);
        }

        sqliteWrapper.setFriendRequest(getApplicationContext(), userData.getId(), true);
        sqliteWrapper.addResendFriendRequest(getApplicationContext(), userData.getId());

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), getString(R.string.add_friend_failed, userData.getName()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showTransferRoom(final RoomData roomData, final boolean last) {
        // Marks the room as hosted and saves it with fixed detail values. The progress dialog is
        // dismissed on the UI thread before the PHONE or ROOM scene is chosen by last.
        mainTabLogic.listState.markAsHost(roomData.getId());
        SqliteWrapper.getInstance().addRoomData(getApplicationContext(), new DetailRoomData(roomData, 0, 0, 0, -1, 0));
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                unregisterActivity(TransferUsersActivity.this);
                roomLogic.pendingRoomData = roomData;
                transferLogic.goToScene(last ? ShowTransferUserLogic.NEXT_SCENE.PHONE : ShowTransferUserLogic.NEXT_SCENE.ROOM);
            }
        });
    }

    @Override
    public void moveToScene(ShowTransferUserLogic.NEXT_SCENE nextScene) {
        switch (nextScene) {
            case ROOM:
                Intent roomIntent = new Intent();
                Bundle roomBundle = new Bundle();

                RoomData roomData = roomLogic.pendingRoomData;
                // Reload is true only when a pending room exists and differs from the current one.
                // For example, pending 8 with current 7 gives true; pending 7 with current 7, or
                // no pending room, gives false.
                boolean isOutOfDate = (roomData == null || roomData.getId() == roomLogic.getRoomId()) ? false : true;

                roomBundle.putBoolean("reload", isOutOfDate);
                roomIntent.putExtras(roomBundle);
                setResult(RESULT_OK, roomIntent);
                finish();
                break;

            case PHONE:
                // Nothing starts if a call logic is already registered or if no pending room was
                // set.
                if (CallManager.getInstance().getCallLogic() != null) {
                    return;
                }

                CallLogic callLogic = new CallLogic();
                RoomData pendingRoomData1 = roomLogic.pendingRoomData;
                if (pendingRoomData1 == null) {
                    return;
                }

                callLogic.startSession(pendingRoomData1, MainUserData.getInstance().userId, roomLogic.lastRoomId);
                CallManager.getInstance().setCallLogic(callLogic);
                callLogic.callWindow = CallManager.getInstance();

                Context context1 = getApplicationContext();
                Intent callIntent = new Intent(context1, CallService.class);
                callIntent.putExtra("opponentId", callLogic.opponentId);
                // From API 26 the service has to be started as a foreground service.
                if (Build.VERSION.SDK_INT >= 26) {
                    startForegroundService(callIntent);
                } else {
                    startService(callIntent);
                }

                Context context2 = getApplicationContext();
                Intent callActivityIntent = new Intent(context2, CallActivity.class);
                // lastRoomId is reset to -1 once startSession has used it.
                roomLogic.lastRoomId = -1L;
                startActivity(callActivityIntent);
                break;
            case UNBLOCK:
                Intent intent = new Intent(this, UnblockUserActivity.class);
                startActivity(intent);
                break;
            case INVITE_FRIEND:
                Intent intent1 = new Intent(this, FriendInvitationActivity.class);
                // mainTabLogic is registered under a new id because onCreate unregistered the one
                // it received.
                intent1.putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
                startActivity(intent1);
                break;
            case REPORT:
                Intent intent2 = new Intent(this, ReportActivity.class);
                intent2.putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
                startActivity(intent2);
                break;
            case EDIT_PROFILE:
                Intent intent3 = new Intent(this, EditProfileActivity.class);
                // The edit-profile screen receives mainTabLogic's loginLogic rather than
                // mainTabLogic.
                intent3.putExtra("login_logic", LogicManager.instance.registerLogic(mainTabLogic.loginLogic));
                startActivity(intent3);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses the progress dialog and any held confirm dialog, and clears the field so that
        // a new one can be shown after resume.
        unregisterActivity(this);

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static void unregisterActivity(TransferUsersActivity activity) {
        CommonVariable.getInstance().dismissProgressDialog(activity);
    }

    /**
     * Intentionally does nothing when the dialog is cancelled.
     */
    @Override
    public void onCanceled() {}
}
