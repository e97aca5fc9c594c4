/*
 * Bridges a chat room's logic object to its screen, local database and file store by implementing
 * RoomListener callbacks. Most chat-log callbacks follow one pattern: the log is written through
 * SqliteWrapper first, dropped if the poster is blocked or the log belongs to another room, and
 * otherwise marked read and appended to RoomView. Room flags, read state, send failures and
 * first-entry times are kept with raw SQL, and each statement scopes its rows by as_whom set to
 * the signed-in user's id. Other screens are started with startActivityForResult and receive logic
 * objects through LogicManager registration. File payloads are saved under folders built from a
 * formatted id key.
 */
package app.room.handlers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.android.task.call.CallService;
import com.veldevo.welvorix.android.task.main.invite.FriendInvitationActivity;
import com.veldevo.welvorix.android.task.main.report.ReportActivity;
import com.veldevo.welvorix.android.task.main.tab.friends.unblock.UnblockUserActivity;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.StampShopActivity;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.StampShopDetailActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.contact.SelectContactActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.info.RoomInfoActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.map.LocationMapActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.questionnaire.QuestionnaireActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.transfer.TransferUsersActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.SettingRoomActivity;
import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.av.Media;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import app.analytics.EventLogger;
import app.media.capture.CameraAudioCapture;
import app.db.SqliteWrapper;
import app.friend.invite.dialog.FileDataManager;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.DeletePacketCallback;
import app.welvorix.callback.QuestionnaireAnswerSendCallback;
import app.callback.RoomListener;
import call.control.CallManager;
import app.chatlog.viewholder.ChatListAdapter;
import app.chat.callback.ChatItemListener;
import app.storage.Log;
import app.util.AppUtils;
import task.runner.model.PacketHeader;
import crypto.text.TextUtils2;
import app.stream.split.RequestImageInfo;

/**
 * Keeps no state beyond the five references set in the constructor. Each callback reads the room
 * id from roomLogic at call time, so a callback that arrives after the room changes is checked
 * against the new id. Some callbacks post their view work through runOnUiThread, while others call
 * the window directly on whatever thread invokes them.
 */
public class RoomWindowController implements RoomListener
{
	/**
	 * Supplies the current room id, network room id, cast flags, host and hero state and pending
	 * room data, and is used to send read packets and text messages back out.
	 */
	public final RoomLogic roomLogic;

	/**
	 * Carries the chosen room or user into the report, invitation, share and settings screens.
	 * openReport and openFriendInvitation overwrite its selectedRoom and currentUser fields just
	 * before starting those screens.
	 */
	public final MainTabLogic mainTabLogic;

    /**
     * Supplies the application context for every SqliteWrapper call, runs UI work through
     * runOnUiThread, and starts the other screens. The request codes passed to
     * startActivityForResult here must match what its onActivityResult handles.
     */
    public final Activity activity;

	/**
	 * Receives all view updates. Several callbacks map to window methods whose names differ from
	 * their own, so check the called method, not the callback name, when tracing behaviour.
	 */
	public final RoomView roomWindow;

    /**
     * May be null. Every use in this class sits inside a UI-thread runnable that returns early
     * when it is null.
     */
    public final ChatListAdapter chatAdapter;

	public RoomWindowController(RoomLogic roomLogic, MainTabLogic mainTabLogic, Activity activity, RoomView roomWindow, ChatListAdapter chatAdapter) {
		this.roomLogic = roomLogic;
		this.mainTabLogic = mainTabLogic;
		this.activity = activity;
		this.roomWindow = roomWindow;
        this.chatAdapter = chatAdapter;
	}

    /**
     * Clears the window's chat log directly on the calling thread. This does not redraw the room.
     */
    @Override
    public void refreshRoomView()
    {
        this.roomWindow.clearChatLog();
    }

    /**
     * Closes the window's stamp panel. The member list itself is not touched here.
     */
    @Override
    public void refreshMemberList()
    {
        this.roomWindow.closeStampPanel();
    }

    /**
     * Scrolls the chat list to the bottom. It does not reload any room info.
     */
    @Override
    public void refreshRoomInfo()
    {
        this.roomWindow.scrollToBottom();
    }

