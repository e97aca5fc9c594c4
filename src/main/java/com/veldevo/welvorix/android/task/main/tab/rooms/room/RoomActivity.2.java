package com.veldevo.welvorix.android.task.main.tab.rooms.room;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import b.x.t;
import app.db.SqliteWrapper;
import app.media.capture.PeerSession;
import app.room.handlers.AttachButtonsUpdateTask;
import app.room.handlers.EmojiSelectionListener;
import app.room.handlers.KeyboardAwareActivity;
import app.base.client.android.task.main.tab.rooms.room.LayoutRefreshTask;
import app.room.handlers.RoomView;
import app.room.handlers.StampPagerAdapter;
import app.chatlog.viewholder.ChatListAdapter;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.callback.RoomListener;
import app.storage.Log;
import app.stream.window.WindowListener;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.android.data.AndroidStampData;
import com.veldevo.welvorix.android.ui.layout.TVFrameLayout;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingThemeLogic;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.util.ArrayList;

public class RoomActivity extends KeyboardAwareActivity implements ChatLogMenuListener, RoomView, EmojiSelectionListener, WindowListener, SwipeRefreshLayout.OnRefreshListener {
    public static boolean debugFlag = false;
    public final RoomLogic roomLogic = new RoomLogic(false);
    public MainTabLogic mainTabLogic = null;
    public RoomListener contentFrame = null;
    public int screenHeight = 0;
    public AndroidVpxVideoView videoView = null;

    public final Object lock = new Object();
    public PeerSession castSession = null;
    public FrameLayout castContainer = null;
    public TVFrameLayout tvFrame = null;
    public ImageView backgroundImage = null;
    public RecyclerView chatList = null;
    public LinearLayoutManager chatLayoutManager = null;
    public SwipeRefreshLayout refreshLayout = null;
    public ChatListAdapter chatAdapter = null;
    public int lastPostId = -1;
    public long lastPostAt = -1L;
    public boolean isInForeground = false;
    public boolean unusedFlag = false;
    public EditText inputText = null;
    public Button imageButton = null;
    public Toolbar toolbar;
    public View carotenBarView = null;
    public FrameLayout contentLayout = null;
    public ValueAnimator animator2 = null;
    public View chatPanel = null;
    public View firstPulseView = null;
    public View bottomBarView = null;
    public Button cameraButton;
    public Button secondButton;
    public ImageView imageView;
    public StampPagerAdapter pagerAdapter;
    public View overlayView;
    public View stampMenuView = null;
    public View bottomBarView2 = null;
    public AudioManager audioManager = null;
    public boolean isCasting = false;
    public Uri cameraImageUri = null;
    public boolean imageChooserLaunched = false;
    public ViewPager viewPager;
    public TabLayout tabLayout;
    public Handler handler;

