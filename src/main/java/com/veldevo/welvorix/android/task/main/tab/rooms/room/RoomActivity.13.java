package com.veldevo.welvorix.android.task.main.tab.rooms.room;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.db.SqliteWrapper;
import app.media.capture.PeerSession;
import app.session.video.VideoLayoutUpdater;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.MicSelectTask;
import app.client.core.android.ui.task.main.tab.room.RoomLogicClick;
import app.room.handlers.RoomView;
import app.room.handlers.StampPagerAdapter;
import app.chatlog.viewholder.ChatListAdapter;
import app.client.core.android.ui.task.main.tab.room.chatlog.ChatLogMenu;
import app.storage.Log;
import app.callback.RoomListener;
import app.client.core.engine.stream.window.VideoRenderer;
import app.stream.window.VideoWindowHolder;
import app.stream.window.WindowListener;
import app.shared.support.text.AppUtils;
import support.permission.PermissionHelper;
import task.runner.model.PacketHeader;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.layout.TVFrameLayout;
import com.veldevo.welvorix.core.av.video.VideoWindow;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.RoomLogic.ROOM_MENU;
import com.google.android.material.appbar.AppBarLayout;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

public class RoomActivity extends KeyboardAwareActivity implements ChatLogMenu, RoomLogicClick, RoomView, WindowListener, SwipeRefreshLayout.OnRefreshListener {

    public final RoomLogic roomLogic = new RoomLogic(false);
    public VideoLayoutUpdater videoRenderer = null;
    public final Object lock = new Object();
    public PeerSession castSession = null;
    public Dialog currentDialog = null;
    public FrameLayout castContainer = null;
    public TVFrameLayout tvFrame = null;
    public ImageView backgroundImage = null;
    public Toolbar toolbar;
    public Button cameraButton;
    public ImageView imageView;
    public TextView titleText;
    public ValueAnimator heightAnimator = null;
    public AppBarLayout appBar = null;
    public RecyclerView chatList = null;
    public SwipeRefreshLayout refreshLayout = null;
    public ChatListAdapter chatAdapter = null;
    public StampPagerAdapter pagerAdapter;
    public Button secondButton;
    public View overlayView;
    public TextView elapsedTimeView;

    public boolean sendPending = false;
    public AnimationState animationState = AnimationState.HIDE;

    public int orientation;

    public FrameLayout bottomFrame = null;
    public FrameLayout contentLayout = null;

    public RoomListener contentFrame = null;

    public List<MenuItem> menuItems = new ArrayList<>();
    public boolean chatListening = false;
    public final Object heightLock = new Object();

    public enum DeleteTimerType {
        SEND(1, R.id.delete_type_send),
        READ(2, R.id.delete_type_read);

        public final int type;
        public final int layoutId;
        DeleteTimerType(int type, int layoutId) {
            this.type = type;
            this.layoutId = layoutId;
        }

        /**
         * A layout id that is not listed falls back to SEND.
         */
        public static DeleteTimerType valueOfLayoutId(int layoutId) {
            for (DeleteTimerType value : EnumSet.allOf(DeleteTimerType.class)) {
                if (value.layoutId == layoutId) {
                    return value;
                }
            }
            return SEND;
        }
    }

