package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.LongSparseArray;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.chatlog.viewholder.ChatListAdapter;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.core.event.RoomSessionListener;
import app.welvorix.callback.RoomTickTask;
import app.media.capture.CameraAudioCapture;
import app.media.capture.PeerManager;
import app.room.handlers.DrawOnceListener;
import app.room.handlers.EmojiPagerAdapter;
import app.room.handlers.EmojiSelectionListener;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.RoomActivityClickListener;
import app.room.handlers.RoomOrientationListener;
import app.room.handlers.RoomPageListener;
import app.room.handlers.RoomRefreshRunnable;
import app.room.handlers.RoomView;
import app.room.handlers.StampPagerAdapter;
import app.session.video.VideoLayoutUpdater;
import app.storage.Log;
import app.util.AppUtils;
import b.x.t;
import call.control.CallManager;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.android.permission.PermissionManager$PERMISSION;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import crypto.text.TextUtils2;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class RoomActivity extends KeyboardAwareActivity implements ChatLogMenuListener, RoomView, EmojiSelectionListener, RoomSessionListener, SwipeRefreshLayout.h {

    public final RoomLogic roomLogic                 = new RoomLogic(false);
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public StampPagerAdapter pagerAdapter;
    public Toolbar toolbar;
    public int orientation;

    public int screenHeight = 0;

    public AndroidVpxVideoView videoView = null;
    public VideoLayoutUpdater videoRenderer = null;
    public View overlayView;
    public Handler handler;
    public ImageView iconView;
    public Button leftButton;
    public Button centerButton;
    public Button rightButton;
    public ImageView badgeView;
    public final LongSparseArray<RelativeLayout> guestViews = new LongSparseArray<>();
    public OrientationEventListener orientationListener;
    public PeerManager castListener = null;

    public Dialog dialog24 = null;
    public Dialog currentDialog = null;

    public FrameLayout castContainer = null;
    public RecyclerView chatList    = null;
    public LinearLayoutManager chatLayoutManager = null;
    public SwipeRefreshLayout refreshLayout = null;
    public ChatListAdapter chatAdapter = null;
    public boolean chatScrolled   = false;
    public View postBar = null;
    public EditText inputText = null;
    public ImageView avatarImage = null;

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

        CastEnum(int index, int drawable){
            this.index = index;
            this.drawable = drawable;
        }
        public int getDrawable(){
            return this.drawable;
        }
        public int getIndex() {
            return index;
        }

        /**
         * Unknown indexes map to OTHER instead of throwing, unlike the built-in valueOf(String).
         */
        public static CastEnum valueOf(int index) {
            for (CastEnum state : values()) {
                if (state.index == index) {
                    return state;
                }
            }
            return OTHER;
        }
    }

    public final Object animationLock = new Object();
    public Timer animationTimer = null;
    public ValueAnimator animator2 = null;

    public View chatPanel = null;

    public View firstPulseView = null;

    public View emptyView = null;

    public View bottomBarView = null;
    public View stampMenuView = null;
    public View bottomBarView2 = null;

    public AppBarLayout appBar = null;

    @Override
    public void hideAll() {
        if (Log.isEnabled()) Log.log(RoomActivity.class.getSimpleName(), "onToggleStampMenuVisibility");
        // The stamp and emoji panels are created lazily from view stubs on first use; the run
        // block below dereferences both, so both must exist before it is posted.
        if (stampMenuView == null){
            this.initStampTabs();
        }

        if (bottomBarView2 == null){
            if(Log.isEnabled()) Log.warn(RoomActivity.class.getSimpleName(), "initEmojiTabs");
            // A ViewStub can be inflated only once; the null check on bottomBarView2 keeps this
            // block to a single run.
            bottomBarView2 = ((ViewStub) this.findViewById(R.id.emoji_menu_stub)).inflate();
            ViewPager emojiViewPager = (ViewPager) this.findViewById(R.id.emojiViewPager);
            // The emoji pager takes a third of the screen height; if screenHeight is still 0 here,
            // the pager gets zero height.
            emojiViewPager.getLayoutParams().height = this.screenHeight / 3;

            EmojiPagerAdapter emojiAdapter = new EmojiPagerAdapter(this.getSupportFragmentManager(), this);

            ArrayList<String> categories = TextUtils2.cachedList;
            ArrayList wordGroups = TextUtils2.wordGroups;

            TabLayout emojiTabs = (TabLayout) findViewById(R.id.emoji_tabs);
            emojiAdapter.emojiData = wordGroups;
            emojiViewPager.setAdapter(emojiAdapter);
            emojiAdapter.refresh();
            emojiTabs.setupWithViewPager(emojiViewPager);

            emojiTabs.setTabGravity(TabLayout.GRAVITY_FILL);

            for (int i = 0; i < emojiTabs.getTabCount(); ++i) {
                TabLayout.Tab tab = emojiTabs.getTabAt(i);
                // Tab titles are matched to categories by position, so categories needs at least
                // as many entries as the adapter has pages, or get(i) throws.
                if(tab != null) tab.a(categories.get(i));
            }

            emojiViewPager.a(new RoomPageListener(RoomActivity.this));

            ImageButton stampButton = (ImageButton) findViewById(R.id.to_stamp);
            stampButton.setOnClickListener(new RoomActivityClickListener(this));
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animateCaroteneBar(RoomActivity.this, (CaroteneBarState) null);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                RoomActivity.this.closeMenu();

                RoomActivity.this.inputText.clearFocus();
                RoomActivity.this.stampMenuView.requestFocus();

                // Measured before either panel is changed: true means a menu is open and this call
                // closes the stamp menu; false means it opens it.
                boolean shown = (stampMenuView.getVisibility() == View.VISIBLE) || (bottomBarView2.getVisibility() == View.VISIBLE);
                // When opening, the UI thread pauses 50 ms first; this blocks the main thread and
                // runs only on the opening path.
                if(!shown) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                }

                // The emoji panel is hidden below in both branches, so this method never leaves
                // the emoji panel open.
                if (shown) {
                    stampMenuView.setVisibility(View.GONE);
                }else {
                    // The stamp adapter is re-sorted and reattached on every open so the tab order
                    // follows the most recent use; setupWithViewPager rebuilds the tabs, so icons
                    // must be applied after it.
                    pagerAdapter.sortByLastUsed(getApplicationContext());
                    viewPager.setAdapter(pagerAdapter);
                    tabLayout.setupWithViewPager(viewPager);
                    pagerAdapter.applyTabIcons(getApplicationContext(), getLayoutInflater());
                    final int lastPosition = pagerAdapter.findLastFocusedPosition(getApplicationContext());
                    // The saved tab is selected from a draw listener, because the rebuilt tabs are
                    // not laid out yet when this line runs.
                    tabLayout.getViewTreeObserver().addOnDrawListener(new DrawOnceListener(RoomActivity.this, lastPosition));

                    stampMenuView.setVisibility(View.VISIBLE);
                }

                bottomBarView2.setVisibility(View.GONE);

                // Once the stamp menu opens, scroll the chat to its last entry
                final Runnable runnable = !shown ? new Runnable() {
                    @Override
                    public void run() {
                        // With an empty chat, size() - 1 is -1, so the scroll target is out of
                        // range.
                        chatLayoutManager.h(RoomActivity.this.chatAdapter.size() - 1);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                } : null;

                // The scroll runs only after the list padding has been updated for the opened
                // menu; on close no follow-up runs.
                updateListPadding(runnable);
            }
        });
    }

    public final void startCore() {
        if (Log.isEnabled()) Log.debug(RoomActivity.class.getSimpleName(), "onStartCore");

        if (this.orientationListener == null){
            this.orientationListener = new RoomOrientationListener(this, this, SensorManager.SENSOR_DELAY_UI);
            this.orientationListener.enable();
        }

        RoomLogic logic = this.roomLogic;
        // The tick timer is created only when absent, so repeated starts do not stack timers; it
        // fires every 100 ms from the first moment, starting with tickCount at 10.
        if (logic.tickTimer == null) {
            Timer timer = logic.tickTimer = new Timer();
            logic.tickCount = 10;
            timer.scheduleAtFixedRate(new RoomTickTask(logic), 0L, 100L);
        }
        CameraAudioCapture.INSTANCE.resumeRecording();

        // Without camera permission the permission path is taken instead of the background step.
        if (!t.a((Context) this, PermissionManager$PERMISSION.CAMERA)) {
            onPermissionResult(PermissionManager$PERMISSION.CAMERA);
        } else {
            this.disposeInBackground();
        }
    }

    @Override
    public void onUserJoined(final long userId) {
        // Nothing is done until the video renderer exists.
        if (RoomActivity.this.videoRenderer == null) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    // The join callback only removes a guest view already registered under this
                    // id; unknown ids are ignored.
                    if (guestViews.indexOfKey(userId) < 0){
                        return;
                    }

                    final RelativeLayout layout = guestViews.get(userId);
                    RoomActivity.this.guestViews.remove(userId);
                    RoomActivity.this.castContainer.removeView(layout);
                }
            });
    }

    public final void stopCore() {
        if (Log.isEnabled()) Log.debug(RoomActivity.class.getSimpleName(), "onStopCore");

        this.releaseAudioStream();

        if (!CallManager.getInstance().hasCallLogic()){
            this.roomLogic.setPopCastState(false, false, false);
        }

        // Cancelling and nulling the timer lets a later startCore schedule a fresh one;
        // onTickTimerStopped runs only if a timer was actually running.
        RoomLogic logic = this.roomLogic;
        Timer timer = logic.tickTimer;
        if (timer != null) {
            timer.cancel();
            logic.tickTimer = null;
            logic.onTickTimerStopped();
        }

        AndroidVpxVideoView video = RoomActivity.this.videoView;
        CameraAudioCapture cap = CameraAudioCapture.INSTANCE;
        cap.processAllFrames();

        PeerManager manager = castListener;
        if (manager != null){
            manager.stopAll();
        }

        this.closeCastSession();
        (new Thread(new RoomRefreshRunnable(RoomActivity.this))).start();
    }

    /**
     * Each call replaces animationTimer without cancelling the previous one, so a pair with
     * stopPulseAnimation is expected.
     */
    public final void startPulseAnimation() {
        synchronized (this.animationLock) {
            this.animationTimer = new Timer();
            // After a 300 ms delay, the animation starts on the UI thread with emptyView as the
            // first scaled target.
            this.animationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RoomActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RoomActivity.this.animator2 = ValueAnimator.ofFloat(0.0F, 1.0F);
                            RoomActivity.this.animator2.setDuration(1000L);
                            RoomActivity.this.animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(final ValueAnimator animation) {
                                    RoomActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (RoomActivity.this.chatPanel == null) {
                                                return;
                                            } else {
                                                RoomActivity.this.chatPanel.setScaleX((Float) animation.getAnimatedValue());
                                                RoomActivity.this.chatPanel.setScaleY((Float) animation.getAnimatedValue());
                                                // Fades out only views tagged "alpha_on"; a
                                                // chatPanel without a tag throws here.
                                                if (RoomActivity.this.chatPanel.getTag().toString().equals("alpha_on")) {
                                                    RoomActivity.this.chatPanel.setAlpha((1.0F - (Float) animation.getAnimatedValue()));
                                                }
                                            }

                                        }
                                    });
                                }
                            });
                            RoomActivity.this.animator2.addListener(new Animator.AnimatorListener() {
                                public int repeats = 0;

                                @Override
                                public void onAnimationCancel(Animator arg0) {
                                    if (Log.isEnabled()) Log.warn("RoomActivity", "onAnimationCancel");
                                }

                                @Override
                                public void onAnimationEnd(Animator arg0) {
                                    if (Log.isEnabled()) Log.warn("RoomActivity", "onAnimationEnd");
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                    // On the first repeat, after about one second, the target
                                    // switches to firstPulseView; later repeats keep it.
                                    ++this.repeats;
                                    if (this.repeats == 1) {
                                        RoomActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                RoomActivity.this.chatPanel = RoomActivity.this.firstPulseView;
                                                RoomActivity.this.firstPulseView.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }

                                }

                                @Override
                                public void onAnimationStart(Animator arg0) {
                                    if (Log.isEnabled()) Log.warn("RoomActivity", "onAnimationStart");

                                }
                            });
                            RoomActivity.this.animator2.setRepeatMode(ValueAnimator.RESTART);
                            // The animator repeats forever, so only stopPulseAnimation ends it.
                            RoomActivity.this.animator2.setRepeatCount(ValueAnimator.INFINITE);
                            RoomActivity.this.animator2.start();
                            RoomActivity.this.chatPanel = RoomActivity.this.emptyView;
                            RoomActivity.this.emptyView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }, 300L);
        }
    }

    @Override
    public void setTitle(String title){
        this.inputText.setText(title);
        this.showStampShop();
    }

    public final void stopPulseAnimation() {
        synchronized (this.animationLock) {
            // Throws if startPulseAnimation never ran, since animationTimer is then null.
            this.animationTimer.cancel();
            if (this.animator2 != null && this.animator2.isRunning()) {
                this.animator2.cancel();
            }

            this.animator2 = null;
            // Clearing chatPanel makes any pending update callbacks return early instead of
            // touching a hidden view.
            this.chatPanel = null;
            this.firstPulseView.setVisibility(View.INVISIBLE);
            this.emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showStampShop(){
        if(Log.isEnabled()) Log.log(RoomActivity.class.getSimpleName(), "setPumpkinButtonDrawable");

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText editText = (EditText) findViewById(R.id.sendPacketContent);

                // When posting is allowed, the button shows SEND if text is present and CAST if
                // the field is empty; when posting is not allowed it always shows SEND.
                CastEnum index = RoomActivity.this.roomLogic.canPostMessage()
                                ? editText.getText().toString().length() > 0 ? CastEnum.SEND : CastEnum.CAST
                                : CastEnum.SEND;
                RoomActivity.this.avatarImage.setImageResource(index.getDrawable());
            }
        });
    }

    public final void updateCastViewHeight() {
        if (Log.isEnabled()) Log.log(RoomActivity.class.getSimpleName(), "setCastViewHeight");

        if (this.castContainer == null) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final float density = getResources().getDisplayMetrics().density;

                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                final ViewGroup.LayoutParams params = castContainer.getLayoutParams();
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // In portrait the cast area is 16:9 of the width; e.g. 1080 px wide gives 607
                    // px.
                    params.height = (int) ((float) size.x * 9.0F / 16.0F); // 16:9 ratio
                }else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // In landscape the cast area fills the display height minus the toolbar and
                    // the visible top offset; other orientation values leave the height unchanged.
                    params.height = size.y;
                    params.height -= toolbar.getHeight();
                    params.height -= getVisibleTop((Activity) RoomActivity.this);
                }

                ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) appBar.getLayoutParams();

                castContainer.setLayoutParams(params);

                // The chat list's top padding clears the app bar, its margin and the header, so
                // the first entries are not covered.
                chatList.setPadding(0, params2.topMargin + appBar.getMeasuredHeight() + getHeaderHeight(),
                        0, chatList.getPaddingBottom());

                // The refresh spinner moves from 20 dp above the header edge to 44 dp below it.
                refreshLayout.setProgressViewOffset(false,
                        getHeaderHeight() - (int) (20.0F * density),
                        getHeaderHeight() + (int) (44.0F * density));
            }
        });
    }

    @Override
    public void hideStampShop() {
        // Any earlier dialog is closed first so only one confirmation is on screen; a finishing
        // activity gets none.
        this.dismissCurrentDialog();
        if (this.isFinishing()) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CommonVariable var = CommonVariable.getInstance();
                currentDialog = var.showConfirmDialogWithCancel(RoomActivity.this, R.string.room_stop_guest_casting_title, R.string.room_stop_guest_casting_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissCurrentDialog();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dismissCurrentDialog();
                    }
                });

                currentDialog.show();
            }
        });
    }

    public final void updateHintText() {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(this.getString(R.string.room_post_hint));

        final long roomId = this.roomLogic.getRoomId();
        boolean isMaskOn = this.isMaskOn(roomId);
        // A delete timer value of 0 means the timer is off.
        boolean isDeleteTimerOn = (this.getDeleteTimer(roomId) != 0);
        spannable.append(" ");

        if (isMaskOn) {
            // Each icon gets its own trailing space, and the ImageSpan replaces that single
            // character with a line-high icon.
            spannable.append(" ");
            Drawable d = getResources().getDrawable(R.drawable.room_mask_on, getTheme());
            d.setColorFilter(b.i.f.a_2.a( this.getApplicationContext(), R.color.hint_color), PorterDuff.Mode.SRC_ATOP);
            d.setBounds(0, 0, inputText.getLineHeight(), inputText.getLineHeight());
            spannable.setSpan(new ImageSpan(d), spannable.length() - 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (isDeleteTimerOn) {
            spannable.append(" ");
            Drawable d = getResources().getDrawable(R.drawable.room_delete_timer_on, getTheme());
            d.setColorFilter(b.i.f.a_2.a( this.getApplicationContext(), R.color.hint_color), PorterDuff.Mode.SRC_ATOP);
            d.setBounds(0, 0, inputText.getLineHeight(), inputText.getLineHeight());
            spannable.setSpan(new ImageSpan(d), spannable.length() - 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        this.inputText.setHint(spannable);
    }

    public final void setPostBarVisibility() {
        if (Log.isEnabled()) Log.log(RoomActivity.class.getSimpleName(), "setPostBarVisibility");
        if (this.postBar == null || this.chatList == null || this.bottomBarView == null)
            return;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final float density = getResources().getDisplayMetrics().density;

                if (Log.isEnabled()) AppUtils.logBuilderInt(
                        AppUtils.newBuilderWith("setPostBarVisibility: orientation:"),
                        RoomActivity.this.orientation, "RoomActivity");

                int children = 0;
                // In landscape the post bar is hidden and the list's bottom padding drops to 0.
                if (RoomActivity.this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    RoomActivity.this.postBar.setVisibility(View.GONE);
                } else {
                    RoomActivity.this.postBar.setVisibility(View.VISIBLE);
                    // Before the first layout the post bar reports height 0, so 48 dp is assumed;
                    // e.g. density 3 gives 144 px.
                    final int postHeight = (postBar.getHeight() == 0) ? (int) (48 * density) : postBar.getHeight();
                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomBarView.getLayoutParams();
                    children += (postHeight + params.bottomMargin);
                    children += getOverlayHeight(RoomActivity.this);
                }

                chatList.setPadding(0, chatList.getPaddingTop(), 0, children);
            }
        });
    }
}
