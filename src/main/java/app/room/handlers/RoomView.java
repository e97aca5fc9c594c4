package app.room.handlers;

import android.graphics.Bitmap;

import app.chat.callback.ChatItemListener;

import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import task.runner.model.PacketHeader;

/**
 * ルーム画面のView操作インターフェース。
 */
public interface RoomView {

    void setTitle(String title);
    void showNgWord(String ngWord);
    void setRoomData(RoomData roomData);
    void addChatLog(ChatLogData chatLogData);
    void deleteChatLog(ChatLogData chatLogData);
    void appendChatLogWithFlags(ChatLogData chatLogData, boolean read, boolean isReceived);
    void clearChatLog();
    void refresh();
    void scrollToBottom();
    void resetInput();
    void openCurtainChooser();
    void refreshUserList();

    void updateUser(UserData userData, int index);
    void onUsersLeft(ArrayList<Long> removedIds);
    void removeUser(long userId);
    void selectUser(long userId);
    void updateCompletions(HashSet<Integer> completions, CompletionData.STATE state);
    void updateCompletion(int completionId, ChatItemListener listener);
    void updateImageCompletion(int imageCompletionId, ImageCompletionData.STATE state);

    void onLeave();

    void loadOlderChatLogs();
    void dismissDialog();

    void showKeyboard();
    void hideKeyboard();
    void hideKeyboard2();

    void updateStampShop();
    void showStampShop();
    void hideStampShop();

    void showMicError();
    void hideMicError();

    void updateRoomStatus();

    void pauseRoom();
    void resumeRoom();
    void showRoomError(RoomLogic.ERROR_TYPE error);
    void setMicState(boolean enable);

    void onBanned(String addStr, long targetName);

    void showReadStatus();
    void hideHeadline();

    void sendStamp(Stamp stamp);

    void showHeadline();
    boolean hasReadMarks(ChatLogData chat, long[] myUser);
    boolean isChatListening();

    void onStampReceived(long userId, byte fromUid, int stampType, byte[] data, PacketHeader header);

    void setSpeakerLevel(int level);
    void setCount(int count);

    void showStampFragment();
    void closeStampPanel();
    void hideAll();
    void onStampLogged(long userId, byte fromUid, int stampId, byte[] data, PacketHeader header);
    void updateCount(int page);
    void launchImageChooser();
    void openFilePicker();
    void onLogReceived(long userId, byte fromUid, int type, byte[] data, PacketHeader header);
    Map<Long, Integer> getStampCounts();
    Bitmap getCaptureBitmap();
    void showLeaveDialog();
    void showRoomList();
    void onChatReceived(long userId, byte fromUid, int type, byte[] data, PacketHeader header);
    void showProgress();
    void dismissProgress();
    void updateElapsedTime(long userId, long userName);
    void onPermissionResult(PermissionManager.PERMISSION requested);

    void onUserJoined(long userId);
    void onUserLeft(long userId);
    void hideMenu();
    void dismissNotice();
    void finishRoom();
}
