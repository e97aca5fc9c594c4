package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.util.LongSparseArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import b.x.t;

import app.room.handlers.RoomCaptureListener;
import app.room.handlers.RoomCurtainListener;
import app.room.handlers.StampPagerAdapter;
import app.room.handlers.SwitchCameraClickListener;
import app.room.handlers.RoomWindowController;
import app.room.handlers.SettingToggleClickListener;
import app.room.handlers.LatestScrollClickListener;
import app.room.handlers.StatusClickListener;
import app.room.handlers.ScrollStateTask;
import app.room.handlers.RoomLogicClickListener;
import app.room.handlers.RoomFocusListener;
import app.room.handlers.RoomTouchListener;
import app.room.handlers.PumpkinButtonLongClickListener;
import app.room.handlers.RoomMainCastListener;
import app.room.handlers.FavoriteClickListener;
import app.room.handlers.ArModeClickListener;
import app.room.handlers.ClockTimerTask;
import app.chatlog.viewholder.ChatItemAnimatorSettings;
import app.chatlog.viewholder.ChatListAdapter;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.room.handlers.RoomTextWatcher;
import app.room.handlers.RoomKeyListener;
import app.room.handlers.PumpkinButtonClickListener;
import app.room.handlers.PumpkinButtonTouchListener;
import app.room.handlers.ChatListTouchListener;
import app.room.handlers.RoomScrollListener;
import app.room.handlers.FirstTouchResetListener;
import app.room.handlers.RoomView;
import app.room.handlers.CaroteneBarTouchListener;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.TouchFlagResetListener;
import app.room.handlers.MicToggleListener;
import app.room.handlers.EmojiSelectionListener;
import app.stream.window.WindowListener;
import app.media.capture.CameraAudioCapture;
import app.media.capture.PeerManager;
import app.session.video.VideoLayoutUpdater;
import app.session.video.VideoSurfaceListener;
import app.session.video.VideoTouchListener;
import app.ui.common.CodePointLengthFilter;
import app.db.SqliteWrapper;
import app.storage.Log;
import app.friend.invite.dialog.FileDataManager;
import app.model.VersionCheckListenerManager;
import app.welvorix.callback.RoomVisitorCallback;
import app.welvorix.callback.RoomEntryTask;
import app.welvorix.callback.LogicManager;
import app.net.PostRequest;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.ApiEndpoints;
import app.net.RequestFactory;
import app.notify.ImageLoaderHolder;
import app.callback.RoomListener;
import app.callback.MainTabNavigator;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.splash.SplashActivity;
import com.veldevo.welvorix.android.ui.layout.TVFrameLayout;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chat room screen.
 */
