package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b.x.t;
import app.room.handlers.StampPagerAdapter;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.room.handlers.FileSendFailureCallback;
import app.room.handlers.PumpkinRippleMarginUpdater;
import app.room.handlers.HeadlineShowRunnable;
import app.room.handlers.HeadlineHider;
import app.room.handlers.RoomView;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.EmojiSelectionListener;
import app.stream.window.WindowListener;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.RoomUserCallback;
import app.welvorix.callback.RoomUserErrorCallback;
import app.welvorix.callback.RoomIconCallback;
import app.welvorix.callback.RoomIconCallback2;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.ImageUploadCallback;
import app.net.RequestFactory;
import app.net.UploadRequest;
import app.db.SqliteWrapper;
import app.media.capture.PeerManager;
import app.session.SessionManager;
import app.session.video.VideoLayoutUpdater;
import app.ui.common.ShapeMaskRenderer;
import app.chatlog.viewholder.ChatListAdapter;
import app.friend.invite.dialog.FriendActionListener;
import app.chat.callback.ChatItemListener;
import app.storage.Log;
import app.welvorix.TaskTypes;
import task.runner.model.PacketHeader;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.android.permission.PermissionManager$PERMISSION;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.nickname.NickNameSettingActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.AddFriendLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class RoomActivity extends KeyboardAwareActivity implements ChatLogMenuListener, RoomView, EmojiSelectionListener, WindowListener, SwipeRefreshLayout.h {
    public int orientation;
    public Handler handler;
    public TextView labelTextView;
    public Button toolButton;
    public Toolbar toolbar;
    public Button optionButton;
    public Button actionButton;
    public StampPagerAdapter stampPagerAdapter;
    public Button extraButton;
    public ImageView iconImageView;
    public final RoomLogic roomLogic = new RoomLogic(false);
    public PeerManager peerManager = null;
    public AndroidVpxVideoView videoView = null;
    public VideoLayoutUpdater videoRenderer = null;
    public SessionManager sessionManager = null;
    public Dialog secondaryDialog = null;
    public Dialog currentDialog = null;
    public RecyclerView chatList = null;
    public LinearLayoutManager chatLayoutManager = null;
    public ChatListAdapter chatAdapter = null;
    public int lastPostId = -1;
    public long lastPostAt = -1L;
    public boolean isReady = false;
    public AnimationState animationState = AnimationState.HIDE;
    public View postBar = null;
    public View bottomBarView = null;
    public View stampMenuView = null;
    public View overlayView = null;
    public AudioManager audioManager = null;
    public boolean isCasting = false;
    public SoundPool soundPool = null;
    public int notifySoundId = 0;
    public UserData pendingPermissionUser = null;

    public final byte[] readFileBytes(File file, ImageView view) {
        long len = file.length();
        // The file length is cast to int, so the array is sized for files below 2 GB only. An
        // empty file gives a zero-length array.
        byte[] bytes = new byte[(int) len];

        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                // readFully fills the whole array or throws, so a file that shrinks after length()
                // was read ends in the catch below.
                raf.readFully(bytes);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            // A read failure is only printed. The image is still loaded into the view and the
            // array is returned with whatever was read, possibly all zeros.
            e.printStackTrace();
        }

        c.c.a.c_2.b(getApplicationContext())
                .a(file)
                .a(new c.c.a.q.g.d_2(view));

        return bytes;
    }

    public static void runHeadlineOut(final RoomActivity activity) {
        if (Log.isEnabled()) Log.warn("RoomActivity", "headlineOut outAnimation");
        activity.runOnUiThread(new HeadlineHider(activity));
    }

    public final byte[] prepareSendImage(Uri uri, int fileSize, int degrees, final ImageView iv) {
        if (Log.isEnabled()) {
            Log.log("RoomActivity", "setSendImage size: " + fileSize + " bytes.");
        }
        Bitmap bitmap = CommonVariable.loadSampleBitmap(RoomActivity.this, uri);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The rotation is applied with filtering. When degrees is 0 the result has the same size
        // as the sampled bitmap.
        Bitmap portrateImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // JPEG at quality 85. The bytes returned are this re-encoded image, not the original file.
        portrateImage.compress(Bitmap.CompressFormat.JPEG, 85, baos);

        final byte[] byteArray = baos.toByteArray();

        if (Log.isEnabled()) {
            Log.log("RoomActivity", new StringBuilder("setSendImage ")
                .append(bitmap.getWidth()).append(" * ").append(bitmap.getHeight())
                .append(", byteArray: ").append(byteArray.length).append(" bytes")
                .toString());
        }
        // The drawable is cleared first so the view drops its previous image before taking the
        // rotated bitmap.
        iv.setImageDrawable(null);
        iv.setImageBitmap(portrateImage);
        return byteArray;
    }

    public void showSendImageDialog(final Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        // The source bitmap is recycled once it is encoded. From here on only the decoded copy,
        // newBitmap, may be drawn or used.
        bitmap.recycle();
        final byte[] byteArray = baos.toByteArray();

        final Bitmap newBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        View view = this.getLayoutInflater().inflate(R.layout.send_image_dialog, null);
        ImageView iv = (ImageView) view.findViewById(R.id.postImage);
        iv.setImageDrawable(null);
        iv.setImageBitmap(newBitmap);

        // Any open dialog is dismissed before this one is built, so at most one dialog sits in
        // currentDialog.
        dismissCurrentDialog();

        // When the activity is finishing, no dialog is shown. newBitmap is then left unrecycled
        // and nothing is uploaded.
        if (isFinishing()) {
            return;
        }

        b.b.k.h.a_2 builder = new b.b.k.h.a_2(this);
        builder.a(R.string.room_send_curtain_check);
        AlertController.b_2 params = builder.a;
        params.t = view;
        params.s = 0;
        params.u = false;
        builder.b(getString(R.string.decision_ok), new DialogInterface.OnClickListener() {
            // This flag lets a repeated OK tap run the icon and curtain uploads only once. Every
            // tap still reaches the dismiss below.
            public boolean handled = false;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!handled) {
                    handled = true;
                    CommonVariable.getInstance().showProgressDialog(RoomActivity.this);

                    // Crop a centered square, scale it to 128px and mask it into a circle for the room icon
                    Bitmap bitmapIcon;
                    if (newBitmap == null) {
                        bitmapIcon = null;
                    } else {
                        int width = newBitmap.getWidth();
                        int height = newBitmap.getHeight();
                        float size = 128;
                        // Take the larger ratio so the shorter side becomes 128. For 640x480,
                        // scale = max(0.2, 0.2667) = 0.2667, so the 480x480 square cropped at (80,
                        // 0) comes out as 128x128.
                        float scale = Math.max(size / width, size / height);
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        int min = Math.min(width, height);
                        // The square is taken from the centre of the longer side. The offset is
                        // (width - min) / 2 horizontally and (height - min) / 2 vertically.
                        Bitmap square = Bitmap.createBitmap(newBitmap, (width - min) / 2, (height - min) / 2, min, min,
                                matrix, true);
                        ShapeMaskRenderer renderer = new ShapeMaskRenderer(128, 128);
                        renderer.paint.setAntiAlias(true);
                        float center = 64;
                        // The circle is drawn before the bitmap, so the square is clipped to a
                        // 64px-radius disc in the 128x128 canvas.
                        renderer.drawCircle(center, center, 64);
                        renderer.drawBitmap(square, 0.0F, 0.0F);
                        square.recycle();
                        bitmapIcon = renderer.getBitmap();
                    }
                    newBitmap.recycle();
                    if (bitmapIcon != null) {
                        byte[] icon = t.a(bitmapIcon);
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (Log.isEnabled()) {
                            Log.warn("RoomLogic", "setRoomIcon");
                        }
                        if (icon != null) {
                            long roomId = logic.getRoomId();
                            // The room icon is uploaded only when the room has a non-negative id.
                            if (roomId >= 0L) {
                                ImageManager.getInstance().uploadRoomIcon(roomId, icon, new RoomIconCallback2(logic, icon));
                            }
                        }
                    }
                    RoomLogic logic = RoomActivity.this.roomLogic;
                    if (Log.isEnabled()) {
                        Log.warn("RoomLogic", "sendCurtainImageData");
                    }
                    if (byteArray != null) {
                        long roomId = logic.getRoomId();
                        if (roomId >= 0L) {
                            long userId = MainUserData.getInstance().userId;
                            // The curtain upload needs both a room id and a user id that are
                            // non-negative. Otherwise the full-size JPEG is silently dropped.
                            if (userId >= 0L) {
                                ImageManager manager = ImageManager.getInstance();
                                RoomIconCallback callback = new RoomIconCallback(logic, byteArray);
                                // %012d pads the room id to twelve digits, so room 42 gives
                                // "room_curtain_000000000042_" followed by the current
                                // milliseconds. That string goes through toFileName, then ".jpg"
                                // is added.
                                String fileName = ImageManager
                                        .toFileName(String.format("room_curtain_%012d_%d", Long.valueOf(roomId),
                                        Long.valueOf(System.currentTimeMillis()))) + ".jpg";
                                UploadRequest request = (UploadRequest) RequestFactory
                                        .create(new ImageUploadCallback(manager, callback, roomId, userId));
                                request.params.put("murphy", "true");
                                // The full dialog JPEG is sent here, not the 128px icon, under the
                                // file name built above.
                                request.files.put(fileName, byteArray);
                                request.execute(ImageManager.getServerUrl());
                            }
                        }
                    }
                }

                dismissCurrentDialog();
            }
        });
        builder.a(getString(R.string.decision_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissCurrentDialog();
            }

        });
        builder.a.m = false;
        currentDialog = builder.a();
        currentDialog.show();
    }

    public static void sendRoomMessage(RoomActivity activity, String message, String messageType, String messageTypeClass, byte[] bytes) {
        long roomId = activity.roomLogic.getRoomId();
        long postId = activity.getRoomPostId(roomId);
        int postCount = activity.getRoomPostCount(roomId);

        WelvorixLogic.getInstance().postRoomMessage(roomId, message, messageType, messageTypeClass, activity.roomLogic.getNetworkRoomId(),
                new FileSendFailureCallback(activity),
                -1L,
                postId,
                postCount,
                bytes
        );
    }

    /**
     * The padding is recomputed on the UI thread, and nothing happens until postBar, chatList and
     * bottomBarView all exist. r runs after the padding change.
     */
    public final void updateListPadding(final Runnable r) {
        if (this.postBar == null || this.chatList == null || this.bottomBarView == null) {
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float f = getResources().getDisplayMetrics().density;
                int n = 0;
                if (RoomActivity.this.orientation == 1) {
                    // Bottom padding applies only when orientation is 1. If postBar has not been
                    // laid out yet (height 0), 48dp is used instead. At density 2 that is 96px,
                    // plus the bottom bar margin and the overlay height.
                    n = 0 + (int) ((RoomActivity.this.postBar.getHeight() == 0 ? (f * 48.0f) : RoomActivity.this.postBar.getHeight()) + ((ViewGroup.MarginLayoutParams) RoomActivity.this.bottomBarView.getLayoutParams()).bottomMargin);
                    n += RoomActivity.getOverlayHeight(RoomActivity.this);
                }
                // The top padding is kept as it is. In any other orientation the bottom padding
                // becomes 0.
                RoomActivity.this.chatList.setPadding(0, (int) RoomActivity.this.chatList.getPaddingTop(), 0, n);
                RoomActivity.this.runOnUiThread(new PumpkinRippleMarginUpdater(RoomActivity.this));
                if (r != null) {
                    r.run();
                }
            }
        });
    }

    public static int getVisibleTop(final Activity activity) {
        final Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // Only the top edge of the visible frame is returned.
        return rect.top;
    }

    @Override
    public void onChatReceived(long userId, byte flag, int packetSize, byte[] packetData, PacketHeader header) {
        // Packets are dropped until a video renderer exists, and also when canOpenDialog() is
        // true.
        if (this.videoRenderer == null) {
            return;
        }
        if (this.canOpenDialog()) {
            return;
        }

        // A packet from the local user is dropped unless its mode is TYPE_TSD.
        if (header.mode != TaskTypes.TYPE_TSD) {
            if (userId == MainUserData.getInstance().userId) {
                return;
            }
        }

        // Nothing is started or forwarded while stream 0 has zero volume.
        if (this.audioManager.getStreamVolume(0) <= 0) {
            return;
        }

        // The cast session is started before the packet is forwarded.
        this.startCastSession(userId);

        this.forwardPacket(flag, packetSize, packetData, header);
    }

    @Override
    public void sendStamp(final Stamp stamp) {
        // Sending a stamp is ignored when orientation is 2.
        if (this.orientation == 2) {
            return;
        }

        if (this.stampMenuView == null) {
            // The stamp tabs are built on first use, so stampMenuView is not null below.
            this.initStampTabs();
        }

        // The chosen stamp id is saved as "LastFocusedStampId" before the window refresh.
        SqliteWrapper.getInstance().setSystemSettingValue(this.getApplicationContext(), "LastFocusedStampId", stamp.getId());

        // 0 is View.VISIBLE, so the window is refreshed only while the stamp menu is not showing.
        if (this.stampMenuView.getVisibility() != 0) {
            this.roomLogic.refreshWindow();
        }
    }

    public enum CaroteneBarState {
        HIDE, EXTEND_MENU_SHOW;
    }

    public final void animateCaroteneBar(final CaroteneBarState type) {
        if (Log.isEnabled()) Log.warn("RoomActivity", "caroteneBarOut outAnimation");
        this.runOnUiThread(new CaroteneBarOutTask(this, type));

    }

    @Override
    public void updateCompletion(final int n, final ChatItemListener addFriendListener) {
        this.runOnUiThread(new ConfirmDialogTask(this, n, addFriendListener));
    }

    @Override
    public void updateUser(final UserData data, final int state) {
        if (this.isFinishing()) {
            return;
        }
        // A blocked user always gets state 2. Otherwise states up to 2 pass through and anything
        // above 2 becomes 1.
        int finalState = SqliteWrapper.getInstance().isBlocked(this.getApplicationContext(), data.getId()) ? 2 : ((state <= 2) ? state : 1);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RoomActivity.this.dismissCurrentDialog();
                CommonVariable.getInstance().showUserDialogWithOptions(RoomActivity.this, data, finalState, new FriendActionListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCanceled() {
                    }

                    @Override
                    public void onRefresh() {
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (logic.listener != null) {
                            logic.prepareUserAction();
                            logic.listener.refreshUsers();
                        }
                    }

                    @Override
                    public void setBlocked(final UserData userData, final boolean b) {
                        if (b) {
                            RoomActivity.this.roomLogic.checkGuideState();
                        }
                        // When the microphone permission is missing, the user is parked in
                        // pendingPermissionUser and the permission flow takes over. The state
                        // refresh below does not run in that case.
                        if (b && !t.a((Context) RoomActivity.this, PermissionManager$PERMISSION.MICROPHONE2)) {
                            RoomActivity.this.pendingPermissionUser = userData;
                            RoomActivity.this.onPermissionResult(PermissionManager$PERMISSION.MICROPHONE2);
                            return;
                        }
                        RoomActivity.refreshUserState(RoomActivity.this, userData, b);
                    }

                    @Override
                    public void onChat(final UserData userData) {
                    }

                    @Override
                    public void onReport(final UserData userData) {
                        if (userData == null) return;

                        Intent intent = new Intent(RoomActivity.this, NickNameSettingActivity.class);
                        intent.putExtra("target_user_id", userData.getId());
                        RoomActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onDetail(final UserData userData) {
                        if (Log.isEnabled())
                            Log.log("RoomActivity", new StringBuilder("onBecomeFriend:").append(userData.getName()).toString());
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (logic.listener != null && userData != null) {
                            AddFriendLogic.becomeFriend(userData, new RoomUserCallback(logic, userData));
                        }
                    }

                    @Override
                    public void onAccept(final UserData userData) {
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (logic.listener != null && userData != null) {
                            AddFriendLogic.acceptFriend(userData, new RoomUserErrorCallback(logic, userData));
                        }
                    }

                    @Override
                    public void onIgnore(final UserData userData) {
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (logic.listener != null) {
                            logic.prepareUserAction();
                            logic.listener.ignoreUser(userData);
                        }
                    }

                    @Override
                    public void onRemove(final UserData userData) {
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (logic.listener != null && logic.roomData != null) {
                            logic.prepareUserAction();
                            logic.listener.removeUser(userData);
                        }
                    }
                }, true, false, false);
            }
        });
    }

    @Override
    public void showRoomError(final RoomLogic.ERROR_TYPE error_TYPE) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new error dialog is shown only while no other dialog is held. Tapping the
                // confirm button clears currentDialog so later errors can show.
                if (RoomActivity.this.currentDialog != null) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                int title = R.string.connection_error_dialog_title;
                int msg = 0;
                // The mapping follows the enum ordinal, so reordering ERROR_TYPE changes which
                // text appears. Any other value shows a dialog with title 0 and message 0.
                switch (error_TYPE.ordinal()) {
                    case 0:
                        msg = R.string.add_friend_create_room_error;
                        break;
                    case 1:
                        title = R.string.add_friend_already_friend_error_title;
                        msg = R.string.add_friend_already_friend_error_message;
                        break;
                    case 2:
                        msg = R.string.connection_error_dialog_message;
                        break;
                    default:
                        title = 0;
                        break;
                }
                RoomActivity.this.currentDialog = CommonVariable.getInstance().showConfirmDialog(RoomActivity.this, title, msg, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        RoomActivity.this.currentDialog = null;
                    }
                });
                RoomActivity.this.currentDialog.show();
            }
        });
    }

    @Override
    public void appendChatLogWithFlags(final ChatLogData chatLog, final boolean isScroll, final boolean checked) {
        // A log without read marks is never appended.
        if (chatLog == null || !this.hasReadMarks(chatLog, (long[]) null)) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Deleted logs are checked on the UI thread, right before they are added.
                if (chatLog.checkDelete()) {
                    return;
                }
                if (chatLog.isDeleted()) {
                    return;
                }
                if (RoomActivity.this.chatAdapter == null) {
                    return;
                }

                boolean needScroll = false;

                int beforeCount = RoomActivity.this.chatAdapter.getCount();

                RoomActivity.this.chatAdapter.addChatLog(chatLog);

                if (chatLog.getPostId() > 0) {
                    // Only logs with a positive post id count. lastPostAt keeps the earliest post
                    // time seen, and lastPostId is the id of that post.
                    if (RoomActivity.this.lastPostAt < 0 || RoomActivity.this.lastPostAt > chatLog.getPostAt()) {
                        RoomActivity.this.lastPostId = chatLog.getPostId();
                        RoomActivity.this.lastPostAt = chatLog.getPostAt();
                    }
                }

                // Scrolling happens only when the adapter grew and the new log landed in the last
                // position. A duplicate, or an older log inserted higher up, neither scrolls nor
                // plays a sound.
                if (beforeCount < RoomActivity.this.chatAdapter.getCount()
                        && RoomActivity.this.chatAdapter.findPosition(chatLog) == RoomActivity.this.chatAdapter.getCount() - 1) {

                    needScroll = true;
                    if (chatLog.getPostBy() != MainUserData.getInstance().userId) {
                        // The notify sound plays only for logs posted by other users.
                        t.a(RoomActivity.this.soundPool, RoomActivity.this.notifySoundId);
                    }
                }

                if (needScroll && isScroll) {
                    // A log from another user while not casting shows a headline instead of
                    // scrolling. The user's own logs, and any log during casting, scroll to the
                    // bottom.
                    if (chatLog.getPostBy() != MainUserData.getInstance().userId && !RoomActivity.this.isCasting) {
                        String content = null;
                        String content2 = null;
                        int postType = chatLog.getPostType();
                        String content3 = chatLog.getPostUserName();
                        // Only post types 0 (text), 3 and 4 produce a headline. Any other type
                        // from another user neither shows a headline nor scrolls.
                        switch (postType) {
                            case 0:
                                content2 = chatLog.getPostContent();
                                content = content3 + ": " + content2;
                                break;
                            case 3:
                                content2 = RoomActivity.this.getString(R.string.room_notify_stamp);
                                content = content3 + ": " + content2;
                                break;
                            case 4:
                                content2 = RoomActivity.this.getString(R.string.room_notify_img);
                                content = content3 + ": " + content2;
                                break;
                        }


                        if (content == null) {
                            return;
                        }
                        RoomActivity activity = RoomActivity.this;
                        if (Log.isEnabled()) {
                            Log.warn("RoomActivity", "headlineIn inAnimation");
                        }
                        activity.runOnUiThread(new HeadlineShowRunnable(activity, content));
                    } else {
                        RoomActivity.this.chatLayoutManager.h(RoomActivity.this.chatAdapter.getCount() - 1);
                    }
                }
            }
        });
    }
}