    public enum MenuEnum {
        /**
         * Entries with a null roomMenu are not backed by a ROOM_MENU value. A zero string or
         * drawable field means that entry sets none.
         */
        EXIT(0, null,0, 0, R.drawable.room_exit, 0),
        CALL_PHONE(R.id.action_call_phone, null, 0, 0, R.drawable.profile_phone, 0),
        SPEAKER(R.id.action_toggle_speaker, null, 0, 0, R.drawable.room_speaker_on, R.drawable.room_speaker_off),
        INFO(R.id.action_room_info, ROOM_MENU.INFO, 0, 0, 0, 0),
        SETTING(R.id.action_room_setting, ROOM_MENU.SETTING, 0, 0, 0, 0),
        FAVORITE(R.id.action_room_favorite, ROOM_MENU.FAVORITE,  R.string.room_menu_favorite_register, R.string.room_menu_favorite_unregister, R.drawable.favorite_pin, R.drawable.favorite_pin),
        POST_NOTIFY(R.id.action_room_post_notify, ROOM_MENU.POST_NOTIFY, R.string.room_menu_post_notify_enabled, R.string.room_menu_post_notify_disable, R.drawable.room_speaker_on, R.drawable.room_speaker_off),
        MASK(R.id.action_room_mask, ROOM_MENU.MASK, R.string.room_menu_mask_enable, R.string.room_menu_mask_disable, R.drawable.room_mask_on, R.drawable.room_mask_off),
        DELETE_TIMER(R.id.action_room_delete_timer, ROOM_MENU.DELETE_TIMER, R.string.room_menu_delete_timer_enable, R.string.room_menu_delete_timer_disable, R.drawable.room_delete_timer_on, R.drawable.room_delete_timer_off),
        DEMOTION(R.id.action_room_demotion, ROOM_MENU.DEMOTION, 0, 0, 0, 0),
        HOST_REQUEST(R.id.action_room_host_request, null, 0, 0, 0, 0),
        QUESTIONNAIRE(R.id.action_room_questionnaire, ROOM_MENU.QUESTIONNAIRE, 0, 0, 0, 0),
        REPORT(R.id.action_room_report, ROOM_MENU.REPORT, 0, 0, 0, 0),
        OTHER(R.id.action_other, null, 0, 0, 0, 0);

        public final int id;
        public final RoomLogic.ROOM_MENU roomMenu;
        public final int turnOnString;
        public final int turnOffString;
        public final int onDrawable;
        public final int offDrawable;

        MenuEnum(int id, RoomLogic.ROOM_MENU roomMenu, int turnOnString, int turnOffString, int onDrawable, int offDrawable) {
            this.id = id;
            this.roomMenu = roomMenu;
            this.turnOnString  = turnOnString;
            this.turnOffString  = turnOffString;
            this.onDrawable = onDrawable;
            this.offDrawable = offDrawable;
        }

        /**
         * EXIT has id 0, so an id of 0 resolves to EXIT. Any other id that is not listed resolves
         * to OTHER.
         */
        public static MenuEnum findById(int id) {
            for (MenuEnum value : EnumSet.allOf(MenuEnum.class)) {
                if (value.id == id) {
                    return value;
                }
            }
            return OTHER;
        }

        public int getOffDrawable() {
            return offDrawable;
        }

        public int getOnDrawable() {
            return onDrawable;
        }

        public int getTurnOffString() {
            return turnOffString;
        }

        public int getTurnOnString() {
            return turnOnString;
        }
    }

    public enum DeleteTimerEnum {
        /**
         * Times are in milliseconds. Examples: ONE_HOUR is 3,600,000 and ONE_WEEK is 604,800,000.
         */
        TEN_SECOND(0, 10L * 1000, R.string.room_delete_timer_10seconds_later),
        ONE_HOUR(1, 1L * 60 * 60 * 1000, R.string.room_delete_timer_1hour_later),
        ONE_DAY(2, 1L * 60 * 60 * 24 * 1000, R.string.room_delete_timer_1day_later),
        THREE_DAYS(3, 1L * 60 * 60 * 24 * 3 * 1000, R.string.room_delete_timer_3days_later),
        ONE_WEEK(4, 1L * 60 * 60 * 24 * 7 * 1000, R.string.room_delete_timer_1week_later);

        public final int index;
        public final long time;
        public final int strId;

        DeleteTimerEnum(int index, long time, int strId) {
            this.index = index;
            this.time = time;
            this.strId = strId;
        }

        /**
         * This overloads the generated valueOf(String) and looks the entry up by index. An unknown
         * index gives ONE_HOUR.
         */
        public static DeleteTimerEnum valueOf(int id) {
            for(DeleteTimerEnum value:EnumSet.allOf(DeleteTimerEnum.class)) {
                if (value.index == id) return value;
            }
            return ONE_HOUR;
        }
    }

    @Override
    public void updateCount(int count) {
        // overlayView is only tested as a sign that the views exist. titleText itself is not
        // checked.
        if (overlayView != null) {
            titleText.setText(String.valueOf(count));
        }
    }