public class RoomActivity extends KeyboardAwareActivity
        implements ChatLogMenuListener, RoomView, EmojiSelectionListener,
        WindowListener, SwipeRefreshLayout.OnRefreshListener {
    public static boolean debugFlag;

    public Handler handler;
    public final RoomLogic roomLogic = new RoomLogic(false);
    public MainTabLogic mainTabLogic = null;

    public RoomListener contentFrame = null;
    public ViewPager viewPager;

    public StampPagerAdapter pagerAdapter;

    public int screenHeight = 0;
    public AndroidVpxVideoView videoView = null;
    public VideoLayoutUpdater videoRenderer = null;
    public final LongSparseArray<RelativeLayout> guestViews = new LongSparseArray<>();
    public PeerManager castListener = null;

    public FrameLayout castContainer = null;
    public TVFrameLayout tvFrame = null;
    public ImageView backgroundImage = null;


    public RecyclerView chatList = null;
    public LinearLayoutManager chatLayoutManager = null;
    public SwipeRefreshLayout refreshLayout = null;
    public ChatListAdapter chatAdapter = null;

    public TextView titleText;
    public TextView headlineView = null;
    public View postBar = null;

    public EditText inputText = null;

    public long lastUpdateTime = 0L;

    public ObjectAnimator hideAnimator = null;
    public RecyclerView.q scrollListener;

    public FrameLayout contentLayout = null;
    public ImageView avatarImage = null;

    public final Object animationLock = new Object();
    public ValueAnimator animator2 = null;

    public View firstPulseView = null;
    public Button secondButton;
    public View emptyView = null;
    public AppBarLayout appBar = null;
    public Toolbar toolbar;
    public View bottomBarView = null;
    public Button micButton;

    public Button castCaptureButton;
    public Button curtainButton;
    public Button startHeroButton;
    public Button heroNotifyButton;
    public Button cameraButton;
    public ImageView imageView;
    public int orientation;
    public AudioManager audioManager = null;

    public Timer pollTimer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // インデレターON
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // ActionBarのインデレター有効
        // Must run before setContentView; the window feature request is only honored before any
        // content is set.
        setProgressBarIndeterminateVisibility(true);
        // The same receiver is registered for both headset plug and becoming-noisy broadcasts, so
        // one unregister call removes both.
        this.registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        this.registerReceiver(this.headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        // The keyboard stays hidden on entry; the input box only opens it once the user focuses
        // it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        applyTheme();
        setContentView(R.layout.activity_room);

        // The root view is looked up right after the first setContentView so its background and
        // image can be prepared before it is set again below.
        View view = findViewById(R.id.root);
        view.setBackgroundColor(getIndicatorColor());

        ImageView backgroundView = (ImageView) view.findViewById(R.id.background);

        CommonVariable currentInstance = CommonVariable.getInstance();
        Bitmap decodedBitmap;
        long userId = MainUserData.getInstance().userId;
        FileDataManager fileManager = currentInstance.fileStore;
        if (fileManager != null) {
            // The key is cut into four 3-character pieces, so it must be at least 12 characters
            // long or substring throws. The order is 0-3, 9-12, 6-9, then 3-6. For a key
            // "ABCDEFGHIJKL" the folder is "Window/ABC/JKL/GHI/DEF".
            String encodedName = FileDataManager.formatIdKey(userId);
            StringBuilder dirBuilder = new StringBuilder("Window/");

            dirBuilder.append(encodedName.substring(0, 3)).append('/');
            dirBuilder.append(encodedName.substring(9, 12)).append('/');
            dirBuilder.append(encodedName.substring(6, 9)).append('/');
            dirBuilder.append(encodedName.substring(3, 6));

            // A failed read only logs the error; the background is then cleared with a null bitmap
            // rather than ending onCreate.
            try {
                decodedBitmap = fileManager.readBitmap(dirBuilder.toString(), encodedName);
            } catch (Exception err) {
                err.printStackTrace();
                decodedBitmap = null;
            }
        } else {
            // With no file store, onCreate ends at once with a NullPointerException.
            throw null;
        }
        backgroundView.setImageBitmap(decodedBitmap);

        // The same root view is set again, after its background image has been applied.
        setContentView(view);
        // データ通信を切断
        this.roomLogic.detachFromWelvorix();

        // RoomLogicを渡す
        CameraAudioCapture.INSTANCE.roomLogic = this.roomLogic;

        Intent intent = getIntent();
        boolean isFromGcm = intent.getBooleanExtra("from_gcm", false);
        // The logic is handed over by an integer id; -1 means no id was passed. The entry is
        // unregistered right after lookup, so the id is good for one fetch only.
        int logicId = intent.getIntExtra("main_tab_logic", -1);
        if (Log.isEnabled()) {
            Log.log("RoomActivity", "main:" + logicId);
        }
        if (logicId != -1) {
            this.mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic(logicId);
            LogicManager.instance.unregisterLogic(logicId);
        }
        // 初期化
        if (this.mainTabLogic == null) {
            // Without the main tab logic the room cannot be built, so the app is reset and nothing
            // below runs.
            resetApplication();
            return;
        }
        this.roomLogic.setRoomData(this.mainTabLogic.selectedRoom);
        this.roomLogic.stampStore = this.mainTabLogic.stampDetailLogic;
        // Room data, stamp store and list state are all taken from the main tab logic; roomData is
        // read back only after setRoomData.
        roomLogic.clientStates = this.mainTabLogic.listState;
        RoomData roomData = roomLogic.roomData;
        SqliteWrapper db = SqliteWrapper.getInstance();

        if (Log.isEnabled()) {
            StringBuilder roomInfo = new StringBuilder();
            if (roomData != null) {
                roomInfo.append(" room_id:");
                roomInfo.append(roomData.getId());
            } else {
                roomInfo.append(" ");
            }
            Log.log("RoomActivity", "onCreate from GCM: " + isFromGcm + roomInfo.toString());
        }

        // A GCM launch with a positive room_id replaces the selected room with the stored detail
        // row, when one exists, and asks for fresh room info.
        long roomId = intent.getLongExtra("room_id", -1L);
        if (isFromGcm && roomId > 0) {
            RoomData detail = db.getDetailRoomData(this.getApplicationContext(), roomId);
            if (detail != null) {
                roomLogic.setRoomData(detail);
                roomLogic.requestRoomInfo();
                roomData = detail;
            }
        }

        // from_gcmフラグをオフ
        intent.removeExtra("from_gcm");

        // With no room or no id text the screen cannot open, so it returns to the splash screen.
        // The requested room_id is kept on the application; it may be -1 when none was given.
        if(roomData == null || roomData.getIdText() == null){
            if(Log.isEnabled()) Log.log("RoomActivity", "onCreate failure");
            Context context = getApplicationContext();
            Intent intent2 = new Intent(context, SplashActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            BaseApplication app = (BaseApplication) getApplication();
            app.roomTimeStamp = roomId;

            startActivity(intent2);
            finish();
            return;
        }
        long room_id = roomData.getId();

        // ヘッダー作成
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.b(R.menu.menu_room);
        a(toolbar);
        // Presumably turns on the toolbar's home (navigation) button, whose icon is set just
        // below.
        H1().c(true);

        // The exit icon is tinted white before use; if the drawable is missing, the default
        // navigation icon stays.
        Drawable exitIcon = getDrawable(MenuEnum.EXIT.getOnDrawable());
        if(exitIcon != null){
            int color = ContextCompat.getColor(
                    this.getApplicationContext(),
                    R.color.white
            );
            exitIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(exitIcon);
        }


        bottomBarView = findViewById(R.id.container_view);

        chatList = (RecyclerView) findViewById(R.id.listView);
        chatLayoutManager = new LinearLayoutManager(this.getApplicationContext());
        chatList.setLayoutManager(chatLayoutManager);

        chatList.setItemAnimator(new ChatItemAnimatorSettings());
        chatList.setOnTouchListener(new ChatListTouchListener(this));

        chatAdapter = new ChatListAdapter(this, this.roomLogic);
        chatList.setAdapter(chatAdapter);

        scrollListener = new RoomScrollListener(this);
        // The same listener object is kept in scrollListener so it can be referred to later.
        chatList.a((RoomScrollListener) scrollListener);

        // Setting up the context menu, refresh colors and refresh listener happens again further
        // down; the later touch listener replaces this one.
        registerForContextMenu(chatList);

        // リフレッシュレイアウト
        int refreshColor = t.a(this.getTheme(), R.attr.colorAccent);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        refreshLayout.setColorSchemeColors(refreshColor);
        refreshLayout.setOnRefreshListener(this);

        refreshLayout.setOnTouchListener(new FirstTouchResetListener(this));

        // ヘッドライン
        postBar = findViewById(R.id.post_bar);
        headlineView = (TextView) findViewById(R.id.headline);
        headlineView.setOnClickListener(new LatestScrollClickListener(this));

        // ステータスボタン
        ((ImageButton) findViewById(R.id.bottom_menu)).setOnClickListener(new StatusClickListener(this));

        // スタンプボタン
        ((ImageButton) findViewById(R.id.stamp)).setOnClickListener(new RoomLogicClickListener(this));

        // テキストボックス
        inputText = (EditText) findViewById(R.id.sendPacketContent);
        inputText.setOnFocusChangeListener(new RoomFocusListener(this));

        updateHintText();

        inputText.setOnTouchListener(new RoomTouchListener(this));

        inputText.addTextChangedListener(new RoomTextWatcher(this));
        // Input is capped at 500 code points, not chars, so surrogate pairs such as emoji count
        // once.
        inputText.setFilters(new InputFilter[]{
                new CodePointLengthFilter(500, true)
        });

        // キー入力
        inputText.setOnKeyListener(new RoomKeyListener(this));

        int lineHeight = inputText.getLineHeight();
        // The box grows up to four lines of text before it scrolls.
        inputText.setMaxHeight(lineHeight * 4);

        contentLayout = (FrameLayout) findViewById(R.id.pumpkin_button);
        firstPulseView = findViewById(R.id.pumpkin_ripple);
        emptyView = findViewById(R.id.pumpkin_ripple_echo);
        firstPulseView.setBackgroundResource(getThemeRipple());
        emptyView.setBackgroundResource(getThemeRipple());

        contentLayout.setOnClickListener(new PumpkinButtonClickListener(this));
        contentLayout.setOnTouchListener(new PumpkinButtonTouchListener(this));
        contentLayout.setOnLongClickListener(new PumpkinButtonLongClickListener(this));

        avatarImage = (ImageView) findViewById(R.id.pumpkin_icon);
        refreshAvatar();

        backgroundImage = (ImageView) findViewById(R.id.heroBackground);
        tvFrame = (TVFrameLayout) findViewById(R.id.tvFrameLayout);
        castContainer = (FrameLayout) findViewById(R.id.castScreenLayout);
        castContainer.setOnTouchListener(new CaroteneBarTouchListener(this));

        micButton = (Button)findViewById(R.id.mic);

        micButton.setOnClickListener(new MicToggleListener(this));

        castCaptureButton = (Button)findViewById(R.id.castCaptureButton);
        castCaptureButton.setOnClickListener(new RoomCaptureListener(this));

        int color = ContextCompat.getColor(
                this.getApplicationContext(),
                R.color.white
        );

        // The camera, camera-switch and torch icons are all tinted with the same white color.
        Drawable drawable2 = this.getDrawable(R.drawable.room_camera);
        drawable2.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        this.castCaptureButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable2, null, null);

        curtainButton = (Button)findViewById(R.id.set_curtain);
        curtainButton.setOnClickListener(new RoomCurtainListener(this));

        startHeroButton = (Button)findViewById(R.id.start_hero);
        startHeroButton.setOnClickListener(new RoomMainCastListener(this));

        heroNotifyButton = (Button)findViewById(R.id.hero_notify);
        heroNotifyButton.setOnClickListener(new FavoriteClickListener(this));

        this.secondButton = (Button)findViewById(R.id.switch_camera);
        this.secondButton.setOnClickListener(new SwitchCameraClickListener(this));

        Drawable drawable = this.getDrawable(R.drawable.room_camera_switch);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        secondButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);

        cameraButton = (Button)findViewById(R.id.torch);
        cameraButton.setOnClickListener(new SettingToggleClickListener(this));

        Drawable drawable3 = this.getDrawable(R.drawable.room_torch_off);
        drawable3.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        this.cameraButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable3, null, null);

        imageView = (ImageView) findViewById(R.id.ARModeButton);
        imageView.setOnClickListener(new ArModeClickListener(this));

        registerForContextMenu(chatList);

        // リフレッシュレイアウト
        int refreshColor2 = t.a(this.getTheme(), R.attr.colorAccent);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        refreshLayout.setColorSchemeColors(refreshColor2);
        refreshLayout.setOnRefreshListener(this);

        // This replaces the FirstTouchResetListener set above; a view keeps only one touch
        // listener.
        refreshLayout.setOnTouchListener(new TouchFlagResetListener(this));

        // チャットリストセットアップ
        this.applySwipeLayout();

        // Posted through runOnUiThread; on the main thread this runs at once.
        this.runOnUiThread(new ScrollStateTask(this));



        audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        // Screen height in pixels from the default display; the same size is passed to the video
        // layout updater.
        this.screenHeight = size.y;

        this.videoRenderer = new VideoLayoutUpdater(this.handler, this.roomLogic, size, this.guestViews);
        this.videoView = (AndroidVpxVideoView) findViewById(R.id.vpxVideoView);
        videoView.setOpaque(false);
        videoView.setOnTouchListener(new VideoTouchListener(this, this, this.videoView, this.roomLogic, this.videoRenderer));
        videoView.setSurfaceTextureListener(new VideoSurfaceListener(this.videoView, this.videoRenderer));
        // The renderer needs the view reference before the peer manager is built on it.
        this.videoRenderer.videoView = this.videoView;
        this.castListener = new PeerManager(this.videoRenderer);

        // The controller is stored as contentFrame and also registered as the room's window.
        // setCurtain below reads it back through roomLogic.roomWindow.
        RoomWindowController rw = (RoomWindowController)(this.contentFrame
                = new RoomWindowController(this.roomLogic, mainTabLogic,
                this, this, chatAdapter));

        this.roomLogic.setRoomWindow(rw);


        Context context2 = this.getApplicationContext();
        if (db == null) throw null;
        long currentTimestamp = System.currentTimeMillis();
        // Finds the time of the oldest unread-looking message: a post by someone else in this
        // room, not blocked, not expired, and never edited (created_at = updated_at). startTime
        // stays -1 when the database or a row is missing.
        SQLiteDatabase dbHandle = db.openReadableDatabase(context2);
        long startTime = -1;
        long lineCount = 0;
        if (dbHandle != null) {
            long userId2L = MainUserData.getInstance().userId;
            StringBuilder sqlBuilder = new StringBuilder();

            sqlBuilder.append("SELECT post_at FROM chat_log_table WHERE ").append("room_id = ").append(room_id);

            sqlBuilder.append(db.buildDeletionFilter(currentTimestamp, userId2L))
                    .append(" AND block = 0 AND post_by != ").append(userId2L)
                    .append(db.buildDefaultChatFilter())
                    .append(" AND created_at = updated_at AND as_whom = ")
                    .append(userId2L).append("")
                    .append(" ORDER BY post_at ASC LIMIT 1;");

            // クエリ発行
            Cursor firstPostCursor = dbHandle.rawQuery(sqlBuilder.toString(), null);

            if (firstPostCursor != null) {
                if (firstPostCursor.moveToFirst()) {
                    startTime = firstPostCursor.getLong(0);
                }
                firstPostCursor.close();
            }
        }

        // Counts every visible message from that first post onward, own posts included, so the
        // first load can reach back to it. text is empty, so it adds no condition.
        if (startTime > 0) {
            String text = "";
            Context context3 = this.getApplicationContext();
            long currentTimestamp2 = System.currentTimeMillis();
            SQLiteDatabase dbHandle2 = db.openReadableDatabase(context3);
            if (dbHandle2 != null) {
                long user_id3 = MainUserData.getInstance().userId;
                StringBuilder sqlBuilder2 = new StringBuilder();
                sqlBuilder2.append("SELECT count(*) FROM chat_log_table WHERE ")
                        .append("room_id = ").append(room_id);

                // 期限 / ブロック状態
                sqlBuilder2.append(db.buildDeletionFilter(currentTimestamp2, user_id3));
                sqlBuilder2.append(" AND block = 0 AND post_at >= ")
                        .append(startTime);

                sqlBuilder2.append(text).append(" AND as_whom = ").append(user_id3);

                sqlBuilder2.append(" LIMIT 1;");

                // クエリ発行
                Cursor tikyuCursor2 = dbHandle2.rawQuery(sqlBuilder2.toString(), null);

                if (tikyuCursor2 != null) {
                    if (tikyuCursor2.moveToFirst()) {
                        lineCount = tikyuCursor2.getLong(0);
                    }
                    tikyuCursor2.close();
                }
            }
        }

        // 指定したところでロード
        this.loadChatLogs(room_id, false, -1L, Math.max(lineCount, 30L));

        if (Log.isEnabled()) {
            Log.trace("RoomLogic", "setCurtain");
        }
        RoomListener curtainWindow = roomLogic.roomWindow;
        if (curtainWindow != null) {
            curtainWindow.setCurtain(roomLogic.getRoomId());
        }
        this.orientation = getResources().getConfiguration().orientation;

        this.setPostBarVisibility();