    /**
     * The analytics event is logged before the shop opens. Request code 2 is also used by
     * openStampShopDetail, so a result for code 2 cannot tell which of the two screens returned
     * it.
     */
    @Override
    public void openStampShop() {
        EventLogger.logEvent(FACustomEvent.ROOM_STAMP_SHOP);
        Intent intent = new Intent(this.activity.getApplicationContext(), StampShopActivity.class);
        // Passes the value returned by registerLogic, not the logic object itself. The started
        // screen depends on that registration to reach the stamp detail logic.
        intent.putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(this.mainTabLogic.stampDetailLogic));
        this.activity.startActivityForResult(intent, 2);
    }

    /**
     * Hands the room logic to the questionnaire screen through LogicManager and waits for a result
     * under request code 19.
     */
    @Override
    public void openQuestionnaire() {
        Intent intent = new Intent(this.activity.getApplicationContext(), QuestionnaireActivity.class);
        intent.putExtra("room_logic", LogicManager.instance.registerLogic(this.roomLogic));
        this.activity.startActivityForResult(intent, 19);
    }

    /**
     * Tells the window to finish the room. The message list is not refreshed.
     */
    @Override
    public void refreshMessageList()
    {
        this.roomWindow.finishRoom();
    }

    /**
     * Shows the window's leave dialog. Despite the callback name, no title is refreshed.
     */
    @Override
    public void refreshTitle()
    {
        this.roomWindow.showLeaveDialog();
    }

    @Override
    public void updateWindowState() {
        this.roomWindow.hideHeadline();
    }

    /**
     * Does not start a chooser here. It only logs when logging is on and hides the soft keyboard
     * through the window.
     */
    @Override
    public void launchMovieChooser() {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onLaunchMovieChooser");
        }
        this.roomWindow.hideKeyboard2();
    }

    /**
     * The user-list refresh is posted to the UI thread because this callback may be invoked from a
     * non-UI thread.
     */
    @Override
    public void refreshInputState() {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                RoomWindowController.this.roomWindow.refreshUserList();
            }
        });
    }

    /**
     * Brings the shared capture singleton in line with roomLogic's videoCasting and voiceCasting
     * flags, then pauses the room view. The speaker follows the video flag only, so voice-only
     * casting leaves the speaker off.
     */
    @Override
    public void notifyCastStateChange() {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", AppUtils.newBuilderWith("onCastStateChange video:").append(RoomWindowController.this.roomLogic.videoCasting).append(", voice:").append(RoomWindowController.this.roomLogic.voiceCasting).toString());
        }
        CameraAudioCapture.INSTANCE.setSpeakerOn(RoomWindowController.this.roomLogic.videoCasting);
        // An IllegalStateException from starting or stopping the recorder is printed and
        // swallowed, so pauseRoom below still runs.
        try {
            if (RoomWindowController.this.roomLogic.voiceCasting) {
                // Recording starts only when the microphone permission is already granted. Without
                // it, the window is sent the MICROPHONE permission value and voice casting is
                // switched off while the current video flag is kept.
                if (PermissionManager.hasPermission((Context) RoomWindowController.this.activity, PermissionManager.PERMISSION.MICROPHONE)) {
                    CameraAudioCapture.INSTANCE.startRecording(false);
                } else {
                    RoomWindowController.this.roomWindow.onPermissionResult(PermissionManager.PERMISSION.MICROPHONE);
                    // Resets voice casting to false so roomLogic does not keep claiming a voice
                    // cast that never started recording.
                    RoomWindowController.this.roomLogic.setCastState(RoomWindowController.this.roomLogic.videoCasting, false);
                }
            } else {
                CameraAudioCapture.INSTANCE.stopRecording();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        RoomWindowController.this.roomWindow.pauseRoom();
    }

    @Override
    public void toggleRoomMask() {
        // Flips the stored mask flag for the current room. The new value is the inverse of
        // isRoomMasked: a room that is not masked now gets 1, and a masked one gets 0.
        SqliteWrapper database = SqliteWrapper.getInstance();
        // Worked example: if isRoomMasked returns false, the negation is true and maskEnabled is
        // 1. That logs the enable event, writes mask = 1 and hides the mic error.
        int maskEnabled = !database.isRoomMasked(this.activity.getApplicationContext(), RoomWindowController.this.roomLogic.getRoomId()) ? 1 : 0;
        if (maskEnabled != 0) {
            EventLogger.logEvent(FACustomEvent.ROOM_ENABLE_MASK);
        }
        Context applicationContext = RoomWindowController.this.activity.getApplicationContext();
        long roomId = RoomWindowController.this.roomLogic.getRoomId();
        // The UPDATE runs only when a detail row for this room already exists, so an unknown room
        // gets no new row. The menu and input are still reset in that case.
        if (database.getDetailRoomData(applicationContext, roomId) != null) {
            SQLiteDatabase writableDb = database.openWritableDatabase(applicationContext);
            if (writableDb != null) {
                // Updates only the row for this room that belongs to the signed-in user, through
                // the as_whom column. When no writable database is returned, the write is skipped
                // without error.
                database.execSql(writableDb, AppUtils.appendLongString(AppUtils.newBuilderMixed("UPDATE room_table SET mask = ", maskEnabled, " WHERE (room_id = ", roomId).append(" AND as_whom = "), MainUserData.getInstance().userId, ");"));
            }
        }
        // Rebuilds the options menu so any item that reads the mask flag picks up the new state.
        RoomWindowController.this.activity.invalidateOptionsMenu();
        if (maskEnabled != 0) {
            RoomWindowController.this.roomWindow.hideMicError();
        }
        RoomWindowController.this.roomWindow.resetInput();
    }

    /**
     * Only logs and hides the window's menu. No camera chooser is started here.
     */
    @Override
    public void launchCameraChooser() {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onLaunchCameraChooser");
        }
        this.roomWindow.hideMenu();
    }

    /**
     * Logs, then asks the window to open its file picker.
     */
    @Override
    public void launchFileChooser() {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onLaunchFileChooser");
        }
        this.roomWindow.openFilePicker();
    }

    /**
     * The toast is posted to the UI thread because a toast must be shown from the main thread.
     */
    @Override
    public void showQuestionnaireAnsweredToast() {
        RoomWindowController.this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(RoomWindowController.this.activity.getApplicationContext(), R.string.room_send_questionnaire_answer_answered, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the stamp detail screen with the same logic handle and request code 2 as
     * openStampShop.
     */
    @Override
    public void openStampShopDetail() {
        Intent intent = new Intent(RoomWindowController.this.activity.getApplicationContext(), StampShopDetailActivity.class);
        intent.putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(RoomWindowController.this.mainTabLogic.stampDetailLogic));
        RoomWindowController.this.activity.startActivityForResult(intent, 2);
    }

    /**
     * Sends both the stamp detail logic handle and the peer user id, so the contact screen knows
     * who the chat partner is. Results come back under request code 18.
     */
    @Override
    public void openContactChooser() {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onLaunchContactChooser");
        }
        Intent intent = new Intent(RoomWindowController.this.activity.getApplicationContext(), SelectContactActivity.class);
        intent.putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(RoomWindowController.this.mainTabLogic.stampDetailLogic));
        intent.putExtra("opponent_id", RoomWindowController.this.roomLogic.getPeerUserId());
        RoomWindowController.this.activity.startActivityForResult(intent, 18);
    }

    /**
     * Only logs. No state or view changes on a connecting error.
     */
    @Override
    public void onConnectingError() {
        if (Log.isEnabled()) {
            Log.log("RoomWindowInstance", "onConnectingError");
        }
    }

    /**
     * Behaves as a toggle on the stored delete timer. A zero timer means none is set, so the room
     * window's onWindowBlurred is called on roomLogic's window reference, if that is set. A
     * non-zero timer is cleared along with its type, the menu is rebuilt, and the disable event is
     * logged.
     */
    @Override
    public void toggleDeleteTimer() {
        SqliteWrapper database = SqliteWrapper.getInstance();
        // A return value of 0 means no timer is stored for this room.
        if (database.getDeleteTimer(RoomWindowController.this.activity.getApplicationContext(), RoomWindowController.this.roomLogic.getRoomId()) == 0L) {
            if (RoomWindowController.this.roomLogic.roomWindow != null) {
                RoomWindowController.this.roomLogic.roomWindow.onWindowBlurred();
            }
        } else {
            // Clears both the timer and the delete type so that no stale type stays behind a
            // cleared timer.
            database.setDeleteTimer(RoomWindowController.this.activity.getApplicationContext(), RoomWindowController.this.roomLogic.getRoomId(), 0L);
            database.setDeleteType(RoomWindowController.this.activity.getApplicationContext(), RoomWindowController.this.roomLogic.getRoomId(), 0);
            RoomWindowController.this.activity.invalidateOptionsMenu();
            RoomWindowController.this.roomWindow.showStampFragment();
            EventLogger.logEvent(FACustomEvent.ROOM_DISABLE_DELETE_TIMER);
        }
    }

    /**
     * Starts the unblock screen with no extras, under request code 11.
     */
    @Override
    public void openUnblockUser() {
        Intent intent = new Intent(RoomWindowController.this.activity.getApplicationContext(), UnblockUserActivity.class);
		RoomWindowController.this.activity.startActivityForResult(intent, 11);
	}

    /**
     * Shows the demotion confirmation text through the window's updateCompletion, with an empty
     * listener. The analytics event is logged right away, without waiting for the user to answer.
     */
    @Override
    public void confirmHostDemotion() {
        RoomWindowController.this.roomWindow.updateCompletion(R.string.room_menu_confirm_dialog_message_demotion, new ChatItemListener() {
        });
        EventLogger.logEvent(FACustomEvent.ROOM_HOST_DEMOTION);
    }

    @Override
    public void onHostStateChanged() {
        RoomWindowController.this.roomWindow.updateRoomStatus();
    }

    /**
     * Hands the room logic to the room info screen under request code 9.
     */
    @Override
    public void openRoomInfo() {
        Intent intent = new Intent(RoomWindowController.this.activity.getApplicationContext(), RoomInfoActivity.class);
        intent.putExtra("room_logic", LogicManager.instance.registerLogic(RoomWindowController.this.roomLogic));
        RoomWindowController.this.activity.startActivityForResult(intent, 9);
    }

    /**
     * Settings needs both the room and main-tab logic handles. Results come back under request
     * code 0.
     */
    @Override
    public void openRoomSettings() {
        Intent intent = new Intent(RoomWindowController.this.activity.getApplicationContext(), SettingRoomActivity.class);
        intent.putExtra("room_logic", LogicManager.instance.registerLogic(RoomWindowController.this.roomLogic));
        intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(RoomWindowController.this.mainTabLogic));
        RoomWindowController.this.activity.startActivityForResult(intent, 0);
    }

    @Override
    public void checkBuildType() {
        if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
        }
    }

    /**
     * Wraps the ids and state in a CompletionUpdateTask and runs it on the UI thread.
     */
    @Override
    public void notifyCompletionState(HashSet<Integer> ids, CompletionData.STATE state) {
        RoomWindowController.this.activity.runOnUiThread(new CompletionUpdateTask(RoomWindowController.this, ids, state));
    }

	/**
	 * Persists the log before any filtering, so logs from blocked users or other rooms are still
	 * stored but never shown. Only logs for the open room are marked read and appended to the
	 * window.
	 */
	@Override
	public void onChatLogAdded(ChatLogData message) {
        SqliteWrapper.getInstance().addChatData(this.activity.getApplicationContext(), message);
		// The blocked check runs on the poster id before the room check, so a blocked poster is
		// filtered out whatever room the log belongs to.
		if (isBlockedUser(message.getPostBy())) {
            return;
        }

		if (message.getRoomId() != roomLogic.getRoomId()) {
            return;
        }

        markChatLogRead(message);

		// The two flags passed here are true and false. The batch path in onChatLogsBatchReceived
		// passes them the other way round.
		roomWindow.appendChatLogWithFlags(message, true, false);
	}

    /**
     * Prepares mainTabLogic for the report screen. With a user, that user is reported and the
     * selected room is cleared. Without one, the current room is reported, and in hero mode or
     * while casting a screen capture is first saved as a JPEG file named temp. Results come back
     * under request code 3.
     */
    @Override
	public void openReport(final UserData userData)
	{
		Intent intent = new Intent(activity.getApplicationContext(), ReportActivity.class);
		if (userData != null) {
            mainTabLogic.selectedRoom = null;
            mainTabLogic.currentUser = userData;
        } else {
            // A capture is attempted only while hero mode is on or the room is casting. Otherwise
            // only the room is set as the report target.
            if (roomLogic.isHeroMode() || roomLogic.casting) {
                Bitmap captureImage = roomWindow.getCaptureBitmap();
                if (captureImage != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Compresses at JPEG quality 85 into memory before writing. A null capture
                    // bitmap skips the file entirely.
                    captureImage.compress(Bitmap.CompressFormat.JPEG, 85, stream);
                    byte[] imageData = stream.toByteArray();
                    CommonVariable variable = CommonVariable.getInstance();
                    long roomId = roomLogic.getRoomId();
                    FileDataManager fileOperator = variable.fileStore;
                    // A missing file store ends the call with a NullPointerException from throw
                    // null, before the folder path is built.
                    if (fileOperator == null) {
                        throw null;
                    }
                    String idString = FileDataManager.formatIdKey(roomId);
                    StringBuilder directoryPath = AppUtils.newBuilderWith("Revolve/");
                    AppUtils.appendSubstringSuffix(idString, 0, 3, directoryPath, "/");
                    AppUtils.appendSubstringSuffix(idString, 6, 9, directoryPath, "/");
                    AppUtils.appendSubstringSuffix(idString, 9, 12, directoryPath, "/");
                    String qualifier = AppUtils.appendSubstring(idString, 3, 6, directoryPath);
                    try {
                        // A failed write is printed and ignored, so the report screen still opens
                        // without the capture.
                        fileOperator.writeFile(qualifier, "temp", imageData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Set only in the room case, and currentUser is cleared, so the report screen sees
            // exactly one target.
            mainTabLogic.selectedRoom = roomLogic.roomData;
            this.mainTabLogic.currentUser = null;
        }
        intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
		activity.startActivityForResult(intent, 3);
	}

	/**
	 * The favorite flag is written on the calling thread. The menu rebuild and the registered or
	 * unregistered toast run on the UI thread.
	 */
	@Override
    public void setFavorite(final boolean isFavorite)
	{
		SqliteWrapper.getInstance().setRoomFavorite(activity.getApplicationContext(),
				roomLogic.getRoomId(), isFavorite);
		activity.runOnUiThread(new Runnable() {
			@Override
            public void run()
			{
				activity.invalidateOptionsMenu();

				Toast.makeText(
						activity.getApplicationContext(),
						isFavorite ? R.string.room_menu_favorite_registerd
								: R.string.room_menu_favorite_unregisterd,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Passes the room id and post id as extras alongside both logic handles. Results come back
	 * under request code 20.
	 */
	@Override
    public void openTransferUsers(long  roomId, int recentPostId)
	{
		Intent intent = new Intent(activity.getApplicationContext(),
				TransferUsersActivity.class);
		intent.putExtra("target_room_id", roomId);
        intent.putExtra("target_post_id", recentPostId);
		intent.putExtra("room_logic", LogicManager.instance.registerLogic(roomLogic));
        intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
		activity.startActivityForResult(intent, 20);
	}

	/**
	 * Sets the target user on mainTabLogic before registering it, so the invitation screen reads
	 * that user. Results come back under request code 6.
	 */
	@Override
    public void openFriendInvitation(UserData userData)
	{
		Intent intent = new Intent(activity.getApplicationContext(),
				FriendInvitationActivity.class);
		mainTabLogic.currentUser = userData;
        intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
		activity.startActivityForResult(intent, 6);
	}

    /**
     * Follows the same store, filter, mark-read and append steps as onChatLogAdded.
     */
    @Override
    public void onChatLogUpdated(ChatLogData chatLog) {
        SqliteWrapper.getInstance().addChatData(this.activity.getApplicationContext(), chatLog);
        if (isBlockedUser(chatLog.getPostBy())) {
            return;
        }
        if (chatLog.getRoomId() != roomLogic.getRoomId()) {
            return;
        }

        markChatLogRead(chatLog);

        roomWindow.appendChatLogWithFlags(chatLog, true, false);
    }

    /**
     * Hides the window's content through hideAll.
     */
    @Override
    public void finishRoom()
    {
        this.roomWindow.hideAll();
    }

    /**
     * Used by the file and image callbacks below to redraw one chat row. The post id is handed to
     * the window's setSpeakerLevel on the UI thread.
     */
    public final void refreshChatLog(final int postId) {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "refreshChatLog");
        }
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                RoomWindowController.this.roomWindow.setSpeakerLevel(postId);
            }
        });
    }

    /**
     * Uses the same pipeline as onChatLogAdded for a log this client posted. markChatLogRead still
     * sends a read packet for it, but it skips the local read mark because the poster is the
     * signed-in user.
     */
    @Override
    public void onChatLogPosted(ChatLogData chatLog) {
        SqliteWrapper.getInstance().addChatData(this.activity.getApplicationContext(), chatLog);
        if (isBlockedUser(chatLog.getPostBy())) {
            return;
        }

        if (chatLog.getRoomId() != roomLogic.getRoomId()) {
            return;
        }

        markChatLogRead(chatLog);

		roomWindow.appendChatLogWithFlags(chatLog, true, false);
    }

    /**
     * The chat log is handed over through a field on the application object, not the intent. The
     * share screen therefore sees whatever was last assigned there. Results come back under
     * request code 12.
     */
    @Override
    public void shareChatLog(ChatLogData chatLog) {
        Intent intent = new Intent(activity.getApplicationContext(), ShareActivity.class);
        intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
        intent.putExtra("room_id", roomLogic.getRoomId());
        ((BaseApplication)activity.getApplication()).chatLog = chatLog;
        activity.startActivityForResult(intent, 12);
    }

    /**
     * An edited log is stored and shown through the same steps as a new one, so
     * appendChatLogWithFlags must cope with a post that is already listed.
     */
    @Override
    public void onChatLogEdited(ChatLogData chatLog) {
        SqliteWrapper.getInstance().addChatData(this.activity.getApplicationContext(), chatLog);
        if (isBlockedUser(chatLog.getPostBy())) {
            return;
        }
        if (chatLog.getRoomId() != roomLogic.getRoomId()) {
            return;
        }

        markChatLogRead(chatLog);

        roomWindow.appendChatLogWithFlags(chatLog, true, false);
    }

    /**
     * Stores the log first, like the other chat callbacks, but has no blocked-user check. For the
     * open room, clearInviteChatLog returns an index, and the row at that index is removed on the
     * UI thread.
     */
    @Override
    public void deleteChatLog(ChatLogData roomData) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        database.addChatData(this.activity.getApplicationContext(), roomData);
        if (roomData.getRoomId() != roomLogic.getRoomId()) {
            return;
        }

        int index = database.clearInviteChatLog(this.activity.getApplicationContext(), roomData);
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "deleteChatLog");
        }
        this.activity.runOnUiThread(new ItemRemovedTask(this, index));
    }

    /**
     * Only persists the log. Nothing is filtered, marked read or shown. onChatLogStashed and
     * onChatLogStored below do the same.
     */
    @Override
    public void onChatLogCached(ChatLogData roomData) {
        SqliteWrapper.getInstance().addChatData(activity.getApplicationContext(), roomData);
    }

    @Override
    public void onChatLogStashed(ChatLogData roomData) {
        SqliteWrapper.getInstance().addChatData(activity.getApplicationContext(), roomData);
    }

    @Override
    public void onChatLogStored(ChatLogData roomData) {
        SqliteWrapper.getInstance().addChatData(activity.getApplicationContext(), roomData);
    }

    /**
     * Does nothing while the window is not listening for chat, such as when the room screen is in
     * the background. Logs from other users are marked read in the database and get a fresh
     * updatedAt. A read packet is sent for every log that gets past the first check, including the
     * user's own.
     */
    public final void markChatLogRead(ChatLogData chatLog) {
        if (!roomWindow.isChatListening()) {
            if (Log.isEnabled()) {
                Log.debug("RoomWindowInstance", "readCheck skip. (RoomActivity is in background)");
            }
            return;
        }

        if (chatLog.getPostBy() != MainUserData.getInstance().userId) {
            SqliteWrapper.getInstance().markChatLogRead(activity.getApplicationContext(), chatLog.getRoomId(), chatLog.getPostId());
            // Stamps the in-memory log with the current time so that it matches the database row
            // that was just marked.
            chatLog.setUpdatedAt(System.currentTimeMillis());
        }
        roomLogic.sendReadPacket(chatLog);
    }

    /**
     * Returns the earliest post_at stored for the room, or -1 when the room has no logs or no
     * readable database is available. Sorting ascending with LIMIT 1 fetches only that earliest
     * row.
     */
    @Override
    public long getOldestPostAt(long roomId) {
        SQLiteDatabase readableDb = SqliteWrapper.getInstance().openReadableDatabase(this.activity.getApplicationContext());
        long creationTime = -1;
        if (readableDb != null) {
            Cursor cursor = readableDb.rawQuery(AppUtils.appendLongString(AppUtils.newBuilderLongStr("SELECT post_at FROM chat_log_table WHERE room_id = ", roomId, " AND as_whom = "), MainUserData.getInstance().userId, " ORDER BY post_at ASC LIMIT 1;"), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    creationTime = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return creationTime;
    }

    /**
     * Reads the time stored under the key RoomFirstEnter_ followed by the room id, which
     * markRoomFirstEntered writes. Returns 0 when no entry exists or the database cannot be
     * opened.
     */
    @Override
    public long getRoomFirstEnterTime(long roomId) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        Context applicationContext = this.activity.getApplicationContext();
        if (database == null) {
            // A null wrapper ends the call with a NullPointerException from throw null.
            throw null;
        }
        String settingKey = AppUtils.concatStringLong("RoomFirstEnter_", roomId);
        long result = 0;
        SQLiteDatabase readableDb = database.openReadableDatabase(applicationContext);
        if (readableDb != null) {
            Cursor cursor = readableDb.rawQuery(AppUtils.appendLongString(AppUtils.newBuilderThree("SELECT value FROM system_setting_table WHERE (key = '", settingKey, "' AND as_whom = "), MainUserData.getInstance().userId, ") LIMIT 1;"), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Shows the window's headline when the window closes. updateWindowState hides it again.
     */
    @Override
    public void onWindowClosed() {
        roomWindow.showHeadline();
    }

    @Override
    public void onWindowStarted() {
        roomWindow.updateRoomStatus();
    }

    @Override
    public void launchImageChooser() {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onLaunchImageChooser");
        }
        roomWindow.launchImageChooser();
    }

    /**
     * Dismisses any dialog the window is showing when the window stops.
     */
    @Override
    public void onWindowStopped() {
        roomWindow.dismissDialog();
    }

    /**
     * Loads the Time data for a post, named after the signed-in user and the owner id, for example
     * 12_34 for user 12 and owner 34. Any exception yields null, and the stack trace is printed
     * only when logging is on.
     */
    @Override
    public byte[] readDownloadedFile(long postAt, long ownerId) {
        try {
            return CommonVariable.getInstance().loadTimeData(postAt, String.format("%s_%s", MainUserData.getInstance().userId, ownerId));
        } catch (Exception e) {
            if (Log.isEnabled()) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Logs, then asks the window to open its curtain chooser.
     */
    @Override
    public void launchCurtainChooser() {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onLaunchCurtainChooser");
        }
        roomWindow.openCurtainChooser();
    }

    /**
     * The focus and blur callbacks below show and dismiss the window's progress indicator. This
     * one resumes the room.
     */
    @Override
    public void onWindowOpened() {
        roomWindow.resumeRoom();
    }

    @Override
    public void onWindowFocused() {
        roomWindow.showProgress();
    }

    @Override
    public void onWindowBlurred() {
        roomWindow.dismissProgress();
    }

    /**
     * Collects the post ids of the room that are not hidden. A row is left out only when mask is 1
     * and content is empty, so a masked row that still has text is kept. The ORDER BY has no
     * effect on the returned HashSet, which keeps no order.
     */
    @Override
    public HashSet<Integer> getVisiblePostIds(long roomId) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        Context applicationContext = this.activity.getApplicationContext();
        if (database == null) {
            throw null;
        }
        HashSet<Integer> postIds = new HashSet<>();
        SQLiteDatabase readableDb = database.openReadableDatabase(applicationContext);
        if (readableDb != null) {
            // Example: a row with mask 1 and content '' is skipped, while one with mask 1 and
            // content 'hi' passes the content <> '' test and is included.
            Cursor cursor = readableDb.rawQuery(AppUtils.appendLongString(AppUtils.newBuilderLongStr("SELECT post_id FROM chat_log_table WHERE room_id = ", roomId, " AND (mask <> 1 OR content <> '') AND as_whom = "), MainUserData.getInstance().userId, " ORDER BY post_id ASC;"), null);
            if (cursor != null) {
                boolean moveToFirst = cursor.moveToFirst();
                while (moveToFirst) {
                    postIds.add(cursor.getInt(0));
                    moveToFirst = cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return postIds;
    }

    /**
     * Wraps the post id and state in an ImageCompletionUpdateTask and runs it on the UI thread.
     */
    @Override
    public void notifyImageCompletionState(int selectedIntensity, ImageCompletionData.STATE state) {
        this.activity.runOnUiThread(new ImageCompletionUpdateTask(this, selectedIntensity, state));
    }

    /**
     * Handles a log loaded from elsewhere with the same store, filter, mark-read and append steps
     * as onChatLogAdded.
     */
    @Override
    public void onChatLogLoaded(ChatLogData chatLog) {
        SqliteWrapper.getInstance().addChatData(this.activity.getApplicationContext(), chatLog);
		if (isBlockedUser(chatLog.getPostBy()))
		{
			return;
		}

        if (chatLog.getRoomId() != this.roomLogic.getRoomId()) {
            return;
        }

        markChatLogRead(chatLog);

        this.roomWindow.appendChatLogWithFlags(chatLog, true, false);
	}

    /**
     * Passes the room id to the window's onUserJoined when a video cast ends.
     */
    @Override
    public void onVideoCastFinish(long roomId) {
        if (Log.isEnabled()) {
            AppUtils.logDebugLong("onVideoCastFinish: ", roomId, "RoomWindowInstance");
        }
        this.roomWindow.onUserJoined( roomId);
    }

    /**
     * Returns the stored mask flag, the same value toggleRoomMask inverts.
     */
    @Override
    public boolean isRoomPinned(long roomId)
	{
		return SqliteWrapper.getInstance().isRoomMasked(
				this.activity.getApplicationContext(), roomId);
	}

    /**
     * Returns the stored favorite flag that setFavorite writes.
     */
    @Override
    public boolean isRoomMuted(long roomId)
	{
		return SqliteWrapper.getInstance().isRoomFavorite(
				this.activity.getApplicationContext(), roomId);
	}

    /**
     * Asks the window to select by the given room id.
     */
    @Override
    public void onRoomRefreshed(long roomId) {
        this.roomWindow.selectUser(roomId);
    }

    /**
     * Events about the signed-in user are ignored, so only other members are removed from the
     * window. onMemberLeft below applies the same rule.
     */
    @Override
    public void onMemberRemoved(long userId) {
        if (MainUserData.getInstance().userId == userId) {
            return;
        }
        this.roomWindow.removeUser(userId);
    }

    @Override
    public void onMemberLeft(long postBy) {
        if (MainUserData.getInstance().userId == postBy) {
            return;
        }
        this.roomWindow.onUserLeft(postBy);
    }

	/**
	 * Returns the stored detail row as the wrapper gives it back. toggleRoomMask,
	 * onRoomPositionUpdated and setHeroNotification use the same lookup to check that the row
	 * exists before updating it.
	 */
	@Override
    public DetailRoomData getRoomDataFromDb(long roomId)
	{
        if (Log.isEnabled()) {
            Log.info("RoomWindowInstance", "onGetRoomDataFromDB");
        }
        return SqliteWrapper.getInstance().getDetailRoomData(this.activity.getApplicationContext(), roomId);
	}

	/**
	 * Always returns the same string resource, whatever the room id.
	 */
	@Override
    public String getChatRoomHeaderTitle(long roomId)
	{
		return activity.getString(R.string.welvorix_chat_room_header);
	}

	/**
	 * Looks up user data by the given id, with null passed as the third argument.
	 */
	@Override
    public UserData getUserDataFromDb(long roomId) {
        if (Log.isEnabled()) {
            Log.info("RoomWindowInstance", "onGetUserDataFromDB");
        }
        return SqliteWrapper.getInstance().getUserData(this.activity.getApplicationContext(), roomId, null);
    }

    /**
     * Consulted by every chat-log display path before the room check. A true result keeps the log
     * stored but hidden.
     */
    @Override
    public boolean isBlockedUser(long postBy) {
        return SqliteWrapper.getInstance().isFriendBlocked(this.activity.getApplicationContext(), postBy);
    }

    /**
     * Reports whether the wrapper holds room data for the id.
     */
    @Override
    public boolean isRoomRegistered(long roomId) {
        return SqliteWrapper.getInstance().hasRoomData(this.activity.getApplicationContext(), roomId);
    }

	/**
	 * Passes true as the third argument of getFriendName. addFriend and onFriendAddFailed call the
	 * two-argument form instead.
	 */
	@Override
    public String getFriendNameFromDb(long roomId) {
        if (Log.isEnabled()) {
            Log.info("RoomWindowInstance", "onGetFriendNameFromDB");
        }
        return SqliteWrapper.getInstance().getFriendName(this.activity.getApplicationContext(), roomId, true);
    }

    @Override
    public void onUserStateChanged(UserData userData, int state) {
        this.roomWindow.updateUser(userData, state);
    }

    /**
     * Runs the same steps as onChatLogAdded for a received log.
     */
    @Override
    public void onChatLogReceived(ChatLogData chatLog) {
        SqliteWrapper.getInstance().addChatData(this.activity.getApplicationContext(), chatLog);
        if (isBlockedUser(chatLog.getPostBy())) {
            return;
        }
        if (chatLog.getRoomId() != this.roomLogic.getRoomId()) {
            return;
        }

        markChatLogRead(chatLog);

        this.roomWindow.appendChatLogWithFlags(chatLog, true, false);
    }

    /**
     * Same pipeline as onChatLogAdded. The log line is written only after the blocked check, so
     * stamps from blocked posters are not logged.
     */
    @Override
    public void onStampPacketReceived(ChatLogData chatLog) {
        SqliteWrapper.getInstance().addChatData(this.activity.getApplicationContext(), chatLog);
        if (isBlockedUser(chatLog.getPostBy())) {
            return;
        }
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onStampPacketReceived");
        }
        if (chatLog.getRoomId() != this.roomLogic.getRoomId()) {
            return;
        }

        markChatLogRead(chatLog);

        this.roomWindow.appendChatLogWithFlags(chatLog, true, false);
    }

	// The argument is a duration in milliseconds, shown as minutes and seconds
	@Override
    public void updateCallTimer(final long min)
	{
        // Worked example: 125000 ms gives 125000 % 60000 = 5000, then 5000 / 1000 = 5 seconds, and
        // 125000 / 60000 = 2 minutes, so the window shows 2 and 5.
        final long sec = (min % 60000) / 1000;
        activity.runOnUiThread(new Runnable() {
			@Override
            public void run()
			{
				roomWindow.updateElapsedTime(min / 60000, sec);
			}
		});
	}

    /**
     * Forwards the stamp to the window's sendStamp.
     */
    @Override
    public void showChatLog(Stamp stamp) {
        this.roomWindow.sendStamp(stamp);
    }

    /**
     * Sends coordinates, place text and zoom as intent extras to the map screen. Results come back
     * under request code 13.
     */
    @Override
    public void showLocationMap(double latitude, double longitude, String location, float zoom) {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onShowLocationMap");
        }

        Intent intent = new Intent(this.activity.getApplicationContext(), LocationMapActivity.class);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("location", location);
        intent.putExtra("zoom", zoom);
        this.activity.startActivityForResult(intent, 13);
    }

    @Override
    public void onRefresh() {
        this.roomWindow.refresh();
    }

    /**
     * Redraws the saved post's row through refreshChatLog.
     */
    @Override
    public void onFileSaved(int postId) {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onReceivedFileSaved");
        }
        refreshChatLog(postId);
    }

    /**
     * Passes the raw packet fields to the window unchanged. onPacketUpdated, onPacketReceived and
     * onPacketAck below forward the same five values to other window methods.
     */
    @Override
    public void onChatReceived(long authorId, byte pl, int storedSize, byte[] rawData, PacketHeader header) {
        this.roomWindow.onChatReceived(authorId, pl, storedSize, rawData, header);
    }

    /**
     * The notification flag is written on the calling thread, and only the menu rebuild is posted
     * to the UI thread.
     */
    @Override
    public void setRoomNotification(boolean enabled) {
        SqliteWrapper.getInstance().setNotifyEnabled(this.activity.getApplicationContext(), this.roomLogic.getRoomId(), enabled);
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                RoomWindowController.this.activity.invalidateOptionsMenu();
            }
        });
    }

    @Override
    public String getRoomName(long roomId) {
        return SqliteWrapper.getInstance().getRoomName(this.activity.getApplicationContext(), roomId);
    }

    @Override
    public void refreshLayout() {
        this.roomWindow.showMicError();
    }

    /**
     * Window flags are changed inside a UI-thread runnable because a window may only be changed
     * from the main thread. FLAG_KEEP_SCREEN_ON keeps the display awake while the flag is set.
     */
    @Override
    public void setKeepScreenOn(final boolean isKeepScreenOn)
	{
        if (Log.isEnabled()) {
            Log.log("RoomWindowInstance", "setKeepScreenOn: " + isKeepScreenOn);
        }
		activity.runOnUiThread(new Runnable() {
			@Override
            public void run()
			{
				if (isKeepScreenOn) {
                    activity.getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
			}
		});
	}

	/**
	 * The second parameter is logged as postId and used as the post id of the row to redraw. The
	 * first one is ignored.
	 */
	@Override
    public void onImageStartReceived(long postAt, int selectedIntensity)
	{
		if (Log.isEnabled()) {
            Log.log("RoomWindowInstance", new StringBuilder("onStartImageReceive: postId=").append(selectedIntensity).toString());
        }

        refreshChatLog(selectedIntensity);
    }

    // Looks for this user's answer to the questionnaire post, stored as "<postId>_0" or "<postId>_1"
    @Override
    public boolean hasAnsweredQuestionnaire(int postId) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        Context applicationContext = this.activity.getApplicationContext();
        long roomId = this.roomLogic.getRoomId();
        SQLiteDatabase readableDb = database.openReadableDatabase(applicationContext);
        boolean answered = false;
        if (readableDb != null) {
            // Post type 36 is the type sendQuestionnaireAnswer sends, with content of the same
            // number_0 or number_1 form. Only rows posted by the signed-in user count. LIMIT 1 is
            // used because only existence matters, and the result is true when the cursor has a
            // first row.
            Cursor cursor = readableDb.rawQuery(AppUtils.appendLongString(AppUtils.newBuilderLongIntStr("SELECT created_at FROM chat_log_table WHERE room_id = ", roomId, " AND (content = '", postId).append("_0").append("' OR content = '").append(postId).append("_1").append("') ").append(" AND post_type = ").append(36).append(" AND post_by = ").append(MainUserData.getInstance().userId).append(" AND as_whom = "), MainUserData.getInstance().userId, " LIMIT 1;"), null);
            if (cursor != null) {
                answered = cursor.moveToFirst();
                cursor.close();
            }
        }
        return answered;
    }

    /**
     * Only acts for the open room. The completion text is sent as a chat message through
     * roomLogic.
     */
    @Override
    public void onDeletePacketCompleted(long roomId) {
        if (roomId != this.roomLogic.getRoomId()) {
            return;
        }
        this.roomLogic.sendMessage(this.activity.getString(R.string.room_delete_packet_complete));
    }

    /**
     * Fetches the room's log whose post id is the send-failed marker that onSendFailed writes.
     */
    @Override
    public ChatLogData getSendFailedChatLog(long roomId) {
        return SqliteWrapper.getInstance().getChatLog(this.activity.getApplicationContext(), roomId, ChatLogData.POST_ID_SEND_FAILED);
    }

    /**
     * Mirrors onDeletePacketCompleted, sending the error text instead.
     */
    @Override
    public void onDeletePacketFailed(long roomId) {
        if (roomId != this.roomLogic.getRoomId()) {
            return;
        }
        this.roomLogic.sendMessage(this.activity.getString(R.string.room_delete_packet_error));
    }

    @Override
    public void onPacketUpdated(long postBy, byte pl, int storedSize, byte[] rawData, PacketHeader header) {
        this.roomWindow.onStampLogged(postBy, pl, storedSize, rawData, header);
    }

    /**
     * Sends a type 34 packet whose text is the post id to delete, so post 57 becomes the string
     * 57. The checks run in order: a negative network id, then a non-positive room id, then a
     * non-positive post id each stop the send. Each of these is only logged.
     */
    @Override
    public void sendDeletePacket(ChatLogData chatLog) {
        long roomId = this.roomLogic.getRoomId();
        long netId = this.roomLogic.getNetworkRoomId();
        WelvorixLogic welvorixLogic = WelvorixLogic.getInstance();
        int postId = chatLog.getPostId();
        if (welvorixLogic == null) {
            // A missing singleton ends the call with a NullPointerException from throw null.
            throw null;
        }
        if (netId < 0L) {
            if (Log.isEnabled()) {
                AppUtils.logBuilderLong(AppUtils.newBuilderLongStr("in sendPacketDeletePacket(): netId is invalid. netId=", netId, " roomId="), roomId, "WelvorixLogic");
            }
        } else if (roomId <= 0L) {
            if (Log.isEnabled()) {
                AppUtils.logBuilderLong(AppUtils.newBuilderLongStr("in sendPacketDeletePacket(): roomId is invalid. roomId=", roomId, " netId="), netId, "WelvorixLogic");
            }
        } else if (postId <= 0) {
            if (Log.isEnabled()) {
                Log.error("WelvorixLogic", "in sendPacketDeletePacket(): deletePostId is invalid. deletePostId=" + postId);
            }
        } else {
            // DeletePacketCallback receives both ids. Its outcome feeds onDeletePacketCompleted or
            // onDeletePacketFailed, which check the room id against the open room.
            welvorixLogic.sendPacket(roomId, 34, AppUtils.concatStringInt("", postId), RoomLogic.TEXT_SIZE.DEFAULT.getSize(), false, -1L, 0, 0L, null, -1L, false, new DeletePacketCallback(welvorixLogic, roomId, netId));
        }
    }

    /**
     * Pauses the room view through the window.
     */
    @Override
    public void refreshState() {
        this.roomWindow.pauseRoom();
    }

    /**
     * The second parameter is the post id whose row is redrawn. The first one is printed in the
     * log as the room id.
     */
    @Override
    public void onFileReceiveTimeout(long postAt, int selectedIntensity)
	{
		if (Log.isEnabled()) {
            Log.log("RoomWindowInstance", "onFileReceiveTimeOut: roomId=" + postAt + " pos");
        }

        refreshChatLog(selectedIntensity);
    }

    /**
     * Redraws the row for the given post. The payload arguments are not used here.
     */
    @Override
    public void onFileReceived(long postAt, int postId, byte[] rawData, int storedSize)
	{
		if (Log.isEnabled()) {
            Log.log("RoomWindowInstance", "onFileReceived");
        }

		refreshChatLog(postId);
	}

    /**
     * Marks a post read after the peer reports reading it. When markChatLogRead returns null,
     * nothing else happens. Otherwise the read status is refreshed in the adapter, but only if the
     * post belongs to the open room.
     */
    @Override
    public void onReadPacketReceived(final long roomId, final int postId) {
        if (Log.isEnabled()) {
            Log.warn("RoomWindowInstance", "onReadPacketReceived");
        }

        // The database is updated for any room, and only the view refresh depends on the room
        // being open.
        if (SqliteWrapper.getInstance().markChatLogRead(this.activity.getApplicationContext(), roomId, postId) == null) {
            return;
        }

        if (roomLogic.getRoomId() != roomId) {
            return;
        }

        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (RoomWindowController.this.chatAdapter == null) {
                    return;
                }
                RoomWindowController.this.chatAdapter.refreshReadStatus(RoomWindowController.this.activity.getApplicationContext(), postId);
            }
        });
    }

    /**
     * Null content is ignored. The icon path is stored only when saveRootData reports success, and
     * Picasso's cached copy of that file is invalidated so the next load reads the new image.
     */
    @Override
    public void saveImageFile(long roomId, String imageName, byte[] content) {
		if (content == null)
		{
			return;
		}

		CommonVariable operator = CommonVariable.getInstance();
		if (operator.saveRootData(roomId, content))
		{
			SqliteWrapper.getInstance().setRoomIconPath(activity.getApplicationContext(), roomId, imageName);
			File file = new File(operator.getRootPath(roomId));
			Picasso.get().invalidate(file);
		}
	}

    /**
     * Stores each log in the batch that is not already present as an unmasked row with the same
     * room and post id. For each newly stored log that hasReadMarks accepts, a read packet is
     * sent, the log is appended, the row is marked read and its updatedAt is refreshed.
     */
    @Override
    public void onChatLogsBatchReceived(ArrayList<ChatLogData> messageList) {
        boolean isDupMsg;
        SqliteWrapper database = SqliteWrapper.getInstance();
        // A one-element array serves as an in and out value that hasReadMarks can change across
        // the loop. It is set back to -1 after each log that gets marked read.
        long[] refreshTime = { -1 };

        Iterator<ChatLogData> it = messageList.iterator();
        while (it.hasNext()) {
            ChatLogData message = it.next();
            Context applicationContext = this.activity.getApplicationContext();
            long roomId = message.getRoomId();
            int postId = message.getPostId();
            // A fresh readable database is requested for every message. If none is returned,
            // isDupMsg stays false and the message is treated as new.
            SQLiteDatabase readableDb = database.openReadableDatabase(applicationContext);
            isDupMsg = false;
            if (readableDb != null) {
                // Only rows with mask = 0 count as duplicates, so a masked copy of the same post
                // is stored again.
                Cursor cursor = readableDb.rawQuery(AppUtils.appendLongString(AppUtils.newBuilderLongIntStr("SELECT room_id FROM chat_log_table WHERE room_id = ", roomId, " AND post_id = ", postId).append(" AND mask = 0 AND as_whom = "), MainUserData.getInstance().userId, " ORDER BY post_id ASC;"), null);
                if (cursor != null) {
                    isDupMsg = cursor.moveToFirst();
                    cursor.close();
                }
            }
            if (!isDupMsg) {
                database.addChatData(this.activity.getApplicationContext(), message);
                if (this.roomWindow.hasReadMarks(message, refreshTime)) {
                    this.roomLogic.sendReadPacket(message);
                    this.roomWindow.appendChatLogWithFlags(message, false, true);
                    // The read mark uses the open room's id, not the message's own room id.
                    database.markChatLogRead(this.activity.getApplicationContext(), this.roomLogic.getRoomId(), message.getPostId());
                    message.setUpdatedAt(System.currentTimeMillis());
                    refreshTime[0] = -1;
                }
            }
        }
    }

    @Override
    public void onHeroPacketUnused(HashSet<Integer> missingIds) {
    }

    @Override
    public void onPostIdsRemoved(ArrayList<Long> postIds) {
        this.roomWindow.onUsersLeft(postIds);
    }

    /**
     * Null content is ignored. The content is saved through CommonVariable, and the curtain path
     * is recorded for the id passed as postAt. getCurtainPath later reads that path back.
     */
    @Override
    public void saveTodoFileContent(long postAt, String curtainPath, byte[] todoContent) {
        if (todoContent == null) {
            return;
        }

        CommonVariable.getInstance().saveContentData(postAt, todoContent);
        SqliteWrapper.getInstance().setRoomCurtainPath(this.activity.getApplicationContext(), postAt, curtainPath);
    }

	/**
	 * Stores the user with relation 1, sets the block flag through setBlockFlag, and posts an
	 * ItemRefreshTask to the UI thread.
	 */
	@Override
	public void acceptFriendRequest(UserData userData)
	{
		SqliteWrapper database = SqliteWrapper.getInstance();

        userData.setRelation(1);
        database.addFriendData(this.activity.getApplicationContext(), userData);
        database.setBlockFlag(this.activity.getApplicationContext(), userData.getId(), true);
        this.activity.runOnUiThread(new ItemRefreshTask(this));
	}

	/**
	 * Creates a friend row with relation 4 only when no name is stored for the user, so an
	 * existing row keeps its relation. The friend-request flag is set in both cases, and a toast
	 * shows the user's name.
	 */
	@Override
    public void addFriend(final UserData userData)
	{
		SqliteWrapper database = SqliteWrapper.getInstance();

        // An empty name from getFriendName is taken as meaning no friend row exists yet.
        if (database.getFriendName(activity.getApplicationContext(), userData.getId()).isEmpty()) {
            userData.setRelation(4);
            database.addFriendData(this.activity.getApplicationContext(), userData);
        }

        database.setFriendRequest(this.activity.getApplicationContext(), userData.getId(), true);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(RoomWindowController.this.activity.getApplicationContext(), RoomWindowController.this.activity.getString(R.string.add_friend_complete, userData.getName()), Toast.LENGTH_SHORT).show();
            }
        });
	}

    /**
     * Writes the first-entry time only once. When the key RoomFirstEnter_ plus the room id already
     * exists, later calls change nothing, so getRoomFirstEnterTime keeps returning the first
     * value.
     */
    @Override
    public void markRoomFirstEntered(long roomId, long enteredAt) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        Context applicationContext = this.activity.getApplicationContext();
        if (database == null) {
            // A null wrapper ends the call with a NullPointerException from throw null.
            throw null;
        }
        String settingKey = AppUtils.concatStringLong("RoomFirstEnter_", roomId);
        if (!database.hasSystemSettingKey(applicationContext, settingKey)) {
            SQLiteDatabase writableDb = database.openWritableDatabase(applicationContext);
            if (writableDb != null) {
                database.execSql(writableDb, AppUtils.appendLongString(new StringBuilder().append("INSERT INTO system_setting_table (key, value, as_whom) VALUES ( '").append(settingKey).append("', ").append(enteredAt).append(","), MainUserData.getInstance().userId, ");"));
            }
        }
    }

	/**
	 * Stores the user through addFriendData without changing its relation.
	 */
	@Override
	public void saveUserData(UserData userData)
	{
        SqliteWrapper.getInstance().addFriendData(this.activity.getApplicationContext(), userData);
	}

	/**
	 * Always asks the window to show its room list. The error toast is shown only when needsToast
	 * is true.
	 */
	@Override
    public void onUdpSessionError(final boolean needsToast)
	{
        activity.runOnUiThread(new Runnable() {
			public void run()
			{
				roomWindow.showRoomList();

				if (needsToast) {
                    Toast.makeText(activity.getApplicationContext(), R.string.welvorix_udp_session_error_message, Toast.LENGTH_LONG).show();
                }
			}
		});
	}

    /**
     * Hands the flag to the window's setMicState.
     */
    @Override
    public void setInputEnabled(boolean canMic) {
        this.roomWindow.setMicState(canMic);
    }

    @Override
    public void showError(RoomLogic.ERROR_TYPE code) {
        this.roomWindow.showRoomError(code);
    }

	@Override
    public void onRoomEntered(final RoomData roomData, final boolean showPasswordDialog)
	{
        // Stores the room as a DetailRoomData with fixed default values for the extra fields,
        // before any scene change.
        SqliteWrapper.getInstance().addRoomData(this.activity.getApplicationContext(), new DetailRoomData(roomData, 0, 0, 0, -1, 0));

        activity.runOnUiThread(new Runnable() {
			@Override
            public void run()
			{
                // pendingRoomData must be set before onNextScene runs, because that callback reads
                // it for both the room scene and the call scene.
                RoomWindowController.this.roomLogic.pendingRoomData = roomData;
                // A true flag selects the PHONE scene and false selects ROOM, which onNextScene
                // then handles by ordinal.
                RoomWindowController.this.roomLogic.onNextScene(showPasswordDialog ? RoomLogic.NEXT_SCENE.PHONE : RoomLogic.NEXT_SCENE.ROOM);
            }
        });
    }

    // Drops requests whose image type has no path or whose file is already on disk
    @Override
    public void filterCompletionTargets(ArrayList<RequestImageInfo> requestInfos) {
        int i;
        RequestImageInfo requestInfo;
        String path;
        FileDataManager fileOperator = CommonVariable.getInstance().fileStore;
        // A missing file store ends the call with a NullPointerException from throw null.
        if (fileOperator == null) {
            throw null;
        }
        if (!requestInfos.isEmpty()) {
            // Walks from the last index down so that remove(i) never shifts an element that has
            // not been visited yet. For example, with three items, index 2 is removed before 1 and
            // 0 are checked.
            for (i = requestInfos.size() - 1; i >= 0; i--) {
                requestInfo = requestInfos.get(i);
                path = null;
                // Only ordinals 0 and 2 have a path lookup. Requests of any other type keep a null
                // path and are always removed.
                switch (requestInfo.imageType.ordinal()) {
                    case 0:
                        path = fileOperator.getParamPath(requestInfo.imageId, requestInfo.index);
                        break;
                    case 2:
                        path = fileOperator.getThumbPath(requestInfo.imageId, requestInfo.index);
                        break;
                    default:
                        break;
                }
                // A request is kept only when its path is known and the file is not yet on disk.
                // Every other request falls through to removal.
                if (path != null && !fileOperator.fileExists(path)) {
                    continue;
                }
                requestInfos.remove(i);
            }
        }
    }

    /**
     * Despite the name, this sets no flag. It only reports whether data exists for the key and
     * post id at the given index, with the byte index widened to int.
     */
    @Override
    public boolean updateDownloadFlag(long postAt, int postId, byte index) {
        return CommonVariable.getInstance().hasData(postAt, postId, (int) index);
    }

    /**
     * Writes the new position only if the room row exists. The completion message is sent and the
     * menu and views are refreshed in either case.
     */
    @Override
    public void onRoomPositionUpdated(long roomId, int recentPos) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        Context applicationContext = this.activity.getApplicationContext();
        if (database.getDetailRoomData(applicationContext, roomId) != null) {
            SQLiteDatabase writableDb = database.openWritableDatabase(applicationContext);
            if (writableDb != null) {
                database.execSql(writableDb, AppUtils.appendLongString(AppUtils.newBuilderMixed("UPDATE room_table SET position = ", recentPos, " WHERE (room_id = ", roomId).append(" AND as_whom = "), MainUserData.getInstance().userId, ");"));
            }
        }
        this.roomLogic.sendMessage(this.activity.getString(R.string.room_regist_member_completed));
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                RoomWindowController.this.activity.invalidateOptionsMenu();
                RoomWindowController.this.roomWindow.showReadStatus();
                RoomWindowController.this.roomWindow.pauseRoom();
            }
        });
    }

    /**
     * Returns the room's stored position value through getRoomPosition, the column that
     * onRoomPositionUpdated writes.
     */
    @Override
    public int getUnreadCount(long roomId) {
        return SqliteWrapper.getInstance().getRoomPosition(this.activity.getApplicationContext(), roomId);
    }

    /**
     * Returns the logs for the given post ids as SqliteWrapper finds them.
     */
    @Override
    public ArrayList<ChatLogData> getChatLogsByIds(long roomId, Collection<Integer> postIds) {
        return SqliteWrapper.getInstance().getChatLogsByPostIds(this.activity.getApplicationContext(), roomId, postIds);
    }

    /**
     * Re-marks the pending log sent at postAt as failed. Only rows still holding the before-send
     * marker are changed. The toast appears only when the adapter finds the post, shown by
     * markSendFailed returning zero or more.
     */
    @Override
    public void onSendFailed(long roomId, final long postAt, boolean isResend) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        SQLiteDatabase writableDb = database.openWritableDatabase(this.activity.getApplicationContext());
        if (writableDb != null) {
            StringBuilder builder = AppUtils.newBuilderWith("UPDATE chat_log_table SET post_id = ");
            builder.append(ChatLogData.POST_ID_SEND_FAILED);
            builder.append(" WHERE (room_id = ");
            builder.append(roomId);
            AppUtils.appendStringLongString(builder, " AND post_at = ", postAt, " AND post_id = ");
            // Rows already marked failed are left as they are here. onSendNgWord also matches
            // those, so that a resend can be moved to the NG marker.
            database.execSql(writableDb, AppUtils.appendLongString(builder.append(ChatLogData.POST_ID_BEFORE_SEND).append(" AND as_whom = "), MainUserData.getInstance().userId, ");"));
        }
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                ChatListAdapter adapter = RoomWindowController.this.chatAdapter;
                if (adapter == null) {
                    return;
                }
                if (adapter.markSendFailed(postAt) < 0) {
                    return;
                }
                Toast.makeText(RoomWindowController.this.activity.getApplicationContext(), R.string.room_send_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onQuestionnaireAnswerFailed(int postId) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(RoomWindowController.this.activity.getApplicationContext(), RoomWindowController.this.activity.getString(R.string.room_send_questionnaire_answer_failed), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Marks the log sent at postAt with the NG marker, whether it was still before-send or had
     * already failed. Only on a first send, and only for a non-empty word, is the word shown to
     * the user. The toast appears whenever the adapter finds the post.
     */
    @Override
    public void onSendNgWord(long roomId, final long postAt, final boolean isResend, final String ngWord) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        SQLiteDatabase writableDb = database.openWritableDatabase(this.activity.getApplicationContext());
        if (writableDb != null) {
            StringBuilder builder = AppUtils.newBuilderWith("UPDATE chat_log_table SET post_id = ");
            builder.append(ChatLogData.POST_ID_SEND_FAILED_NG);
            builder.append(" WHERE (room_id = ");
            builder.append(roomId);
            AppUtils.appendStringLongString(builder, " AND post_at = ", postAt, " AND (post_id = ");
            database.execSql(writableDb, AppUtils.appendLongString(builder.append(ChatLogData.POST_ID_BEFORE_SEND).append(" OR post_id =").append(ChatLogData.POST_ID_SEND_FAILED).append(") AND as_whom = "), MainUserData.getInstance().userId, ");"));
        }
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                ChatListAdapter adapter = RoomWindowController.this.chatAdapter;
                if (adapter == null) {
                    return;
                }
                if (adapter.markSendFailedNg(postAt) < 0) {
                    return;
                }
                if (!isResend) {
                    if (ngWord != null && !ngWord.isEmpty()) {
                        RoomWindowController.this.roomWindow.showNgWord(ngWord);
                    }
                }
                Toast.makeText(RoomWindowController.this.activity.getApplicationContext(), R.string.room_send_ng_word, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets updated_at to the current time for all the given posts in one UPDATE. A null or empty
     * set does nothing. For example, ids 3 and 5 become post_id in (3,5) when joined with commas.
     */
    @Override
    public void markPostsRead(long roomId, Set<Integer> postIds) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        Context applicationContext = this.activity.getApplicationContext();
        if (database == null) {
            throw null;
        }
        if (postIds != null && !postIds.isEmpty()) {
            if (Log.isEnabled()) {
                Log.warn("SQLiteWrapper", "onCompletionResponse: \u65e2\u8aad roomId:" + roomId + " postId:" + postIds);
            }
            SQLiteDatabase writableDb = database.openWritableDatabase(applicationContext);
            if (writableDb != null) {
                database.execSql(writableDb, AppUtils.appendLongString(AppUtils.newBuilderLongStr("UPDATE chat_log_table SET updated_at = ", System.currentTimeMillis(), " WHERE (room_id = ").append(roomId).append(" AND post_id in (").append(TextUtils2.join(",", postIds)).append(") AND as_whom = "), MainUserData.getInstance().userId, ");"));
            }
        }
    }

    /**
     * Writes 1 or 0 into hero_notification only when the room row exists. The pause, the toast and
     * the analytics value of 1 or 0 follow either way.
     */
    @Override
    public void setHeroNotification(long roomId, final boolean isEnabled) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        Context applicationContext = this.activity.getApplicationContext();
        if (database.getDetailRoomData(applicationContext, roomId) != null) {
            SQLiteDatabase writableDb = database.openWritableDatabase(applicationContext);
            if (writableDb != null) {
                database.execSql(writableDb, AppUtils.appendLongString(AppUtils.newBuilderMixed("UPDATE room_table SET hero_notification = ", isEnabled ? 1 : 0, " WHERE (room_id = ", roomId).append(" AND as_whom = "), MainUserData.getInstance().userId, ");"));
            }
        }
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                RoomWindowController.this.roomWindow.pauseRoom();
                Toast.makeText(RoomWindowController.this.activity.getApplicationContext(), isEnabled ? R.string.room_hero_notification_on : R.string.room_hero_notification_off, Toast.LENGTH_SHORT).show();
                EventLogger.logEventWithValue(FACustomEvent.ROOM_HERO_NOTIFY, isEnabled ? 1L : 0L);
            }
        });
    }

    @Override
    public void onNextScene(RoomLogic.NEXT_SCENE sceneName) {
        Intent intent;
        // Chooses the branch by enum ordinal, so reordering NEXT_SCENE changes which scene runs.
        // Ordinal 0 hands the pending room data to the window, and ordinal 1 starts a call.
        switch (sceneName.ordinal()) {
            case 0:
                this.roomWindow.setRoomData(this.roomLogic.pendingRoomData);
                return;
            case 1:
                // The call path needs the MICROPHONE3 permission. Without it, the window is handed
                // that permission value and no call starts.
                if (!PermissionManager.hasPermission((Context) this.activity, PermissionManager.PERMISSION.MICROPHONE3)) {
                    this.roomWindow.onPermissionResult(PermissionManager.PERMISSION.MICROPHONE3);
                    if (Log.isEnabled()) {
                        Log.debug("RoomWindowInstance", "[DBG] sceneChange: permissionError: MICROPHONE3");
                        return;
                    }
                    return;
                } else if (CallManager.getInstance().getCallLogic() != null) {
                    if (Log.isEnabled()) {
                        Log.debug("RoomWindowInstance", "[DBG] sceneChange: callLogic is null");
                        return;
                    }
                    return;
                } else {
                    CallLogic callLogic = new CallLogic();
                    // Falls back to the current room data when no pending data is set, and passes
                    // lastRoomId along before it is cleared below.
                    callLogic.startSession(this.roomLogic.pendingRoomData == null ? this.roomLogic.roomData : this.roomLogic.pendingRoomData, MainUserData.getInstance().userId, this.roomLogic.lastRoomId);
                    CallManager.getInstance().setCallLogic(callLogic);
                    callLogic.callWindow = CallManager.getInstance();
                    intent = new Intent(this.activity.getApplicationContext(), CallService.class);
                    intent.putExtra("opponentId", callLogic.opponentId);
                    // From API 26, Android requires startForegroundService for a service started
                    // this way. Older versions use startService.
                    if (Build.VERSION.SDK_INT >= 26) {
                        this.activity.startForegroundService(intent);
                    } else {
                        this.activity.startService(intent);
                    }
                    intent = new Intent(this.activity.getApplicationContext(), CallActivity.class);
                    // Clears the last room id after it has been handed to the call session.
                    this.roomLogic.lastRoomId = -1;
                    this.activity.startActivity(intent);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Persists the updated room, then refreshes the status, menu, pause state and read status in
     * that order, all on the calling thread.
     */
    @Override
    public void onRoomDataUpdated(DetailRoomData roomData) {
        if (Log.isEnabled()) {
            Log.info("RoomWindowInstance", "onUpdateRoomData");
        }
        SqliteWrapper.getInstance().updateRoomData(this.activity.getApplicationContext(), roomData);
        this.roomWindow.updateRoomStatus();
        this.activity.invalidateOptionsMenu();
        this.roomWindow.pauseRoom();
        this.roomWindow.showReadStatus();
    }

    /**
     * Posts to the UI thread a call that tells the adapter to give the row identified by pos the
     * post id of msg.
     */
    @Override
    public void showStamp(final ChatLogData msg, final long pos) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (RoomWindowController.this.chatAdapter == null) {
                    return;
                }
                RoomWindowController.this.chatAdapter.assignPostId(pos, msg.getPostId());
            }
        });
    }

    @Override
    public void writeTimeFile(long postAt, long ownerId) {
        // Builds the same Time/ folder as saveTimeData for this postAt, then deletes the file
        // named user id underscore owner id inside it. That is the name readDownloadedFile loads.
        String idString = FileDataManager.formatIdKey(postAt);
        StringBuilder directoryPath = AppUtils.newBuilderWith("Time/");
        AppUtils.appendSubstringSuffix(idString, 0, 3, directoryPath, "/");
        AppUtils.appendSubstringSuffix(idString, 6, 9, directoryPath, "/");
        AppUtils.appendSubstringSuffix(idString, 9, 12, directoryPath, "/");
        String qualifier = AppUtils.appendSubstring(idString, 3, 6, directoryPath);
        AppUtils.deleteFile(AppUtils.getBaseDir() + qualifier + "/" + String.format("%s_%s", new Object[]{Long.valueOf(MainUserData.getInstance().userId), Long.valueOf(ownerId)}));
    }

    @Override
    public void writeTodoFile(long roomId, long intensity) {
        String stampId = FileDataManager.formatIdKey(roomId);
        StringBuilder todoFileFolder = AppUtils.newBuilderWith("Todo/");
        AppUtils.appendSubstringSuffix(stampId, 0, 3, todoFileFolder, "/");
        AppUtils.appendSubstringSuffix(stampId, 6, 9, todoFileFolder, "/");
        AppUtils.appendSubstringSuffix(stampId, 9, 12, todoFileFolder, "/");
        AppUtils.deleteFile(AppUtils.getBaseDir() + AppUtils.appendSubstring(stampId, 3, 6, todoFileFolder) + "/" + String.format("%s_%s", new Object[]{Long.valueOf(MainUserData.getInstance().userId), Long.valueOf(intensity)}));
    }

    /**
     * Opens the link with a generic VIEW intent. Any exception, such as no app able to handle the
     * URI, is printed and ignored.
     */
    @Override
    public void openUrl(String url) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
            this.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] readFileData(long postAt, long ownerId) {
        try {
            return CommonVariable.getInstance().loadTodoData(postAt, String.format("%s_%s", new Object[]{Long.valueOf(MainUserData.getInstance().userId), Long.valueOf(ownerId)}));
        } catch (Exception e) {
            if (Log.isEnabled()) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Follows addFriend's row creation and request flag, also queues the user for a resend, and
     * shows the failure toast with the user's name.
     */
    @Override
    public void onFriendAddFailed(final UserData user) {
        SqliteWrapper database = SqliteWrapper.getInstance();
        if (database.getFriendName(this.activity.getApplicationContext(), user.getId()).isEmpty()) {
            user.setRelation(4);
            database.addFriendData(this.activity.getApplicationContext(), user);
        }
        database.setFriendRequest(this.activity.getApplicationContext(), user.getId(), true);
        database.addResendFriendRequest(this.activity.getApplicationContext(), user.getId());
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(RoomWindowController.this.activity.getApplicationContext(), RoomWindowController.this.activity.getString(R.string.add_friend_failed, new Object[]{user.getName()}), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void saveTodoFile(long roomId, String curtainFilePath, byte[] contentData) {
        if (contentData == null) {
            return;
        }

        FileDataManager operator = CommonVariable.getInstance().fileStore;
        if (operator == null) {
            // A missing file store ends the call with a NullPointerException from throw null.
            throw null;
        }

        String stampId = FileDataManager.formatIdKey(roomId);
        StringBuilder todoFileFolder = AppUtils.newBuilderWith("Todo/");
        AppUtils.appendSubstringSuffix(stampId, 0, 3, todoFileFolder, "/");
        AppUtils.appendSubstringSuffix(stampId, 6, 9, todoFileFolder, "/");
        AppUtils.appendSubstringSuffix(stampId, 9, 12, todoFileFolder, "/");

        String fileName = AppUtils.appendSubstring(stampId, 3, 6, todoFileFolder);

		try
		{
			operator.writeFile(fileName, curtainFilePath, contentData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    /**
     * Null data is ignored. The data is written under the Time/ folder for postAt with the given
     * file name, and a failed write is only printed.
     */
    @Override
    public void saveTimeData(long postAt, String fileName, byte[] rawData) {
        if (rawData == null) {
            return;
        }

        FileDataManager operator = CommonVariable.getInstance().fileStore;
        if (operator == null) {
            // A missing file store ends the call with a NullPointerException from throw null.
            throw null;
        }

        String idString = FileDataManager.formatIdKey(postAt);
        StringBuilder directoryPath = AppUtils.newBuilderWith("Time/");
        AppUtils.appendSubstringSuffix(idString, 0, 3, directoryPath, "/");
        AppUtils.appendSubstringSuffix(idString, 6, 9, directoryPath, "/");
        AppUtils.appendSubstringSuffix(idString, 9, 12, directoryPath, "/");

        String qualifier = AppUtils.appendSubstring(idString, 3, 6, directoryPath);

        try
        {
            operator.writeFile(qualifier, fileName, rawData);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a type 36 packet whose text is the choice index, an underscore, and 1 when checked or
     * 0 when not. For example, choice 3 checked gives 3_1. A negative network id or a non-positive
     * room id stops the send and is only logged.
     */
    @Override
    public void sendQuestionnaireAnswer(int choiceIndex, boolean checked) {
        long roomId = this.roomLogic.getRoomId();
        long netId = this.roomLogic.getNetworkRoomId();
        WelvorixLogic welvorixLogic = WelvorixLogic.getInstance();
        if (welvorixLogic == null) {
            // A missing singleton ends the call with a NullPointerException from throw null.
            throw null;
        }
        if (netId < 0L) {
            if (Log.isEnabled()) {
                AppUtils.logBuilderLong(AppUtils.newBuilderLongStr("in sendQuestionnaireAnswerPacket(): netId is invalid. netId=", netId, " roomId="), roomId, "WelvorixLogic");
            }
        } else if (roomId <= 0L) {
            if (Log.isEnabled()) {
                AppUtils.logBuilderLong(AppUtils.newBuilderLongStr("in sendQuestionnaireAnswerPacket(): roomId is invalid. roomId=", roomId, " netId="), netId, "WelvorixLogic");
            }
        } else {
            welvorixLogic.sendPacket(roomId, 36, choiceIndex + "_" + (checked ? 1 : 0), RoomLogic.TEXT_SIZE.DEFAULT.getSize(), false, 0L, 0, 0L, null, -1L, false, new QuestionnaireAnswerSendCallback(welvorixLogic, netId, roomId, choiceIndex));
        }
    }

    /**
     * Passes the stamp data and position to the window's onBanned.
     */
    @Override
    public void onStampReceived(String stampData, long pos) {
        this.roomWindow.onBanned(stampData, pos);
    }

    /**
     * Posts a call to the window's deleteChatLog with the given log to the UI thread.
     */
    @Override
    public void appendLog(final ChatLogData msg) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                RoomWindowController.this.roomWindow.deleteChatLog(msg);
            }
        });
    }

    @Override
    public void showToast(final String msg) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(RoomWindowController.this.activity.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A null log is ignored. Otherwise it is added to the window directly on the calling thread.
     */
    @Override
    public void onChatLogAppended(ChatLogData room) {
        if (room == null) {
            return;
        }

        this.roomWindow.addChatLog(room);
    }

    /**
     * Ranks below 1 are ignored. A valid rank replaces sessionCount on the shared capture
     * singleton, with the old and new values logged when logging is on.
     */
    @Override
    public void setVoteRank(int rank) {
        if (rank >= 1) {
            if (Log.isEnabled()) {
                Log.warn("RoomWindowInstance", AppUtils.newBuilderWith("setVoteResult rank: ").append(CameraAudioCapture.INSTANCE.sessionCount).append(" → ").append(rank).toString());
            }
            Media media = CameraAudioCapture.INSTANCE;
            int previousRank = media.sessionCount;
            media.sessionCount = rank;
            if (Log.isEnabled()) {
                Log.warn("Media", "setRank: " + previousRank + " → " + rank);
            }
        }
    }

    /**
     * Redraws the answered post's row and shows the success toast, both on the UI thread.
     */
    @Override
    public void onQuestionnaireAnswered(final int postId) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                RoomWindowController.this.refreshChatLog(postId);
                Toast.makeText(RoomWindowController.this.activity.getApplicationContext(), RoomWindowController.this.activity.getString(R.string.room_send_questionnaire_answer_successful), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public Map<Long, Integer> getReadStatusMap() {
        return this.roomWindow.getStampCounts();
    }

    /**
     * Marks the given ids as failed through the same UI-thread task as notifyCompletionState.
     */
    @Override
    public void notifyCompletionFailure(HashSet<Integer> ids) {
        CompletionData.STATE state = CompletionData.STATE.FAILURE;
        this.activity.runOnUiThread(new CompletionUpdateTask(this, ids, state));
    }

    /**
     * The set is created empty, and size only sets its starting capacity, so the COMPLETED task
     * receives no ids.
     */
    @Override
    public void notifyAllCompleted(int size) {
        HashSet<Integer> postIds = new HashSet(size);
        CompletionData.STATE state = CompletionData.STATE.COMPLETED;
        this.activity.runOnUiThread(new CompletionUpdateTask(this, postIds, state));
    }

    @Override
    public void onPacketReceived(long postBy, byte pl, int storedSize, byte[] rawData, PacketHeader header) {
        this.roomWindow.onStampReceived(postBy, pl, storedSize, rawData, header);
    }

    @Override
    public void onPacketAck(long postBy, byte pl, int storedSize, byte[] rawData, PacketHeader header) {
        this.roomWindow.onLogReceived(postBy, pl, storedSize, rawData, header);
    }

    /**
     * The stored size is passed to refreshChatLog as the post id of the row to redraw.
     */
    @Override
    public void onFileReceiveProgress(long postBy, int storedSize) {
        if (Log.isEnabled()) {
            Log.log("RoomWindowInstance", "onFileReceiveUpdate");
        }
        refreshChatLog(storedSize);
    }

    /**
     * Only image types with ordinals 0 and 2 redraw a row, using storedSize as the post id. These
     * are the same two ordinals filterCompletionTargets resolves paths for. The image bytes are
     * not used here.
     */
    @Override
    public void onImageReceived(long postBy, int storedSize, RoomLogic.P2P_IMAGE_TYPE pl, byte[] rawData) {
        if (Log.isEnabled()) {
            Log.log("RoomWindowInstance", "onImageReceived");
        }
        switch (pl.ordinal()) {
            case 0:
            case 2:
                refreshChatLog(storedSize);
                return;
            default:
                return;
        }
    }

    /**
     * Marks the image for this post as ERROR through the same UI-thread task as
     * notifyImageCompletionState.
     */
    @Override
    public void onImageReceiveTimeOut(int selectedIntensity) {
        ImageCompletionData.STATE state = ImageCompletionData.STATE.ERROR;
        this.activity.runOnUiThread(new ImageCompletionUpdateTask(this, selectedIntensity, state));
    }

    /**
     * Posts the count to the window's updateCount on the UI thread.
     */
    @Override
    public void setSpeakerLevel(final int unreadCount) {
        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                RoomWindowController.this.roomWindow.updateCount(unreadCount);
            }
        });
    }

    /**
     * The flag is only logged. The window is always told to show the stamp shop, whatever the
     * value.
     */
    @Override
    public void onDenialGuestChanged(boolean isStickerVisible) {
        if (Log.isEnabled()) {
            Log.info("RoomWindowInstance", "onSetDenialGuest: " + isStickerVisible);
        }
        this.roomWindow.showStampShop();
    }

    /**
     * Returns the curtain path stored by saveTodoFileContent for this id.
     */
    @Override
    public String getCurtainPath(long roomId) {
        return SqliteWrapper.getInstance().getRoomCurtainPath(this.activity.getApplicationContext(), roomId);
    }
}
