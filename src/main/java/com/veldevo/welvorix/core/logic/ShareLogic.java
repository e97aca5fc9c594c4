/*
 * Shares one chat post, either text or an image, to a set of rooms, sending to one room at a time.
 * sendMessage checks the post and turns the pending friends into rooms through
 * createRoomsFromFriends. It then starts at index 0 of targetRooms. Each per-room callback checks
 * that the reported room is the current one, then either advances sendPosition and sends to the
 * next room or ends the share. onRoomSent and onRoomAcked also record the room in sentRoomIds. The
 * attached view supplies per-room settings and images and receives progress, errors and the lists
 * to show; most methods do nothing while no view is attached.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.ShareListener;
import app.welvorix.callback.ChatLogCallback;
import app.welvorix.callback.FriendRequestSender;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.RefCountedHolder;
import app.model.ChatLogListener;
import app.model.RoomListener;
import app.storage.Log;
import app.util.AppUtils;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class ShareLogic implements RefCountedHolder {

    /**
     * The current screen, shared by every holder; viewRefCount counts the holders that have
     * attached and not yet detached.
     */
    public ShareListener view = null;
    public byte viewRefCount = 0;

    /**
     * friendList and roomList are what showFriends and showRooms hand to the view; a null or empty
     * list makes them call onShareRetry instead.
     */
    public ArrayList<UserData> friendList = new ArrayList<>();
    public ArrayList<RoomData> roomList = new ArrayList<>();
    /**
     * Friends chosen as recipients; createRoomsFromFriends resolves each one to a room in
     * targetRooms, and addTargetRoom keeps a repeated resolution from adding the same room twice.
     */
    public ArrayList<UserData> pendingFriends = new ArrayList<>();
    /**
     * The ordered recipients. The send methods and callbacks all call get(sendPosition), so
     * sendPosition must stay below size().
     */
    public ArrayList<RoomData> targetRooms = new ArrayList<>();
    /**
     * Ids of friends whose room creation ended in onRoomFailed; these friends get no target room.
     */
    public ArrayList<Long> failedFriendIds = new ArrayList<>();

    /**
     * Rooms whose send was confirmed by onRoomSent or onRoomAcked; later callbacks for these ids
     * are ignored, so a repeated confirmation cannot advance sendPosition twice.
     */
    public ArrayList<Long> sentRoomIds = new ArrayList<>();

    /**
     * Index into targetRooms of the room being sent to. sendMessage sets it to 0 for text, and
     * each confirmed room adds one.
     */
    public int sendPosition = 0;
    /**
     * The text post being sent; sendMessageAtPosition reads its content and, when getPostBy is
     * positive, its forwarding values. onRoomSent sets it back to null after the last room.
     */
    public ChatLogData pendingChat = null;

    /**
     * -1 until set, which isRoomSelected reads as no selection.
     */
    public long selectedId = -1L;

    /**
     * Image bytes that sendSharedItemToRoom sends to each target room.
     */
    public byte[] imageData;
    /**
     * A single permit, used by createRoomsFromFriends to make the calling thread wait for each
     * room-creation callback before it moves to the next friend.
     */
    public final Semaphore netSemaphore = new Semaphore(1);

    // Reference-counted: the view is cleared only when the last holder detaches
    public void setView(ShareListener view) {
        if (view == null) {
            viewRefCount--;
            if (viewRefCount == 0) {
                this.view = null;
            }
        } else {
            viewRefCount++;
            this.view = view;
        }
    }

    public void showFriends() {
        if (view == null) {
            return;
        }

        // Null and empty are handled alike: the view gets onShareRetry and no list.
        if (friendList == null || friendList.isEmpty()) {
            view.onShareRetry();
            return;
        }

        if (Log.isEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("friend_num: ").append(friendList.size());
            Log.warn("ShareLogic", sb.toString());
        }

        view.showShareUsers(friendList);
    }

    public void showRooms() {
        if (view == null) {
            return;
        }

        if (roomList == null || roomList.isEmpty()) {
            view.onShareRetry();
            return;
        }

        if (Log.isEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("room_num: ").append(roomList.size());
            Log.warn("ShareLogic", sb.toString());
        }

        view.showShareRooms(roomList);
    }

    /**
     * True only for a positive id, so both the initial -1 and 0 mean nothing is selected.
     */
    public boolean isRoomSelected() {
        return selectedId > 0;
    }

    /**
     * Sends imageData to targetRooms[sendPosition]: opens that room, chooses the forwarding and
     * deletion values, then calls sendImage. onRoomSendCompleted and onRoomAcked call this again
     * after advancing sendPosition, which walks the image through every target room.
     */
    public final void sendSharedItemToRoom() {
        if (view == null) {
            return;
        }

        // Throws unless sendPosition is a valid index and getIdText parses as a long.
        RoomData roomData = targetRooms.get(sendPosition);
        WelvorixLogic.getInstance().openRoom(Long.parseLong(roomData.getIdText()), true, false);

        // Zero and null mean no original sender. These values are kept when pendingChat is null or
        // has no poster.
        long parent_user_id = 0;
        String parent_user_name = null;
        long reservation_dtime;
        int full_flg;

        // A forwarded post keeps its own deletion settings and credits its original author. That
        // is the source user when both the source id and name are set, and otherwise the poster.
        // Example: source id 0 with poster 42 sends 42 and the poster's name.
        if (pendingChat != null && pendingChat.getPostBy() > 0) {
            // 転送メッセージは発信者をセット
            if (pendingChat.getSourceUserId() > 0 &&
                    pendingChat.getSourceUserName() != null &&
                    !pendingChat.getSourceUserName().isEmpty()) {
                parent_user_id = pendingChat.getSourceUserId();
                parent_user_name = pendingChat.getSourceUserName();

            } else {
                parent_user_id = pendingChat.getPostBy();
                parent_user_name = pendingChat.getPostUserName();
            }
            reservation_dtime = pendingChat.getDeletionReservationTime();
            full_flg = pendingChat.getDeletionType();

        } else {
            // With no forwarded post, the deletion time and type come from the view's settings for
            // this room's id.
            reservation_dtime = view.getShareCount(roomData.getId());
            full_flg = view.getShareIndex(roomData.getId());
        }

        WelvorixLogic.getInstance().sendImage(roomData.getId(), imageData,
                Long.parseLong(roomData.getIdText()),
                null, -1,
                reservation_dtime, full_flg,
                parent_user_id, parent_user_name);
    }

    /**
     * Text counterpart of sendSharedItemToRoom: sends pendingChat's content to
     * targetRooms[sendPosition]. pendingChat must be non-null, since every path reads it.
     * onRoomSent calls this again after advancing sendPosition.
     */
    public final void sendMessageAtPosition() {
        if (Log.isEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("sendMessageForPosition sendPos:").append(sendPosition);
            Log.warn("ShareLogic", sb.toString());
        }

        if (view == null) {
            return;
        }

        // A forwarded post overrides the text size, and a fresh post takes its tag flag from the
        // view; each keeps the other default.
        int text_size = RoomLogic.TEXT_SIZE.DEFAULT.getSize();
        boolean tag_flag = false;

        long parent_user_id;
        String parent_user_name;

        long reservation_dtime;
        int full_flg;
        RoomData roomData = targetRooms.get(sendPosition);
        WelvorixLogic.getInstance().openRoom(Long.parseLong(roomData.getIdText()), true, false);

        // Same author rule as sendSharedItemToRoom, plus the post's own text size.
        if (pendingChat.getPostBy() > 0) {
            // メッセージの転送時は、元ログの値をセット
            if (pendingChat.getSourceUserId() > 0 &&
                    pendingChat.getSourceUserName() != null &&
                    !pendingChat.getSourceUserName().isEmpty()) {
                parent_user_id = pendingChat.getSourceUserId();
                parent_user_name = pendingChat.getSourceUserName();

            } else {
                parent_user_id = pendingChat.getPostBy();
                parent_user_name = pendingChat.getPostUserName();
            }

            text_size = pendingChat.getTextSize();
            reservation_dtime = pendingChat.getDeletionReservationTime();
            full_flg = pendingChat.getDeletionType();

        } else {
            // For a fresh post, the tag flag and both deletion values are per-room values from the
            // view, and there is no original sender.
            tag_flag = view.isShared(roomData.getId());
            reservation_dtime = view.getShareCount(roomData.getId());
            full_flg = view.getShareIndex(roomData.getId());
            parent_user_id = 0;
            parent_user_name = null;
        }

        WelvorixLogic.getInstance().sendText(roomData.getId(), pendingChat.getPostContent(),
                Long.parseLong(roomData.getIdText()),
                -1, text_size, tag_flag,
                reservation_dtime, full_flg,
                parent_user_id, parent_user_name);
    }

    /**
     * Only tells the view to go back; sendPosition and the target lists are left unchanged.
     */
    public void stopSending() {
        if (view != null) {
            view.onShareBack();
        }
    }

    /**
     * Starts sharing chat to every selected room and friend. For text, flg true first transfers
     * the original post and begins the room sends only in onChatAdded; flg false begins them at
     * once. Post type 4 takes the image path: the image comes from the view, and the post is
     * always transferred with a ChatLogCallback, whatever flg is. Any other type needs non-empty
     * content.
     */
    public final void sendMessage(final ChatLogData chat, boolean flg) {
        if (Log.isEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("sendMessage needTransferPacket:").append(flg);
            Log.warn("ShareLogic", sb.toString());
        }

        if (view == null) {
            return;
        }

        if (chat.getPostType() == 4) {
            byte[] imagedata;

            if (view != null) {
                imagedata = view.getShareIcon(chat.getRoomId(), chat.getPostId());

                // NO_IMAGE
                if (imagedata == null) {
                    view.showShareError(ERROR_TYPE.NO_IMAGE);
                    return;
                }

                // Neither a room nor a friend was picked. This check runs before the friends are
                // resolved into rooms.
                if (targetRooms.isEmpty() && pendingFriends.isEmpty()) {
                    view.showShareError(ERROR_TYPE.NOT_SELECT_ROOM);
                } else {
                    view.onShareStart();

                    if (!pendingFriends.isEmpty()) {
                        // May block this thread once for each friend that has no room yet.
                        createRoomsFromFriends();
                    }

                    // Every chosen friend may have failed room creation, leaving nothing to send,
                    // so the share ends at once.
                    if (targetRooms.isEmpty()) {
                        view.onShareEnd();
                        return;
                    }

                    WelvorixLogic.getInstance().transferPost(chat.getRoomId(), chat.getPostId(), chat.getPostBy(),
                            chat.getPostUserName(), new ChatLogCallback(this, chat, imagedata));
                }
            }
            return;

        } else if (chat.getPostContent().isEmpty()) {
            // Reached only by non-image posts with empty content.
            view.showShareError(ERROR_TYPE.NO_TEXT);
            return;
        }

        if (targetRooms.isEmpty() && pendingFriends.isEmpty()) {
            view.showShareError(ERROR_TYPE.NOT_SELECT_ROOM);

        } else {
            view.onShareStart();

            if (!pendingFriends.isEmpty()) {
                createRoomsFromFriends();
            }

            if (targetRooms.isEmpty()) {
                view.onShareEnd();
                return;
            }

            // onChatAdded shows the transferred log and starts the room loop at index 0. onClear
            // reports a connection error and sends to no room.
            if (flg) {
                // 転送パケットの送信完了後に各ルームへ送信
                WelvorixLogic.getInstance().transferPost(chat.getRoomId(), chat.getPostId(), chat.getPostBy(),
                        chat.getPostUserName(), new ChatLogListener() {

                            @Override
                            public void onChatAdded(ChatLogData chatLog) {
                                if (Log.isEnabled()) {
                                    Log.warn("ShareLogic", "sendMessage onSendComplete");
                                }

                                if (view != null) {
                                    view.showShareChat(chatLog);
                                }
                                sendPosition = 0;
                                pendingChat = chat;
                                sendMessageAtPosition();
                            }

                            @Override
                            public void onClear() {
                                if (Log.isEnabled()) {
                                    Log.warn("ShareLogic", "sendMessage onSendFailed");
                                }
                                if (view != null) {
                                    view.showShareError(ERROR_TYPE.CONNECTION_ERROR);
                                }
                            }
                        });

            } else {
                // Both fields are set before the call, since sendMessageAtPosition reads them.
                sendPosition = 0;
                pendingChat = chat;
                sendMessageAtPosition();
            }
        }
    }

    /**
     * Adds the room to targetRooms unless a room with its id is already there, so it is not sent
     * to twice.
     */
    private void addTargetRoom(RoomData roomData) {
        for (RoomData d : targetRooms) {
            if (d.getId() == roomData.getId()) {
                // すでに追加
                return;
            }
        }
        targetRooms.add(roomData);
    }

    /**
     * Turns each pending friend into a target room, in friend order. If the view already knows a
     * room for that user, it is reused. Otherwise the server is asked to create one for the pair
     * of ids, and the calling thread blocks until the callback releases the permit. Needs an
     * attached view.
     */
    public final void createRoomsFromFriends() {
        if (Log.isEnabled()) {
            Log.warn("ShareLogic", "createRoomDataFromFriendData start");
        }

        for (int i = 0; i < pendingFriends.size(); i++) {
            final long userId = pendingFriends.get(i).getId();
            // -1 means the view has no room for this user; any other value is the key passed to
            // getSharedRoom.
            long key = view.getShareTime(userId);

            if (key != -1) {
                // すでに作成しているロール
                addTargetRoom(view.getSharedRoom(key));

            } else {
                // 自分と相手のIDをカンマで繋げる
                StringBuilder sb2 = new StringBuilder();
                // Example: own id 10 and friend 25 give "10,25".
                sb2.append(MainUserData.getInstance().userId).append(",").append(userId);
                String user_ids = sb2.toString();

                // 作成
                if (Log.isEnabled()) {
                    Log.warn("ShareLogic", "createPrivateNetWork semaphore acquire 1");
                }
                try {
                    // Takes the single permit. The second acquire below then cannot proceed until
                    // onRoomFailed or onRoomReady releases it.
                    netSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                FriendRequestSender.sendFriendRequest(user_ids, userId, new RoomListener() {
                    @Override
                    public void onRoomFailed() {
                        if (Log.isEnabled()) {
                            Log.warn("ShareLogic", "createPrivateNetWork onFailed");
                        }
                        // The friend goes into failedFriendIds and gets no room. Releasing the
                        // permit lets the waiting loop go on.
                        failedFriendIds.add(userId);
                        if (Log.isEnabled()) {
                            Log.warn("ShareLogic", "createPrivateNetWork semaphore release 1");
                        }
                        netSemaphore.release();
                    }

                    @Override
                    public void onRoomReady(RoomData roomData) {
                        if (Log.isEnabled()) {
                            Log.warn("ShareLogic", "createPrivateNetWork onSuccess");
                        }
                        // Shows the new room and adds it as a target, then releases the permit so
                        // the second acquire in the loop returns.
                        view.showShareRoom(roomData);
                        addTargetRoom(roomData);

                        if (Log.isEnabled()) {
                            Log.warn("ShareLogic", "createPrivateNetWork semaphore release 1");
                        }
                        netSemaphore.release();
                    }
                });

                // Block until the callback releases the semaphore
                if (Log.isEnabled()) {
                    Log.warn("ShareLogic", "createPrivateNetWork semaphore acquire 2");
                }
                try {
                    netSemaphore.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (Log.isEnabled()) {
                    Log.warn("ShareLogic", "createPrivateNetWork semaphore release 2");
                }
                // Hands the permit back so that the next friend's first acquire does not block.
                netSemaphore.release();
            }
        }

        if (Log.isEnabled()) {
            Log.warn("ShareLogic", "createRoomDataFromFriendData end");
        }
    }

    /**
     * Shows a sent chat log only when it belongs to the current target room and that room is not
     * yet confirmed. It never advances sendPosition.
     */
    public void onChatSent(ChatLogData chatLog) {
        if (view == null) {
            return;
        }

        // sendPosition must be within targetRooms. getIdText is parsed even though it is used only
        // by the debug log.
        RoomData room = targetRooms.get(sendPosition);
        long room_id = room.getId();
        long id_num = Long.parseLong(room.getIdText());

        if (Log.isEnabled()) {
            AppUtils.logDebugLong("sendCompleted:", id_num, "ShareLogic");
        }

        if (sentRoomIds.contains(room_id)) {
            return;
        }

        if (chatLog != null && chatLog.getRoomId() == room_id) {
            view.showShareChat(chatLog);
        }
    }

    /**
     * Image progress. When the current room completes and is not in sentRoomIds, the image goes to
     * the next room, or the share ends after the last one. Example: with three targets at position
     * 1, 3 > 2, so the position becomes 2 and the image is sent. At position 2, 3 > 3 fails and
     * onShareEnd is called. This method does not add the room to sentRoomIds.
     */
    public void onRoomSendCompleted(long room_id) {
        if (view == null) {
            return;
        }

        RoomData room = targetRooms.get(sendPosition);
        long sending_id = room.getId();

        if (Log.isEnabled()) {
            AppUtils.logDebugLong("sendCompleted:", sending_id, "ShareLogic");
        }

        if (sentRoomIds.contains(sending_id)) {
            return;
        }

        // Completions for any other room are ignored, so a callback for a different room does not
        // skip a room.
        if (room_id == sending_id) {
            if (targetRooms.size() > sendPosition + 1) {
                sendPosition++;
                sendSharedItemToRoom();

            } else {
                view.onShareEnd();
            }
        }
    }

    /**
     * Text progress: confirms the current room, marks the post complete, then sends to the next
     * room or ends the share. sentRoomIds is checked first, so a second confirmation for the same
     * room is dropped.
     */
    public void onRoomSent(long room_id, long postId) {
        if (view == null) {
            return;
        }

        if (sentRoomIds.contains(room_id)) {
            return;
        }

        RoomData room = targetRooms.get(sendPosition);
        if (room.getId() == room_id) {
            sentRoomIds.add(room_id);
            WelvorixLogic.getInstance().completePost(postId, room_id);

            if (targetRooms.size() > sendPosition + 1) {
                sendPosition++;
                sendMessageAtPosition();

            } else {
                // After the last room, the post and the image are released so that they are not
                // carried into a later share.
                view.onShareEnd();
                pendingChat = null;
                imageData = null;
            }
        }
    }

    /**
     * Image counterpart of onRoomSent, with the same confirm-and-advance steps. The next room is
     * sent through sendSharedItemToRoom, and pendingChat and imageData are kept after the last
     * room.
     */
    public void onRoomAcked(long room_id, long postId) {
        if (view == null) {
            return;
        }

        if (sentRoomIds.contains(room_id)) {
            return;
        }

        RoomData room = targetRooms.get(sendPosition);
        if (room.getId() == room_id) {
            sentRoomIds.add(room_id);
            WelvorixLogic.getInstance().completePost(postId, room_id);

            if (targetRooms.size() > sendPosition + 1) {
                sendPosition++;
                sendSharedItemToRoom();

            } else {
                view.onShareEnd();
            }
        }
    }

    /**
     * Passed to view.showShareError: empty text, no image from the view, no room or friend chosen,
     * and a failed transfer.
     */
    public enum ERROR_TYPE {
        NO_TEXT,
        NO_IMAGE,
        NOT_SELECT_ROOM,
        CONNECTION_ERROR
    }
}