    @Override
    public void showReadStatus() {
        // Read once outside the UI runnable, so the cast container follows the state at call time
        // even if casting changes before the runnable runs.
        final boolean isHeroEnabled = roomLogic.casting || roomLogic.isHeroMode();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (roomLogic.isHeroMode()) {
                    backgroundImage.setVisibility(View.VISIBLE);
                    tvFrame.setVisibility(View.VISIBLE);
                    // The status views are built on first use of hero mode, so overlayView may
                    // still be null when hero mode is off.
                    if (overlayView == null) {
                        RoomActivity.initStatusViews(RoomActivity.this);
                    }
                    overlayView.setVisibility(View.VISIBLE);
                } else {
                    backgroundImage.setVisibility(View.GONE);
                    tvFrame.setVisibility(View.GONE);
                    if (overlayView != null)
                        overlayView.setVisibility(View.GONE);
                }
                final RoomActivity roomActivity = RoomActivity.this;
                roomActivity.runOnUiThread(new LayoutRefreshTask(roomActivity));
                if (isHeroEnabled) {
                    // The container is shown only when it is GONE, so the delayed scroll is not
                    // repeated while it stays visible.
                    if (castContainer.getVisibility() == View.GONE) {
                        castContainer.setVisibility(View.VISIBLE);
                        if (roomActivity.isCasting) {
                            // After the cast container appears the list is scrolled to the last
                            // item after 500 ms, once layout has settled.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (roomActivity.chatList == null) return;
                                    // isInForeground is cleared only for the scroll call and then
                                    // restored, so the scroll runs with the flag off.
                                    boolean stash = roomActivity.isInForeground;
                                    roomActivity.isInForeground = false;
                                    // getItemCount() - 1 is -1 when the list is empty.
                                    roomActivity.chatLayoutManager.h(roomActivity.chatAdapter.getItemCount() - 1);
                                    roomActivity.isInForeground = stash;
                                }
                            }, 500);
                        }
                    }
                } else {
                    castContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    public final int getIndicatorColor() {
        // The default theme uses a fixed color; other themes take tabIndicatorColor from the
        // current theme.
        if (getThemeIndex() == SettingThemeLogic.Theme.DEFAULT.getIndex()) {
            return b.i.f.a_2.a(getApplicationContext(), R.color.default_bg_color);
        }
        return t.a(getTheme(), R.attr.tabIndicatorColor);
    }

    @Override
    public void loadOlderChatLogs() {
        // The spinner is always cleared after 1.5 seconds, whichever branch below returns.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 1500L);
        long value = roomLogic.getRoomId();

        SqliteWrapper instance = SqliteWrapper.getInstance();
        // get last chat log from database (down order)
        ChatLogData lastChatLog = instance.getChatLogByPostOrder(getApplicationContext(), value, false, -1L);

        int postId;
        long postAt;
        // if it has valid post id
        if (lastChatLog != null && lastChatLog.getPostId() > 0) {
            postId = lastChatLog.getPostId();
            postAt = lastChatLog.getPostAt();
        } else {
            // but if it is not
            // take last post id and post at from room
            postId = instance.getRoomPostId(getApplicationContext(), value);
            postAt = instance.getRoomPostAt(getApplicationContext(), value);
            // enough to exit
            if (postId <= 0) {
                Toast.makeText(getApplicationContext(), getString(R.string.room_acquired_all_chat_log), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // lastPostId is the oldest post id already shown; at 1 or below (including the initial -1)
        // there is nothing older to page back to, so only the "all acquired" toast is shown.
        if (lastPostId <= 1) {
            Toast.makeText(getApplicationContext(), getString(R.string.room_acquired_all_chat_log), Toast.LENGTH_SHORT).show();
        } else if (postId == 1 && lastPostAt <= postAt) {
            // the first post has already been reached,
            // so all chat logs are acquired
            lastPostId = postId;
            Toast.makeText(getApplicationContext(), getString(R.string.room_acquired_all_chat_log), Toast.LENGTH_SHORT).show();
        } else {
            int currentPostId = lastPostId;
            long currentPostAt = lastPostAt;
            // find chat logs posted before the current post at
            ArrayList<ChatLogData> chatLogs = instance.getChatLogsBetween(getApplicationContext(), value, 30L, -1L, lastPostAt);
            // if not found
            if (chatLogs.isEmpty()) {
                // request more data to server
                roomLogic.requestChatLogBefore((int) lastPostId);
                return;
            }

            // find the lowest post id among them
            for (ChatLogData chatLog : chatLogs) {
                if (chatLog.getPostId() <= 0) {
                    continue;
                }
                // Keeps the smallest post id seen, starting from lastPostId, so currentPostId ends
                // as the oldest id in this batch; ids of zero or below are skipped above.
                if (currentPostId <= (long) chatLog.getPostId())
                    continue;
                currentPostId = chatLog.getPostId();
                currentPostAt = chatLog.getPostAt();
            }

            // find post id for old data
            final ArrayList<ChatLogData> existingChatLogs = new ArrayList<>();
            // start from post id - 1
            for(int index = (int)lastPostId - 1; index >= currentPostId; index--) {
                boolean needsRequest = true;
                for (ChatLogData data : chatLogs) {
                    if (data.getPostId() == index) {
                        existingChatLogs.add(data);
                        // A masked log with empty content is kept in the list but still counts as
                        // missing, so needsRequest stays true and it is fetched again.
                        if (data.isMask() && data.getPostContent().isEmpty()) {
                            // but if it is masked
                            // it must request
                            break;
                        }
                        needsRequest = false;
                        break;
                    }
                }

                // if it has any non-read chat log
                if (needsRequest) {
                    // request from server
                    roomLogic.requestChatLog(index);
                }
            }

            // set last post id, post at
            lastPostId = (int)currentPostId;
            lastPostAt = currentPostAt;
            // request image data
            roomLogic.requestImagesFromLogs(existingChatLogs);
            // for each chat log
            for(ChatLogData existingCL : existingChatLogs) {
                // if chat log cannot be displayed
                if (roomLogic.isDisplayablePostType(existingCL.getPostType()) || instance.isBlockedUser(getApplicationContext(), existingCL.getPostBy()))
                    continue;
                // add it into chat view
                appendChatLogWithFlags(existingCL, false, true);
            }
        }
    }

    public final int getHeaderHeight() {
        // The cast header takes space only in hero mode while the container exists and is not
        // GONE; otherwise it is 0.
        if (!roomLogic.isHeroMode()) {
            return 0;
        }
        if (castContainer == null || castContainer.getVisibility() == View.GONE) {
            return 0;
        }
        return castContainer.getHeight();
    }

    public final boolean hideNoticeView() {
        // 0 is View.VISIBLE and 8 is View.GONE; list padding is recomputed after hiding, and true
        // means a view was closed.
        if (bottomBarView2 != null && bottomBarView2.getVisibility() == 0) {
            bottomBarView2.setVisibility(8);
            updateListPadding((Runnable) null);
            return true;
        }
        return false;
    }

    @Override
    public void clearInput() {
        // Guards against opening more than one chooser; this flag is never cleared in this method.
        if (this.imageChooserLaunched) {
            return;
        }
        this.imageChooserLaunched = true;
        new Thread(new Runnable() {
            public void run() {
                Intent intent = new Intent("android.intent.action.PICK");
                intent.setType("image/*");
                // The current time in milliseconds gives each capture its own file name in the
                // public DCIM folder.
                String name = System.currentTimeMillis() + ".jpg";
                File image = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        name);
                cameraImageUri = Uri.fromFile(image);
                Intent intentCapture = new Intent("android.media.action.IMAGE_CAPTURE");
                // The camera writes the full image to cameraImageUri, which the result for request
                // code 4 can read back.
                intentCapture.putExtra("output", cameraImageUri);
                Intent chooser = Intent.createChooser(intent, null);
                chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{intentCapture});
                // Set before leaving so the application does not run its usual pause work while
                // the chooser is in front.
                BaseApplication.instance.skipPauseWork = true;
                startActivityForResult(chooser, 4);
            }
        }).start();
    }

    public final boolean hideMenuView() {
        // Same as hideNoticeView but for the stamp menu; true means the menu was open and is now
        // hidden.
        if (stampMenuView != null && stampMenuView.getVisibility() == 0) {
            stampMenuView.setVisibility(8);
            updateListPadding((Runnable) null);
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The superclass runs first; only ACTION_DOWN (0) on the volume keys changes the result.
        boolean result = super.dispatchKeyEvent(event);
        int keyCode;
        if (event.getAction() == 0) {
            //noinspection SwitchStatementWithoutDefaultBranch
            switch (event.getKeyCode()) {
                case 24:
                case 25: // KEYCODE_VOLUME_UP or KEYCODE_VOLUME_DOWN
                    try {
                        // Volume keys change stream 0 one step at a time; the new value is clamped
                        // to 0 through the stream maximum.
                        keyCode = audioManager.getStreamVolume(0) + (event.getKeyCode() == 24 ? 1 : -1);
                        int streamVolume = keyCode < 0 ? 0 : keyCode;
                        if (streamVolume > audioManager.getStreamMaxVolume(0)) {
                            streamVolume = audioManager.getStreamMaxVolume(0);
                        }
                        AudioManager audioManager = this.audioManager;
                        // 1024 is passed as the flag when a wired headset is on and 0 otherwise.
                        int flags = audioManager.isWiredHeadsetOn() ? 1024 : 0;
                        audioManager.setStreamVolume(0, streamVolume, flags);
                        MenuItem findMenuItem = findMenuItem(MenuEnum.SPEAKER);
                        if (findMenuItem != null) {
                            // The speaker icon shows off at volume 0 and on above it, tinted
                            // white.
                            Drawable drawable = getDrawable(streamVolume > 0 ? MenuEnum.SPEAKER.getOnDrawable()
                                    : MenuEnum.SPEAKER.getOffDrawable());
                            drawable.setColorFilter(b.i.f.a_2.a(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                            findMenuItem.setIcon(drawable);
                        }
                        RoomListener roomWindow = roomLogic.roomWindow;
                        if (roomWindow != null) {
                            roomWindow.refreshVolume();
                        }
                        // Returns true even when the volume change throws, so the key counts as
                        // handled either way.
                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = true;
                    }
                    break;
            }
        }
        return result;
    }

    @Override
    public void showRoomList() {
        connect(AllBaseActivity.LC_CONNECT_TYPE.RECONNECT);
    }

    public final void initCaroteneBar() {
        // stub for carotene bar bar view
        ViewStub stub = (ViewStub) findViewById(R.id.carotene_bar_stub);
        // A ViewStub can be inflated only once, so this method is meant to run a single time.
        carotenBarView = stub.inflate();

        runOnUiThread(new AttachButtonsUpdateTask(this));

        Button secretShoot = carotenBarView.findViewById(R.id.camera);
        // Camera, image and contact pickers need roomWindow; when it is null the tap does nothing.
        secretShoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomLogic logic = roomLogic;
                if (logic.roomWindow != null) {
                    logic.prepareAttachment();
                    // Each attachment action calls prepareAttachment first and starts only when no
                    // attachment is in progress.
                    if (!logic.isAttachmentBusy()) {
                        logic.beginAttachment();
                        logic.roomWindow.openCamera();
                    }
                }
            }
        });

        imageButton = carotenBarView.findViewById(R.id.image);
        registerForContextMenu(imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomLogic logic = roomLogic;
                if (logic.roomWindow != null) {
                    logic.prepareAttachment();
                    if (!logic.isAttachmentBusy()) {
                        logic.beginAttachment();
                        logic.roomWindow.openImagePicker();
                    }
                }
            }
        });

        carotenBarView.findViewById(R.id.location)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        instantOutCaroteneBar(RoomActivity.this);
                        RoomLogic logic = roomLogic;
                        logic.prepareAttachment();
                        if (!logic.isAttachmentBusy()) {
                            logic.sendLocation(0.0, 0.0, null, 1.0F);
                        }
                    }
                });

        Button movie = carotenBarView.findViewById(R.id.movie);
        registerForContextMenu(movie);
        movie.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The movie button opens its context menu when logging is on or the room
                        // is private; otherwise it calls stopCast.
                        if (RoomLogic.logEnabled || roomLogic.isPrivateRoom()) {
                            openContextMenu(movie);
                        } else {
                            roomLogic.stopCast();
                        }
                    }
                });

        carotenBarView.findViewById(R.id.file)
                .setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                roomLogic.startCast();
                            }
                        });
        carotenBarView.findViewById(R.id.contact)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        instantOutCaroteneBar(RoomActivity.this);
                        RoomLogic logic = roomLogic;
                        if (logic.roomWindow != null) {
                            logic.prepareAttachment();
                            if (!logic.isAttachmentBusy()) {
                                logic.beginAttachment();
                                logic.roomWindow.openContactPicker();
                            }
                        }
                    }
                });
    }

    public final void initStampTabs() {
        if (Log.isEnabled()) {
            Log.warn("RoomActivity", "initStampTabs");
        }

        // The stamp menu stub is inflated only the first time; later calls reuse stampMenuView.
        if (stampMenuView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.stamp_menu_stub);
            stampMenuView = viewStub.inflate();
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        this.viewPager = viewPager;
        // The stamp pager takes one third of the screen height, e.g. 1920 px gives 640 px.
        viewPager.getLayoutParams().height = screenHeight / 3;

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        this.tabLayout = tabLayout;
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        pagerAdapter = new StampPagerAdapter(getSupportFragmentManager(), roomLogic, null
                , tabLayout);

        ArrayList<AndroidStampData> adapterStamps = new ArrayList<>();
        for (StampData stampData : MainUserData.getInstance().getReleasedStamps()) {
            adapterStamps.add(new AndroidStampData(stampData));
        }

        // stamp shop tab
        adapterStamps.add(new AndroidStampData(R.drawable.tab_stamp_shop));
        pagerAdapter.stamps = adapterStamps;

        viewPager.a(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                RoomActivity.resetRoomLayout(RoomActivity.this);
            }

            @Override
            public void onPageSelected(int position) {
                if (Log.isEnabled()) {
                    Log.warn("RoomActivity", "onPageSelected:" + position);
                }
                AndroidStampData focusedAndroidStampData = pagerAdapter.getStampAt(position);
                long stampId = -1L;
                // Pages with no stamp data, such as the shop tab, store -1 as the last focused
                // stamp id.
                if (focusedAndroidStampData.getStampData() != null) {
                    stampId = focusedAndroidStampData.getStampData().getId();
                }
                SqliteWrapper.getInstance().setSystemSettingValue(getApplicationContext(),
                        "LastFocusedStampId", stampId);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        ((ImageButton) findViewById(R.id.to_emoji)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RoomActivity.toggleChatView(RoomActivity.this);
                    }
                });
    }



    @Override
    public void onKeyboardShown(int keyboardHeight) {
        if (Log.isEnabled()) {
            Log.log("RoomBaseActivity", "onShowKeyboard");
        }
        // Only the chat input's keyboard scrolls the list; the layout listener is removed after
        // the first such event.
        if (getCurrentFocus() != inputText) {
            return;
        }
        if (Log.isEnabled()) {
            Log.log("RoomActivity", "onShowKeyboard");
        }
        if (listening) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            listening = false;
        }
        chatLayoutManager.h(chatAdapter.getItemCount() - 1);
    }

    @Override
    public void onReady() {
        animateCastView(false, false);
    }

    public final void restartCore() {
        if (Log.isEnabled()) Log.info("RoomActivity", "onRestartCore");
        AndroidVpxVideoView videoView = this.videoView;
        if (videoView != null && videoView == null) throw null;
    }
}