// App Indexing
        if(mainTabLogic.appIndexingRoom){
            MainTabNavigator navigator = mainTabLogic.view;
            if (navigator != null) {
                navigator.refreshTabs();
            }
        }



        RoomLogic rl = this.roomLogic;

        // Private rooms skip the visitor report, the delayed entry task and the host info load.
        if(!rl.isPrivateRoom()){
            final long roomId3 = rl.getRoomId();
            JSONObject params = new JSONObject();
            try {
                params.put("room_id", roomId3);
                // A JSONException here is turned into a RuntimeException and ends onCreate.
                params.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(params);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            RoomListener content = rl.roomWindow;
            String curtainPath = content == null ? null : content.getCurtainPath(roomId3);
            PostRequest callback = RequestFactory.createPostRequest(new RoomVisitorCallback(rl, curtainPath));
            ImageRequest API = ApiEndpoints.roomEndpoint;

            String str = params.toString();
            ((AsyncPostRequest) callback).execute(API, str);

            // A fresh Timer is created for each entry and is not kept. The entry task runs once, 3
            // seconds later, on the timer's own thread.
            Timer timer = new Timer();
            TimerTask task2 = new RoomEntryTask(rl);
            timer.schedule(task2, 3000L);

            rl.loadRoomHostInfo(null);
        }



        ImageLoaderHolder.loader.register(this);
        roomLogic.handleNeedsRegistration();

        // Only in debug mode, and only once per activity: the clock task first runs after 3
        // seconds, then every 10 seconds.
        if(debugFlag && pollTimer == null){
            pollTimer = new Timer();
            ClockTimerTask clockTimerTask = new ClockTimerTask(this);
            pollTimer.schedule(clockTimerTask, 3000L, 10000L);
        }

    }
}