    @Override
    public void updateElapsedTime(long minutes, long seconds) {
        if (overlayView != null) {
            // Each part is zero-padded to two digits. Example: 5 and 7 give "05:07". Values of 100
            // or more print in full.
            final String time = String.format("%02d:%02d", minutes, seconds);
            elapsedTimeView.setText(time);
        }
    }

    @Override
    public void onBanned(final String name, final long userId) {
        // This check runs on the calling thread, before anything is posted. While the content
        // layout is pressed, the ban notice is dropped, not deferred.
        if (contentLayout.isPressed()) return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Any dialog already showing is dismissed first, because currentDialog
                        // holds only one dialog at a time.
                        dismissCurrentDialog();
                        String message = AppUtils
                                .newBuilderWith(name == null || name.isEmpty() ? getString(R.string.room_ban_message_first_no_name ) : getString(R.string.room_ban_message_first, name ))
                                .append(getString(R.string.room_ban_message_second))
                                .toString();
                        currentDialog = CommonVariable.getInstance().showStringDialog(RoomActivity.this, R.string.room_ban_title, message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            if (videoRenderer != null) {
                                                VideoRenderer renderer = videoRenderer;
                                                // The window is looked up by the banned user's id.
                                                // When that user has no window, the dialog is only
                                                // dismissed.
                                                VideoWindow videoWindow = renderer.windows.get(userId);
                                                if (videoWindow != null) {
                                                    // Fullscreen is set before the animation starts. The
                                                    // window then shrinks from its current size to NONE
                                                    // over 200 ms with no delay.
                                                    videoWindow.fullscreen = true;
                                                    videoWindow.animateTo(videoWindow.size, VideoWindow.VideoSize.NONE, 200L, 0L, new VideoWindowHolder(videoWindow),true);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        dismissCurrentDialog();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dismissCurrentDialog();
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        dismissCurrentDialog();
                                    }
                                });
                        currentDialog.show();
                    }
                }
        );
    }

    /**
     * キャストビューアニメート
     * @param isForceOpen       強制的に開くか
     */
    public final void animateCastView(boolean isForceOpen, boolean useAnimation) {
        // The logged flag is the same condition that stops a non-forced call on the next line.
        if (Log.isEnabled()) Log.log("RoomActivity", "castViewAnimate: isForceOpen:" + isForceOpen + ", flag:" + (roomLogic.casting || !roomLogic.isHeroMode()));
        // A forced call ignores casting and hero mode and always posts the animation task.
        if (!isForceOpen && (roomLogic.casting || !roomLogic.isHeroMode())) return;
        final float d = getResources().getDisplayMetrics().density;

        Point screen = new Point();
        getWindowManager().getDefaultDisplay().getSize(screen);
        final int maxHeight;
        // In portrait, the full height is a 16:9 frame across the screen width. Example: 1080 px
        // wide gives (int)(1080 * 9 / 16) = 607.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            maxHeight = (int) (screen.x * 9d / 16d);
        } else {
            // In landscape, the full height is the screen height left below the toolbar and the
            // visible top offset.
            maxHeight = screen.y - toolbar.getHeight() - getVisibleTop(this);
        }
        // 20 dp is the collapsed height. At density 3.0 this is 60 px.
        final int normalHeight = (int) (20 * d);
        runOnUiThread(new CastViewAnimateTask(this, isForceOpen, normalHeight, maxHeight, useAnimation));
    }

    /**
     * キャスト中のレイアウト処理
     * @param maxHeight     マックス高さ
     * @param finalHeight   適用後の高さ
     * @param finalAlpha    適用後のアルファ値
     */
    public final void applyVideoLayout(int maxHeight, int finalHeight, float finalAlpha) {
        final ViewGroup.LayoutParams params = castContainer.getLayoutParams();
        params.height = finalHeight;
        castContainer.setLayoutParams(params);
        ViewGroup.MarginLayoutParams  margin =  (ViewGroup.MarginLayoutParams) appBar.getLayoutParams();
        final float d = getResources().getDisplayMetrics().density;
        // The chat list's top padding is set from the app bar's measured height. It is only
        // correct once the app bar has been laid out.
        chatList.setPadding(0, appBar.getMeasuredHeight() + margin.topMargin + getHeaderHeight(), 0, chatList.getPaddingBottom());
        // The pull-to-refresh spinner's start and end offsets follow the header height, set 20 dp
        // above it and 44 dp below it.
        refreshLayout.setProgressViewOffset(false, getHeaderHeight() - (int) (20 * d), getHeaderHeight() + (int) (44 * d));
        imageView.setAlpha(finalAlpha);
        margin =  (ViewGroup.MarginLayoutParams) backgroundImage.getLayoutParams();
        // The negative top margin shifts the background up by the collapsed amount, so its bottom
        // follows the container's bottom. At maxHeight the margin is 0.
        margin.topMargin = finalHeight - maxHeight;
        backgroundImage.setLayoutParams(margin);
        margin =  (ViewGroup.MarginLayoutParams) tvFrame.getLayoutParams();
        margin.topMargin = finalHeight - maxHeight;
        tvFrame.setLayoutParams(margin);
    }

    @Override
    public void setScale(final float scale) {
        // A resize is only applied outside casting and in hero mode. This is the same condition
        // that animateCastView uses to skip when not forced.
        if (!roomLogic.casting && roomLogic.isHeroMode()) {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The runnable can run after the activity has started finishing, so it
                            // stops here before touching views.
                            if (isFinishing()) return;
                            synchronized (RoomActivity.this.heightLock) {
                                try {
                                    // A manual resize is ignored while the height animation is
                                    // running. Otherwise both would write castContainer's height
                                    // in the same frame.
                                    if (heightAnimator == null || !heightAnimator.isRunning()) {
                                        final float d = getResources().getDisplayMetrics().density;
                                        Point screen = new Point();
                                        getWindowManager().getDefaultDisplay().getSize(screen);
                                        final ViewGroup.LayoutParams params = castContainer.getLayoutParams();
                                        // scale is a pixel delta added to the current height, not
                                        // a ratio. The fraction is dropped by the int cast.
                                        final int         targetHeight = params.height + (int) scale;
                                        final int         minHeight = (int) (20 * d);
                                        final int         maxHeight;
                                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                            maxHeight = (int) (screen.x * 9d / 16d);
                                        } else {
                                            maxHeight = screen.y - toolbar.getHeight() - getVisibleTop(RoomActivity.this);
                                        }
                                        int               finalHeight = targetHeight;
                                        // The height is clamped to between the collapsed strip (20
                                        // dp) and the same maximum that animateCastView uses.
                                        if (finalHeight < minHeight) finalHeight = minHeight;
                                        if (finalHeight > maxHeight) finalHeight = maxHeight;
                                        // Nothing is relaid out when clamping leaves the height
                                        // unchanged, for example when the view is already fully
                                        // open and the drag goes further down.
                                        if (params.height == finalHeight) return;
                                        // The alpha rises linearly from 0 at minHeight to 1 at
                                        // maxHeight. Example: maxHeight 607, minHeight 60, height
                                        // 333 gives 1 - 274/547, about 0.5.
                                        applyVideoLayout(maxHeight, finalHeight, 1.0f - (float)(maxHeight - finalHeight) / (maxHeight - minHeight));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void deleteChatLog(final ChatLogData chatLogData) {
        if (Log.isEnabled()) Log.warn("RoomActivity", "deleteChatLog by chatLogData");
        try {
            chatAdapter.remove(chatLogData);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void updateCompletions(final HashSet<Integer> indices, final CompletionData.STATE state) {
        if (Log.isEnabled()) Log.warn("RoomActivity", "updateComplementingLogs: " + state);
        try {
            chatAdapter.updateCompletionState(indices, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateImageCompletion(final int postId, final ImageCompletionData.STATE state) {
        if (Log.isEnabled()) Log.warn("RoomActivity", "updateImageCompletionState: postId:" + postId + " " +state );
        try {
            chatAdapter.updateImageCompletionState(postId, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public static void postCastStateOnUi(RoomActivity activity, boolean isCasting) {
        activity.runOnUiThread(new MicSelectTask(activity, isCasting));
    }

    @Override
    public boolean hasReadMarks(ChatLogData data, long[] lastPostAt) {
        // Nothing is marked as read until chat listening is on.
        if (!chatListening) return false;
        if (data.getPostType() == 12) return false;
        // For post type 34 no read mark is given, but its post time is returned through the first
        // element of lastPostAt. This only happens when the caller passes a non-empty array.
        if (data.getPostType() == 34) {
            if (lastPostAt != null && lastPostAt.length > 0) {
                lastPostAt[0] = data.getPostAt();
            }
            return false;
        }
        // && binds tighter than ||. So empty content only excludes a post when it is neither
        // masked nor of type 33. Null content is always excluded, and it is tested before isEmpty,
        // so isEmpty never sees null.
        if (data.isDeleted() || data.checkDelete() || data.getPostContent() == null || !data.isMask() && data.getPostType() != 33 && data.getPostContent().isEmpty())
            return false;
        if (roomLogic.isDisplayablePostType(data.getPostType())) return false;
        // What remains gets a read mark only when its poster is not an allowed user. contentFrame
        // must be set by then.
        return !contentFrame.isAllowedUser(data.getPostBy());
    }

    @Override
    public void onPermissionResult(final PermissionManager.PERMISSION permission) {
        // No request is shown while another dialog is up. The result is dropped, not queued.
        if (currentDialog != null && currentDialog.isShowing()) return;
        if (isFinishing()) return;
        final int messageId;
        // Picks the request message by the permission's position in its enum.
        switch (permission.ordinal()) {
        // These cases depend on the declaration order of PERMISSION, so reordering that enum
        // changes which message is shown. Ordinals not listed here show nothing.
        case 3:
        case 5:
            messageId = R.string.request_permission_camera;
            break;
        case 4:
        case 6:
        case 7:
            messageId = R.string.request_permission_microphone;
            break;
        default:
            return;
        }
        currentDialog = CommonVariable.getInstance().showConfirmDialog(this, R.string.request_permission_title, messageId, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reference is cleared before the request, so a later result is not blocked by
                // this dialog.
                currentDialog = null;
                PermissionHelper.requestPermission(RoomActivity.this, permission);
            }
        });
        currentDialog.show();
    }

    public static void restoreOrientation (RoomActivity roomActivity) {
        // The tutorial check flag is reset, the screen orientation is released to the system, and
        // bottomFrame is dropped.
        SqliteWrapper.getInstance().setSystemSettingFlag(roomActivity.getApplicationContext(), "TutorialRoomCheck", false);
        roomActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        roomActivity.bottomFrame = null;
    }

    // Hands the packet to the cast session, if one is open.
    public final void forwardPacket(byte command, int length, byte[] payload, PacketHeader header) {
        // The null check and the call share the lock. castSession therefore cannot become null
        // between them for code that changes it under the same lock.
        synchronized (lock) {
            if (castSession == null) return;
            castSession.forwardPacket(command, length, payload, header);
        }
    }

    public final MenuItem findMenuItem(final MenuEnum item) {
        for (MenuItem menuItem : menuItems) {
            // A menu item is matched by resource id. If none of the stored items has that id, null
            // is returned.
            if (menuItem.getItemId() == item.id) {
                return menuItem;
            }
        }
        return null;
    }

    public enum AnimationState {
        SHOW,
        HIDE
    }

    public enum CaroteneBarState {
        HIDE,
        EXTEND_MENU_SHOW
    }

    public enum CastEnum {
        CAST(0, R.drawable.room_video_on),
        SEND(2, R.drawable.room_send),
        OTHER(99, R.drawable.room_img);
        public final int index;
        public final int drawable;

        CastEnum(int index,int drawable) {
            this.index = index;
            this.drawable = drawable;
        }

        public int getDrawable() {
            return drawable;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Index 1 is not used, so it resolves to OTHER like any other unknown index.
         */
        public static CastEnum valueOf(int index) {
            for(CastEnum value: EnumSet.allOf(CastEnum.class)) {
                if (value.index == index) {
                    return value;
                }
            }
            return OTHER;
        }

    }
}
