/*
 * Sends one image chat post to a target in chunks on whatever thread runs it, then reports that
 * the send is over. It first marks the post as sending through the room window, sendMessageLogic
 * and shareLogic. Next it sends the bytes in 20000-byte pieces through WelvorixLogic.sendImageData
 * and schedules a ten-second check that resends through retryRoomSend if the current room changed.
 * It then sends the chat log JSON as a packet. Completion goes to finishListener if one is set,
 * else to both sendMessageLogic and shareLogic.
 */
package app.welvorix.callback;

import app.callback.RoomListener;
import app.model.PrepareListener;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SendMessageLogic;
import com.veldevo.welvorix.core.logic.ShareLogic;
import app.util.AppUtils;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class SendImageTask implements Runnable {

    private final WelvorixLogic owner;
    private final ChatLogData chatLog;
    private final PrepareListener finishListener;
    private final byte[] data;
    private final long userId;
    private final long targetId;

    public SendImageTask(WelvorixLogic owner, ChatLogData chatLog, PrepareListener finishListener, 
                         byte[] data, long userId, long targetId) {
        this.owner = owner;
        this.chatLog = chatLog;
        this.finishListener = finishListener;
        this.data = data;
        this.userId = userId;
        this.targetId = targetId;
    }

    @Override
    public void run() {
        // A null chatLog returns before the try, so the finally block does not run and only
        // finishListener, if present, is told.
        if (chatLog == null) {
            if (finishListener != null) {
                finishListener.onFinish();
            }
            return;
        }
        long roomId = chatLog.getRoomId();

        try {
            // An empty array returns inside the try, so completion is still reported by the
            // finally block.
            if (data.length <= 0) {
                // 완료 처리는 finally에서 한다.
                return;
            }

            // 전송중 처리
            RoomLogic roomLogic = owner.getCurrentRoomLogic();
            long uid = userId;
            if (roomLogic != null) {
                RoomListener w = roomLogic.roomWindow;
                if (w != null) {
                    w.writeTimeFile(roomId, uid);
                }
            }
            if (owner.sendMessageLogic != null) {
                owner.sendMessageLogic.onChatLogPosted(chatLog);
            }
            if (owner.shareLogic != null) {
                owner.shareLogic.onChatSent(chatLog);
            }

            int length = 20000;
            // times counts chunks: 45000 bytes gives 3 chunks of 20000, 20000 and 5000, and an
            // exact multiple such as 40000 also gives 3, the last one empty.
            int times = (data.length / length) + 1;
            boolean ret = false;

            for (int i = 0; i < times; i++) {
                int start = i * length;
                int end = start + length;
                if (end > data.length) {
                    end = data.length;
                }
                byte[] send = Arrays.copyOfRange(data, start, end);

                // 지정된 방에 이미지 조각을 보냄.
                ret = WelvorixLogic.sendImageData(owner, roomId, chatLog.getPostId(), i, send, targetId, 
                                                   RoomLogic.P2P_IMAGE_TYPE.POST, -1, 0, data.length);
                // A false result throws, skipping the remaining chunks, the timer and the packet;
                // the catch prints it and the finally block still reports completion.
                if (!ret)
                    throw new Exception("sendImageData failure");
            }

            // 10초 후 현재 방이 바뀌었으면 다른 방 경로로 재전송
            Timer timer = new Timer();
            final long boundRoomId = roomId;
            timer.schedule(new TimerTask() { 
                @Override
                public void run() { 
                    RoomLogic rl = owner.getCurrentRoomLogic();

                    // Nothing is resent while the current RoomLogic still has the same room id; a
                    // null RoomLogic or a different id calls retryRoomSend with the target and the
                    // original room.
                    if (rl != null && boundRoomId == rl.getRoomId()) {
                        // 현재 방에 그대로 있으면 아무것도 하지 않는다.
                        return;
                    }
                    WelvorixLogic.getInstance().retryRoomSend(targetId, boundRoomId);
                } 
            }, 10000);

            AppUtils.welvorixNative.sendPacketImageWelvorix(owner.welvorixHandle, targetId,
                    chatLog.toJSON().toString());

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // finishListener replaces the default notifications, so when it is set,
            // sendMessageLogic and shareLogic get no completion call.
            if (finishListener != null) {
                finishListener.onFinish();
            } else {
                SendMessageLogic sendMessageLogic = owner.sendMessageLogic;
                if (sendMessageLogic != null) {
                    sendMessageLogic.onImageCompleted(roomId);
                }
                ShareLogic shareLogic = owner.shareLogic;
                if (shareLogic != null) {
                    shareLogic.onRoomSendCompleted(roomId);
                }
            }
        }
    }
}
