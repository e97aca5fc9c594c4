/*
 * Runs the chat room screen. onCreate builds the views, wires the listeners and starts a
 * background read of the stored chat logs through loadChatLogs, whose task hands the rows to
 * ChatListUpdateTask on the UI thread. RoomLogic calls back through the RoomView methods, mostly
 * from other threads, so nearly every UI change is posted with runOnUiThread. Only one dialog is
 * tracked, in currentDialog, and most paths dismiss it before building the next one. Cast packets
 * go to a PeerSession, guarded by lock, or to the PeerManager in castListener. onStart and onStop
 * pair startCore with stopCore, results from launched screens come back by request code in
 * onActivityResult, and onDestroy releases what onCreate made.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.util.LongSparseArray;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;
import app.room.handlers.StampPagerAdapter;
import app.room.handlers.MicSettingDialogTask;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.room.handlers.RoomView;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.EmojiSelectionListener;
import app.stream.window.WindowListener;
import app.model.VersionCheckListenerManager;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.SetRoomCallback;
import app.net.PostRequest;
import app.net.AsyncPostRequest;
import app.net.ApiEndpoints;
import app.net.RequestFactory;
import app.callback.RoomListener;
import app.media.capture.AudioStream;
import app.media.capture.PeerSession;
import app.media.capture.PeerManager;
import app.session.video.VideoLayoutUpdater;
import app.chatlog.viewholder.ChatListAdapter;
import app.util.AppUtils;
import app.storage.Log;
import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.layout.TVFrameLayout;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.json.JSONException;
import org.json.JSONObject;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Toast;
import app.db.SqliteWrapper;
import app.room.handlers.AttachButtonsUpdateTask;
import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.data.AndroidStampData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.SettingThemeLogic;
import android.animation.Animator;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import app.welvorix.callback.RoomTickTask;
import app.media.capture.CameraAudioCapture;
import app.room.handlers.DrawOnceListener;
import app.room.handlers.EmojiPagerAdapter;
import app.room.handlers.RoomActivityClickListener;
import app.room.handlers.RoomOrientationListener;
import app.room.handlers.RoomPageListener;
import app.room.handlers.RoomRefreshRunnable;
import call.control.CallManager;
import com.veldevo.welvorix.android.permission.PermissionManager;
import crypto.text.TextUtils2;
import java.util.TimerTask;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import chat.cache.StringSetCache;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;
import java.util.HashSet;
import android.content.IntentFilter;
import android.text.InputFilter;
import android.view.Window;
import androidx.core.content.ContextCompat;
import app.room.handlers.RoomCaptureListener;
import app.room.handlers.RoomCurtainListener;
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
import app.room.handlers.RoomTextWatcher;
import app.room.handlers.RoomKeyListener;
import app.room.handlers.PumpkinButtonClickListener;
import app.room.handlers.PumpkinButtonTouchListener;
import app.room.handlers.ChatListTouchListener;
import app.room.handlers.RoomScrollListener;
import app.room.handlers.FirstTouchResetListener;
import app.room.handlers.CaroteneBarTouchListener;
import app.room.handlers.TouchFlagResetListener;
import app.room.handlers.MicToggleListener;
import app.session.video.VideoSurfaceListener;
import app.session.video.VideoTouchListener;
import app.ui.common.CodePointLengthFilter;
import app.friend.invite.dialog.FileDataManager;
import app.welvorix.callback.RoomVisitorCallback;
import app.welvorix.callback.RoomEntryTask;
import app.welvorix.callback.LogicManager;
import app.net.ImageRequest;
import app.notify.ImageLoaderHolder;
import app.callback.MainTabNavigator;
import com.veldevo.welvorix.android.task.splash.SplashActivity;
import com.veldevo.welvorix.core.RoomData;
import net.sqlcipher.database.SQLiteDatabase;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import app.room.handlers.RoomMenuClickListener;
import app.stream.StreamPeer;
import app.welvorix.callback.StartupDataLoader;
import com.veldevo.welvorix.android.gcm.GCMPacketData;
import com.squareup.otto.Subscribe;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import app.welvorix.callback.RoomPostsLoader;
import app.room.handlers.TutorialSceneListener;
import app.tutorial.ui.TutorialViewController;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SoundSettingActivity;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.logic.TutorialLogic;
import java.util.Collections;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.widget.CheckBox;
import androidx.appcompat.app.AlertDialog;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.image.ShowPostedImageActivity;
import com.veldevo.welvorix.android.util.ImageType;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import app.welvorix.callback.RoomCreateHandler;
import app.welvorix.callback.FriendRequestSender;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.core.av.video.VideoWindow;
import task.runner.model.PacketHeader;
import java.util.HashMap;
import java.util.Map;
import android.annotation.SuppressLint;
import android.os.AsyncTask;
import app.room.handlers.CaroteneBarOutRunnable;
import app.room.handlers.ChatListUpdateTask;
import app.room.handlers.SaveCompletedRunnable;
import app.welvorix.data.codec.AudioVideoDecoder;
import app.core.base.shared.callback.FileTransferListener;
import core.net.LinkcastLogic;
import app.stream.split.RequestFileInfo;
import com.michaldabski.filemanager.folders.FolderActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import java.io.ByteArrayOutputStream;
import android.graphics.Matrix;
import android.graphics.Rect;
import app.room.handlers.FileSendFailureCallback;
import app.room.handlers.ImageSendFailureCallback;
import app.room.handlers.CaroteneBarInRunnable;
import app.stream.window.VideoWindowManager;
import app.room.handlers.PumpkinRippleMarginUpdater;
import app.room.handlers.HeadlineShowRunnable;
import app.room.handlers.HeadlineHider;
import app.welvorix.callback.RoomUserCallback;
import app.welvorix.callback.RoomUserErrorCallback;
import app.welvorix.callback.RoomIconCallback;
import app.welvorix.callback.RoomIconRegisterCallback;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.ImageUploadCallback;
import app.net.AsyncUploadRequest;
import app.ui.common.ShapeMaskRenderer;
import app.friend.invite.dialog.FriendActionListener;
import app.chat.callback.ChatItemListener;
import app.welvorix.TaskTypes;
import com.veldevo.welvorix.android.task.nickname.NickNameSettingActivity;
import com.veldevo.welvorix.core.chatlog.Stamp;
import com.veldevo.welvorix.core.logic.AddFriendLogic;
import java.io.RandomAccessFile;
import com.bumptech.glide.Glide;
import app.room.handlers.MicSelectTask;
import app.stream.window.VideoWindowHolder;
import com.veldevo.welvorix.core.completion.CompletionData;
import com.veldevo.welvorix.core.completion.ImageCompletionData;
import com.veldevo.welvorix.core.logic.RoomLogic.ROOM_MENU;
import java.util.EnumSet;

/**
 * Chat room screen.
 */
public class RoomActivity
		extends KeyboardAwareActivity
		implements ChatLogMenuListener, RoomView, EmojiSelectionListener, WindowListener, SwipeRefreshLayout.OnRefreshListener
{
	//==================================================== class - ㄴenum
	/** キャロテンバーの表示状態
	 * */
	public static enum CaroteneBarState
	{
		/** 非表示
		 * */
		HIDE,

		/** メニュー表示時のみ表示
		 * */
		EXTEND_MENU_SHOW
	}

	/** アニメーション状態を表現する enum型
	 * */
	public static enum AnimationState
	{
		/** 表示アニメーション
		 * */
		SHOW,

		/** 非表示アニメーション
		 * */
		HIDE
	}

	/** チャットログ読み込みタスク: reads the room's logs in the background and hands them to
	 * ChatListUpdateTask; clear is true for a first, full load that replaces the list.
	 * */
	public abstract static class ChatListLoadTask extends AsyncTask<Long, Void, ArrayList<ChatLogData>>
	{
		/**
		 * The activity that owns the load. The anonymous subclass in loadChatLogs reads its
		 * fields, and the task itself is passed on to ChatListUpdateTask.
		 */
		public final RoomActivity activity;

		/**
		 * loadChatLogs passes !isRecent here. The first load from onCreate (isRecent false)
		 * therefore gets true, and the pull load from onRefresh or result 11 (isRecent true) gets
		 * false.
		 */
		public final boolean clear;

		public ChatListLoadTask(RoomActivity activity, boolean clear)
		{
			this.activity = activity;
			this.clear = clear;
		}
	}

	//==================================================== class - ㄴVariable

	public static boolean debugFlag;

	/**
	 * Created once in startCore and enabled there; onDestroy disables it and sets it back to null.
	 */
	public OrientationEventListener orientationListener;

	public int screenOrientation;

	public RecyclerView.OnScrollListener chatListListener;

	/// ルームロジックオブジェクト
	public final RoomLogic roomLogic;

	/// メインタブロジックオブジェクト
	public MainTabLogic mainTabLogic = null;

	/**
	 * The RoomWindowController built in onCreate, which is also given to roomLogic.setRoomWindow.
	 * hasReadMarks asks it whether a sender is blocked, so appended logs depend on it being set.
	 */
	public RoomListener contentFrame = null;

	/**
	 * Set by the delayed timer task after a movie pick (results 15 and 16). releaseAudioStream
	 * stops it and clears it.
	 */
	public AudioStream audioStream = null;

	/**
	 * Display height read in onCreate. The stamp and emoji pagers are given a third of it, e.g.
	 * 1920 gives 640 px.
	 */
	public int screenHeight = 0;

	/**
	 * The video surface found in onCreate. It is handed to videoRenderer and refreshed by
	 * showKeyboard, onLeave and onUserLeft.
	 */
	public AndroidVpxVideoView videoView = null;

	/**
	 * Stays null until onCreate has built it, and onDestroy releases it and clears it again. Every
	 * packet callback returns at once while it is null.
	 */
	public VideoLayoutUpdater videoRenderer = null;

	/**
	 * Placeholder views keyed by user id, each inflated from during_delay with a progress bar.
	 * removeUser adds them to castContainer, and onUserJoined and onUsersLeft take them out again;
	 * the same map is also given to the renderer.
	 */
	public final LongSparseArray<RelativeLayout> guestViews = new LongSparseArray<>();

	/**
	 * Monitor for castSession. startCastSession, stopCastSession and forwardPacket all hold it, so
	 * a packet can't reach a session while another thread is stopping it.
	 */
	public final Object lock = new Object();

	/**
	 * At most one session at a time. It is created by the first packet that gets through
	 * onStampLogged or onChatReceived, using the sender id that packet carried.
	 */
	public PeerSession castSession = null;

	/**
	 * Built on videoRenderer in onCreate. onLogReceived and onStampReceived pass packets to it,
	 * stopCore and setMicState stop its peers, and onDestroy releases every peer.
	 */
	public PeerManager castListener = null;

	/**
	 * isIdle reports false while this is non-null, whatever the focus state.
	 */
	public Dialog dialog24 = null;

	/// 表示中のダイアログ
	public Dialog currentDialog = null;

	/**
	 * Frame that holds the cast video. updateCastViewHeight, applyVideoLayout and setScale set its
	 * height, and getHeaderHeight reads it back.
	 */
	public FrameLayout castContainer = null;

	/**
	 * Drawn over the background image and under the video in getCaptureBitmap; showReadStatus
	 * shows it only in hero mode.
	 */
	public TVFrameLayout tvFrame = null;

	/**
	 * Curtain image for the room. selectUser loads it, hero mode shows it, and applyVideoLayout
	 * moves its top margin as the cast view resizes.
	 */
	public ImageView backgroundImage = null;

	/// チャットリストビュー
	public RecyclerView chatList = null;

	/// チャットリストのレイアウトマネージャー
	public LinearLayoutManager chatLayoutManager = null;

	/**
	 * Swipe layout around the chat list; its progress spinner offsets follow the header height.
	 */
	public SwipeRefreshLayout refreshLayout = null;

	/// チャットリストのアダプター
	public ChatListAdapter chatAdapter = null;

	/**
	 * Post id of the oldest log shown, or -1 before any log with a positive post id has arrived.
	 * loadOlderChatLogs walks down from it, and the load and append paths lower it.
	 */
	public int lastPostId = -1;

	/**
	 * post_at of the log behind lastPostId. A value of -1 means unset, so the first positive log
	 * always replaces it.
	 */
	public long lastPostAt = -1L;

	/**
	 * showReadStatus clears this only while its delayed scroll call runs, then puts the saved
	 * value back.
	 */
	public boolean isInForeground = false;

	public boolean isResumed = false;

	/**
	 * Headline banner for new messages from others; clicking it goes to LatestScrollClickListener.
	 */
	public TextView headlineView = null;

	public AnimationState animationState = AnimationState.HIDE;

	public ObjectAnimator animator = null;

	/**
	 * Input bar. It is hidden in landscape, and in portrait its height (48 dp while it is not yet
	 * laid out) goes into the chat list's bottom padding.
	 */
	public View postBar = null;

	/// 入力テキスト
	public EditText inputText = null;

	/**
	 * Image button in the carotene bar. It is registered for the image context menu, and results 1
	 * and 14 open that menu on it so the user can choose how to send the picked image.
	 */
	public Button imageButton = null;

	/**
	 * Inflated once, from a ViewStub, by initCaroteneBar. Result 0 builds it when needed and then
	 * hides it.
	 */
	public View carotenBarView = null;

	/// キャロテンバーの状態
	public CaroteneBarState barState = CaroteneBarState.HIDE;

	/**
	 * Time at which showProgress last slid the carotene bar in. refresh only slides it out once
	 * 5000 ms have passed since then.
	 */
	public long lastUpdateTime = 0L;

	public ObjectAnimator hideAnimator = null;

	public FrameLayout contentLayout = null;

	/**
	 * Pumpkin button icon. showStampShop switches it between the CAST and SEND drawables.
	 */
	public ImageView avatarImage = null;

	/**
	 * Timer that starts the pulse 300 ms after startPulseAnimation; stopPulseAnimation cancels it
	 * while holding animationLock.
	 */
	public Timer animationTimer = null;

	public final Object animationLock = new Object();

	/**
	 * Repeating 0 to 1 animator that drives the pulse on chatPanel.
	 */
	public ValueAnimator animator2 = null;

	/**
	 * The view the pulse animator scales at the moment. It starts as emptyView and becomes
	 * firstPulseView on the first repeat.
	 */
	public View chatPanel = null;

	public View firstPulseView = null;

	public View emptyView = null;

	/// 文字サイズ
	public RoomLogic.TEXT_SIZE textSize = RoomLogic.TEXT_SIZE.DEFAULT;

	/**
	 * Container below the chat list. Its bottom margin is added to the list padding in portrait.
	 */
	public View bottomBarView = null;

	/**
	 * Stamp menu, inflated on first use from its stub. When it is visible, its height counts in
	 * getOverlayHeight ahead of the emoji menu.
	 */
	public View stampMenuView = null;

	/**
	 * Emoji menu, inflated on first use by hideAll. getOverlayHeight counts its height only when
	 * the stamp menu is not showing.
	 */
	public View bottomBarView2 = null;

	/**
	 * setScale does nothing while this animator is running.
	 */
	public ValueAnimator heightAnimator = null;

	public AppBarLayout appBar = null;

	/**
	 * Whether the chat log is open. animateChatLog acts only when the requested state differs from
	 * this value.
	 */
	public boolean chatLogOpen = true;

	/**
	 * Fetched in onCreate. The volume keys, the volume dialog, the options menu and the packet
	 * filters all read the voice call stream through it.
	 */
	public AudioManager audioManager = null;

	/**
	 * While true, appended logs from others scroll the list and skip the headline; showReadStatus
	 * also does a delayed scroll when it reveals the cast view.
	 */
	public boolean isCasting = false;

	/**
	 * Set while addChatLog's handler task runs, so a second tap is ignored until that task ends.
	 */
	public boolean isFileActionBusy = false;

	/**
	 * Tutorial layout. It is non-null once the room tutorial has been shown, which stops onResume
	 * from showing it again until restoreOrientation clears it.
	 */
	public FrameLayout bottomFrame = null;

	/**
	 * Debug clock timer, created in onCreate only when debugFlag is set and cancelled in
	 * onDestroy.
	 */
	public Timer pollTimer = null;

	/**
	 * Items from the last onPrepareOptionsMenu call; findMenuItem searches this list.
	 */
	public List<MenuItem> menuItems = new ArrayList<>();

	public ImageButton closeButton = null;

	/**
	 * Time of the last onPause, or -1. onResume reloads newer rows only once this is 0 or more,
	 * which skips the first resume.
	 */
	public long lastChatLogTime = -1L;

	/**
	 * Created in every onResume and released in every onPause.
	 */
	public SoundPool soundPool = null;

	/**
	 * Sound loaded in onResume. It is left unchanged when the RoomUpdateSE setting is OFF, and it
	 * is 0 until the first load.
	 */
	public int notifySoundId = 0;

	public boolean hasFocusedOnce = false;

	/**
	 * Mirrors window focus, set in onWindowFocusChanged. isIdle is true only when this is false
	 * and dialog24 is null, so packets are dropped while the window lacks focus.
	 */
	public boolean isProcessing = false;

	/**
	 * True from onResume to onPause. hasReadMarks rejects every log while it is false, so logs
	 * that arrive when the screen is in the background are not appended.
	 */
	public boolean chatListening = false;

	/**
	 * User held while the microphone permission is asked for. Permission result 7 enters that
	 * user's room if access is granted, and clears the field either way.
	 */
	public UserData pendingPermissionUser = null;

	/**
	 * Chat log whose context menu is open; onCreateMenu sets it and the copy, delete and transfer
	 * items read it.
	 */
	public ChatLogData selectedChat = null;

	/**
	 * Absolute path of the pending camera image, or null. The send dialogs read it before
	 * cameraImageUri.
	 */
	public String cameraImagePath = null;

	/**
	 * URI of the pending image or file, filled by prepareCameraOutput or by a picker result. The
	 * send dialogs read it, and the context menu items clear it after use.
	 */
	public Uri cameraImageUri = null;

	/// ファイル選択画面の起動中フラグ
	public boolean isFilePickerOpen = false;

	public boolean chatLogDisplayed = false;

	/**
	 * Monitor for the cast height change in setScale.
	 */
	public final Object heightLock = new Object();

	/**
	 * Created at the start of onCreate on the main thread, so the tasks it posts run on the UI
	 * thread.
	 */
	public Handler handler;

	public TextView titleText;

	public ImageView roomIconImage;

	public TextView elapsedTimeView;

	public Button secondButton;

	public Button heroNotifyButton;

	public Button castButton;

	public Button micButton;

	public Button cameraButton;

	public Button stampButton;

	public Button settingsButton;

	public View overlayView;

	public Toolbar toolbar;

	public ViewPager viewPager;

	public TabLayout tabLayout;

	public StampPagerAdapter pagerAdapter;

	public ImageView imageView;

	/**
	 * Registered in onCreate for the headset-plug and becoming-noisy actions, and unregistered in
	 * onDestroy.
	 */
	public BroadcastReceiver headsetReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts with no action are ignored.
			if(action == null)
			{
				return;
			}
			// アクションごとの処理
			switch(action)
			{
				// ヘッドセットの装着状態確認
				case Intent.ACTION_HEADSET_PLUG:
					// The "state" extra is 0 when unplugged and above 0 when plugged. The -1
					// default covers a missing extra, which only reaches the logging branch as
					// "other".
					final int state = intent.getIntExtra("state", -1);
					// 音声配信中に装着された場合はマイク設定ダイアログを表示する
					if(state > 0
							&& roomLogic.voiceCasting)
					{
						// UI処理
						runOnUiThread(new MicSettingDialogTask(RoomActivity.this));
					}
					// The rest is logging only: state 0 maps to unplugged, a positive value to
					// plugged, and anything else to other.
					if(Log.isEnabled())
					{
						final String strPluged;
						if(state == 0)
						{
							strPluged = "ヘッドセットが装着されていない・外された";
						}
						else if(state > 0)
						{
							strPluged = AppUtils.concatStringInt("イヤホン・ヘッドセット(マイク付き)が装着された: ", state);
						}
						else
						{
							strPluged = "その他";
						}
						Log.log("RoomActivity", new StringBuilder("Intent.ACTION_HEADSET_PLUG: ").append(strPluged).toString());
					}
					break;

				// 音声経路の変更を受け取る
				case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
					// Only logged; audio routing is not changed here.
					if(Log.isEnabled())
					{
						Log.log("RoomActivity"
								, "AudioManager.ACTION_AUDIO_BECOMING_NOISY: 音声経路の変更！大きな音が鳴りますよ！！");
					}
					break;
			}
		}
	};

	//========================================================================= Dialog関係
	/** ダイアログクローズするメソッド
	 * <PRE>
	 * <JA>
	 * ダイアログをクローズする.
	 * </JA>
	 * <LA>
	 * Close the currently open dialog.
	 * </LA>
	 * </PRE>
	 */
	public void dismissCurrentDialog()
	{
		// Safe with no dialog open. The field is cleared in every case, so a later call never
		// dismisses the same dialog twice.
		if(this.currentDialog != null)
		{
			this.currentDialog.dismiss();
		}
		this.currentDialog = null;
	}

	/** 最後のホストの降格確認ダイアログを表示し、OK で部屋を削除するメソッド
	 * */
	@Override
	public void clearChatLog()
	{
		// Shows a confirmation, with the room title, for demoting the last host; OK asks the
		// server to remove the room. The work is posted to the UI thread because callers may be on
		// other threads.
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// アクティビティが終了している場合は処理を中断
						if(RoomActivity.this.isFinishing())
						{
							// No dialog is built once the activity is finishing.
							return;
						}

						// ダイアログを閉じる
						if(RoomActivity.this.currentDialog != null)
						{
							RoomActivity.this.currentDialog.dismiss();
							RoomActivity.this.currentDialog = null;
						}

						RoomActivity.this.currentDialog = CommonVariable.getInstance().buildTitleStringDialog(
								RoomActivity.this
								//　タイトル名
								, RoomActivity.this.roomLogic.getRoomTitle()
								, R.string.room_info_demotion_last_host_message
								// OK ボタン押下処理: 部屋を削除する
								, new View.OnClickListener()
								{
									@Override
									public void onClick(final View v)
									{
										// The field is cleared before the request is built, so a
										// later dismissCurrentDialog won't act on this dialog.
										RoomActivity.this.currentDialog = null;
										final RoomLogic logic = RoomActivity.this.roomLogic;
										// Nothing is sent without a room window and room data, and
										// the button press then does nothing further.
										if(logic.roomWindow != null && logic.roomData != null)
										{
											if(Log.isEnabled())
											{
												Log.debug("RoomLogic", "deleteRoom");
											}
											// SetRoomCallback gets the server's answer. The body
											// carries room_id, user_id, mode 1 and res_code 1 plus
											// the common parameters, and goes to
											// ApiEndpoints.ROOM_EXIT.
											final PostRequest request = RequestFactory.createPostRequest(new SetRoomCallback(logic));
											final JSONObject object = new JSONObject();
											try
											{
												object.put("room_id", logic.roomData.getId());
												object.put("user_id", MainUserData.getInstance().userId);
												object.put("mode", 1);
												object.put("res_code", 1);
												VersionCheckListenerManager.addCommonParams(object);
											}
											catch(JSONException e)
											{
												// A JSONException only comes from put, which is
												// handed a non-finite number or null key; it is
												// rethrown unchecked.
												throw new RuntimeException(e);
											}
											final ImageRequest endpoint = ApiEndpoints.ROOM_EXIT;
											final String body = object.toString();
											((AsyncPostRequest) request).execute(endpoint, body);
										}
									}
								}
								// キャンセルされた場合
								, new View.OnClickListener()
								{
									@Override
									public void onClick(final View v)
									{
										RoomActivity.this.currentDialog = null;
									}
								}
								, null
						);

						// ダイアログ表示
						RoomActivity.this.currentDialog.show();
					}
				}
		);
	}

	@Override
	public void showStampFragment()
	{
		// Posts ReloadRoomTask to the UI thread.
		runOnUiThread(
				new ReloadRoomTask(this)
		);
	}

	/** 部屋メンバー登録確認ダイアログを表示するメソッド
	 * */
	@Override
	public void closeStampPanel()
	{
		// Shows a dialog with the room title that asks whether to register as a room member; OK
		// calls roomLogic.registerRoomMember.
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// アクティビティが終了している場合は処理を中断
						if(RoomActivity.this.isFinishing())
						{
							return;
						}

						// ダイアログを閉じる
						if(RoomActivity.this.currentDialog != null)
						{
							RoomActivity.this.currentDialog.dismiss();
							RoomActivity.this.currentDialog = null;
						}

						RoomActivity.this.currentDialog =
								CommonVariable.getInstance().buildTitleStringDialog(
										RoomActivity.this
										//　タイトル名
										, RoomActivity.this.roomLogic.getRoomTitle()
										, R.string.room_regist_member
										// OK ボタン押下処理
										, new View.OnClickListener()
										{
											@Override
											public void onClick(final View v)
											{
												RoomActivity.this.currentDialog = null;
												// The dialog field is cleared first, because
												// registration may call back into this activity.
												RoomActivity.this.roomLogic.registerRoomMember();
											}
										}
										// キャンセルされた場合
										, new View.OnClickListener()
										{
											@Override
											public void onClick(final View v)
											{
												RoomActivity.this.currentDialog = null;
											}
										}
										, null
								);
						RoomActivity.this.currentDialog.show();
					}
				}
		);
	}

	/** 退室してアクティビティを終了するメソッド
	 * */
	@Override
	public void refreshUserList()
	{
		// Leaves the room through roomLogic.exitRoom and then finishes. The home button and
		// setRoomData both end up here.
		if(Log.isEnabled())
		{
			Log.info("RoomActivity", "exitRoom");
		}
		this.roomLogic.exitRoom();
		finish();
	}

	/** ヒーロー変更ダイアログを表示するメソッド
	 * */
	@Override
	public void scrollToBottom()
	{
		// Shows a confirmation about changing the hero. Both the button and cancelling only close
		// it, and the finishing check runs before anything is posted.
		dismissCurrentDialog();

		// アクティビティが終了している場合は処理を中断
		if(this.isFinishing())
		{
			return;
		}

		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						RoomActivity.this.currentDialog = CommonVariable.getInstance()
								.showConfirmDialogWithCancel(
										RoomActivity.this
										, R.string.room_hero_change_title
										, R.string.room_hero_change_text
										// 確認ボタン押下動作
										, new View.OnClickListener()
										{
											@Override
											public void onClick(final View v)
											{
												RoomActivity.this.dismissCurrentDialog();
											}
										}
										// キャンセル時の動作
										, new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(final DialogInterface dialog)
											{
												RoomActivity.this.dismissCurrentDialog();
											}
										}
								);
						RoomActivity.this.currentDialog.show();
					}
				}
		);
	}

	/** UIスレッドでヒントテキストを更新するメソッド
	 * */
	@Override
	public void resetInput()
	{
		// Posts updateHintText, because the mask and delete-timer icons can change from other
		// threads.
		runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						RoomActivity.this.updateHintText();
					}
				}
		);
	}

	//============================================================ Cast Related
	public final void startCastSession(final long room_id)
	{
		// Keeps the first session. Later calls with another id return without change until
		// stopCastSession clears the field.
		synchronized(lock)
		{
			if(this.castSession != null)
			{
				return;
			}
			// The session is built on castListener. Callers pass the sender's user id here.
			this.castSession = new PeerSession(this.castListener, room_id);
		}
	}

	/**
	 * Stops and then releases the session while holding the lock, so forwardPacket can't use a
	 * released session. With no session it does nothing.
	 */
	public final void stopCastSession()
	{
		synchronized(lock)
		{
			if(this.castSession == null)
			{
				return;
			}
			this.castSession.stop();
			this.castSession.release();
			this.castSession = null;
		}
	}

	public final void releaseAudioStream()
	{
		// The field is read into a local once, and it is cleared in finally, so a failed stop
		// still leaves it null. onAudioStopped is called only when a stream existed.
		final AudioStream stream = this.audioStream;
		if(stream != null)
		{
			try
			{
				stream.stop();
			}
			catch(Throwable e)
			{
				e.printStackTrace();
			}
			finally
			{
				this.audioStream = null;
			}
			WelvorixLogic.getInstance().onAudioStopped();
		}
	}

	@Override
	public void onMenuDismissed()
	{
		// Closes everything over the chat list after a tap on it: keyboard, stamp menu, emoji menu
		// and carotene bar, in that order.
		if(Log.isEnabled())
		{
			Log.log("RoomActivity", "chatListView: onClick");
		}
		this.hideKeyboard();
		this.hideMenuView();
		this.hideNoticeView();
		this.animateCaroteneBar((CaroteneBarState) null);
	}

	/** ステータス表示を行い、部屋を一時停止するメソッド
	 * */
	@Override
	public void finishRoom()
	{
		// Shows the status overlay with its icon and elapsed time, then refreshes the cast buttons
		// through pauseRoom.
		this.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The status views are inflated from their stub on first use only;
						// inflating the same ViewStub a second time would fail.
						if(RoomActivity.this.overlayView == null)
						{
							initStatusViews(RoomActivity.this);
						}
						RoomActivity.this.roomIconImage.setVisibility(View.VISIBLE);
						RoomActivity.this.elapsedTimeView.setVisibility(View.VISIBLE);
						RoomActivity.this.pauseRoom();
					}
				}
		);
	}

	/*
	 *   静的メソッド
	 * ******************************************************************/
	public static void refreshUserState(final RoomActivity activity, final UserData user_data, final boolean cleared)
	{
		// Static relay to enterUserRoom, used by the user dialog listener in updateUser.
		activity.enterUserRoom(user_data, cleared);
	}

	@Override
	public void showLeaveDialog()
	{
		// Shows the room deletion dialog through DeleteRoomDialogTask on the UI thread.
		runOnUiThread(new DeleteRoomDialogTask(this));
	}

	/** キャスト人数超過ダイアログを表示するメソッド
	 * */
	@Override
	public void hideHeadline()
	{
		// Tells the user that too many members are casting. The button and cancelling both just
		// close the dialog.
		this.dismissCurrentDialog();

		// アクティビティが終了している場合は処理を中断
		if(this.isFinishing())
		{
			return;
		}

		this.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						RoomActivity.this.currentDialog =
								CommonVariable.getInstance().showConfirmDialogWithCancel(
										RoomActivity.this
										, R.string.room_cast_dialog_false_too_much_caster_title
										, R.string.room_cast_dialog_false_too_much_caster_message
										// 確認ボタン押下動作
										, new View.OnClickListener()
										{
											@Override
											public void onClick(final View v)
											{
												RoomActivity.this.dismissCurrentDialog();
											}
										}
										// キャンセル時の動作
										, new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(final DialogInterface dialog)
											{
												RoomActivity.this.dismissCurrentDialog();
											}
										}
								);
						RoomActivity.this.currentDialog.show();
					}
				}
		);
	}

	/**
	 * Attaches the chat list's context menu only in public rooms and removes it otherwise.
	 * onCreate registers it before calling this, so private rooms end without it.
	 */
	@Override
	public void updateStampShop()
	{
		// public部屋のみチャットリストのコンテキストメニューを有効にする
		if(this.roomLogic.isPublicRoom())
		{
			this.registerForContextMenu(this.chatList);
		}
		else
		{
			this.unregisterForContextMenu(this.chatList);
		}
	}

	@Override
	public void updateRoomStatus()
	{
		// Posts RefreshRoomInfoTask to the UI thread.
		runOnUiThread(new RefreshRoomInfoTask(this));
	}

	@Override
	public void dismissNotice()
	{
		// Closes the emoji menu, if it is open.
		this.hideNoticeView();
	}

	@Override
	public boolean isChatListening()
	{
		return this.chatListening;
	}

	@Override
	public void onKeyboardHidden()
	{
		// Only logs.
		if(Log.isEnabled())
		{
			Log.log("RoomBaseActivity", "onHideKeyboard");
		}
	}

	/** 絵文字一覧を先頭から引き下げたとき: the emoji panel closes, as the stamp panel does.
	 * */
	@Override
	public void onReachBottom()
	{
		// Called when the emoji list is pulled down from its top.
		this.hideNoticeView();
	}

	/** 表示中の最古のログより前のチャットログを読み込むメソッド
	 * */
	@Override
	public void onRefresh()
	{
		// Loads logs older than the first item in the adapter, using that item's post_at as the
		// lower bound. It does nothing while the adapter is empty.
		final ChatListAdapter adapter = this.chatAdapter;
		if(adapter != null && !adapter.isEmpty2())
		{
			final long postAt = this.chatAdapter.getChatLog(0).getPostAt();
			// Turns off the adapter's jump to the newest item, so that prepending older rows keeps
			// the reading position.
			this.chatAdapter.scrollToLatest = false;
			this.loadChatLogs(this.roomLogic.getRoomId(), true, postAt, -1L);
		}
	}

	public final boolean isIdle()
	{
		// True while the window has no focus and dialog24 is null. The packet callbacks drop their
		// input whenever this is true.
		return !this.isProcessing && this.dialog24 == null;
	}

	/** 外部キャッシュディレクトリ内の一時ファイルパスを作るメソッド
	 * */
	public final String createTempFilePath()
	{
		// The name is "tmp_" plus the current millis, e.g. "tmp_123456", so two calls in the same
		// millisecond give the same path.
		final String fileName = new StringBuilder("tmp_").append(System.currentTimeMillis()).toString();
		return new File(getExternalCacheDir(), fileName).getPath();
	}

	/**
	 * Opens the system picker for any openable file. Result 14 handles the answer, and the
	 * isFilePickerOpen flag blocks a second launch until then.
	 */
	@Override
	public void openFilePicker()
	{
		// ファイル選択画面の二重起動を防ぐ
		if(this.isFilePickerOpen)
		{
			return;
		}
		this.isFilePickerOpen = true;
		final Intent intent = new Intent("android.intent.action.GET_CONTENT");
		intent.setType("*/*");
		intent.addCategory("android.intent.category.OPENABLE");
		// Set before each launch of another screen; onActivityResult clears it again.
		BaseApplication.instance.skipPauseWork = true;
		startActivityForResult(intent, 14);
	}

	/** デバッグ用の時計: the time goes to the toolbar's subtitle. */
	public static void updateClock(final RoomActivity activity, final String time)
	{
		// Called by the debug clock task. It is skipped while there is no toolbar.
		if(activity.toolbar != null)
		{
			activity.toolbar.setSubtitle(time);
		}
	}

	/**
	 * Hides the keyboard; the stamp pager calls this on every scroll.
	 */
	public static void resetRoomLayout(final RoomActivity activity)
	{
		activity.hideKeyboard();
	}

	public static void reloadRoomData(final RoomActivity activity)
	{
		activity.hideKeyboard();
	}

	public static void reloadRoomState(final RoomActivity activity)
	{
		activity.hideKeyboard();
	}

	/**
	 * Closes the stamp menu and reports whether it was open.
	 */
	public static boolean isRoomEditable(final RoomActivity activity)
	{
		final boolean result;
		result = activity.hideMenuView();
		return result;
	}

	public static void reconnectRoom(final RoomActivity activity)
	{
		activity.hideKeyboard();
	}

	/**
	 * Rebuilds the input hint with the current mask and delete-timer icons.
	 */
	public static void refreshRoomUi(final RoomActivity activity)
	{
		activity.updateHintText();
	}

	/** ステータス表示ビューを展開するメソッド
	 * */
	public static void initStatusViews(final RoomActivity roomActivity)
	{
		// The status stub can be inflated only once, so callers check overlayView for null first.
		// The count text starts at roomLogic.restartIndex and the timer at "00:00".
		roomActivity.overlayView = ((ViewStub) roomActivity.findViewById(R.id.main_cast_room_status_stub)).inflate();
		roomActivity.titleText = roomActivity.overlayView.findViewById(R.id.main_cast_room_audience_text);
		roomActivity.titleText.setText(new StringBuilder("").append(roomActivity.roomLogic.restartIndex).toString());

		roomActivity.roomIconImage = roomActivity.overlayView.findViewById(R.id.main_cast_room_time);
		roomActivity.elapsedTimeView = roomActivity.overlayView.findViewById(R.id.main_cast_room_time_text);
		roomActivity.elapsedTimeView.setText("00:00");
	}

	/**
	 * Opens the cast view without animation; onWindowFocusChanged calls this 500 ms after the
	 * first focus.
	 */
	public static void showDefaultBars(final RoomActivity activity)
	{
		activity.animateCastView(true, false);
	}

	/**
	 * Returns the height of whichever bottom menu is visible, with the stamp menu first, or 0 when
	 * neither is visible. A menu not laid out yet reports 0 height, so it is measured with
	 * unspecified specs instead.
	 */
	public static int getOverlayHeight(final RoomActivity activity)
	{
		int height = 0;
		if(activity.stampMenuView != null && activity.stampMenuView.getVisibility() == View.VISIBLE)
		{
			if(activity.stampMenuView.getHeight() > 0)
			{
				height = activity.stampMenuView.getHeight();
			}
			else
			{
				activity.stampMenuView.measure(0, 0);
				height = activity.stampMenuView.getMeasuredHeight();
			}
		}
		else if(activity.bottomBarView2 != null && activity.bottomBarView2.getVisibility() == View.VISIBLE)
		{
			if(activity.bottomBarView2.getHeight() > 0)
			{
				height = activity.bottomBarView2.getHeight();
			}
			else
			{
				activity.bottomBarView2.measure(0, 0);
				height = activity.bottomBarView2.getMeasuredHeight();
			}
		}
		return height;
	}

	/** 表示中の下部ビューをもう一方に切り替えるメソッド
	 * */
	public static void toggleChatView(final RoomActivity activity)
	{
		// Both menus have to be inflated for the swap. When neither of them is visible, nothing
		// changes.
		if(activity.stampMenuView == null || activity.bottomBarView2 == null)
		{
			return;
		}

		final boolean stampMenuShown = activity.stampMenuView.getVisibility() == View.VISIBLE;
		final boolean bottomBarShown = activity.bottomBarView2.getVisibility() == View.VISIBLE;

		if(!stampMenuShown && !bottomBarShown)
		{
			return;
		}

		// The incoming menu gets focus before the visibility swap. Afterwards the list padding is
		// recomputed for the new menu height.
		if(stampMenuShown)
		{
			activity.bottomBarView2.requestFocus();
			activity.stampMenuView.setVisibility(View.GONE);
			activity.bottomBarView2.setVisibility(View.VISIBLE);
		}
		else
		{
			activity.stampMenuView.requestFocus();
			activity.bottomBarView2.setVisibility(View.GONE);
			activity.stampMenuView.setVisibility(View.VISIBLE);
		}

		activity.updateListPadding((Runnable) null);
	}

	/**
	 * ViewツリーのDrawableを再帰的に解放する。SwipeRefreshLayout 以下は対象外。
	 */
	public static void cleanupView(View view)
	{
		// Walks the tree depth-first, dropping image drawables and every background, including the
		// root's. Subtrees under a SwipeRefreshLayout are not visited. onDestroy runs this on the
		// root view.
		if(view instanceof android.widget.ImageButton)
		{
			((android.widget.ImageButton) view).setImageDrawable(null);
		}
		else if(view instanceof android.widget.ImageView)
		{
			((android.widget.ImageView) view).setImageDrawable(null);
		}
		view.setBackground(null);
		if(view instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup vg = (android.view.ViewGroup) view;
			int count = vg.getChildCount();
			for(int i = 0; i < count; i++)
			{
				View child = vg.getChildAt(i);
				if(!(child instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout))
				{
					cleanupView(child);
				}
			}
		}
	}
    public boolean unusedFlag = false;
    /**
     * Guard against opening a second chooser or file view. The launch points set it, and the
     * matching onActivityResult cases clear it.
     */
    public boolean imageChooserLaunched = false;

    @Override
    public void showReadStatus() {
        // Computed on the caller's thread before posting: the cast area is needed while casting or
        // in hero mode.
        final boolean isHeroEnabled = roomLogic.casting || roomLogic.isHeroMode();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hero mode shows the curtain, the frame and the status overlay, inflating the
                // overlay on first use. Otherwise all three are hidden, and the overlay only if it
                // exists.
                if (roomLogic.isHeroMode()) {
                    backgroundImage.setVisibility(View.VISIBLE);
                    tvFrame.setVisibility(View.VISIBLE);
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
                // LayoutRefreshTask is queued behind this runnable.
                roomActivity.runOnUiThread(new LayoutRefreshTask(roomActivity));
                if (isHeroEnabled) {
                    // The cast container is shown only on the change from GONE. While casting, a
                    // scroll to the last item follows 500 ms later, after the new layout.
                    if (castContainer.getVisibility() == View.GONE) {
                        castContainer.setVisibility(View.VISIBLE);
                        if (roomActivity.isCasting) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (roomActivity.chatList == null) return;
                                    // isInForeground is false only for the duration of the scroll
                                    // call and is then restored.
                                    boolean stash = roomActivity.isInForeground;
                                    roomActivity.isInForeground = false;
                                    roomActivity.chatLayoutManager.scrollToPosition(roomActivity.chatAdapter.getItemCount() - 1);
                                    roomActivity.isInForeground = stash;
                                }
                            }, 500);
                        }
                    }
                } else {
                    // Hidden whenever neither casting nor hero mode is on.
                    castContainer.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * The default theme uses the fixed default_bg_color; other themes take tabIndicatorColor from
     * the theme. Used as the root background and as the fill behind captures.
     */
    public final int getIndicatorColor() {
        if (getThemeIndex() == SettingThemeLogic.Theme.DEFAULT.getIndex()) {
            return ContextCompat.getColor(getApplicationContext(), R.color.default_bg_color);
        }
        return AppUtils.resolveThemeColor(getTheme(), R.attr.tabIndicatorColor);
    }

    @Override
    public void loadOlderChatLogs() {
        // The spinner is stopped after 1500 ms whatever the outcome.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        }, 1500L);
        long value = roomLogic.getRoomId();

        SqliteWrapper instance = SqliteWrapper.getInstance();
        // get last chat log from database (down order)
        ChatLogData lastChatLog = instance.getBoundaryChatLog(getApplicationContext(), value, false, -1L);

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

        // lastPostId of 1 or less, including -1 when nothing has been shown, means everything has
        // been read.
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
            ArrayList<ChatLogData> chatLogs = instance.getChatLogs(getApplicationContext(), value, 30L, -1L, lastPostAt);
            // if not found
            if (chatLogs.isEmpty()) {
                // request more data to server
                roomLogic.requestChatLogBefore(lastPostId);
                return;
            }

            // find the lowest post id among them
            for (ChatLogData chatLog : chatLogs) {
                if (chatLog.getPostId() <= 0) {
                    continue;
                }
                if (currentPostId <= (long) chatLog.getPostId())
                    continue;
                currentPostId = chatLog.getPostId();
                currentPostAt = chatLog.getPostAt();
            }

            // find post id for old data
            final ArrayList<ChatLogData> existingChatLogs = new ArrayList<>();
            // start from post id - 1
            for(int index = lastPostId - 1; index >= currentPostId; index--) {
                boolean needsRequest = true;
                for (ChatLogData data : chatLogs) {
                    if (data.getPostId() == index) {
                        existingChatLogs.add(data);
                        // A masked row with empty content is kept, but it is still requested from
                        // the server, because the loop breaks before needsRequest is cleared.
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
            lastPostId = currentPostId;
            lastPostAt = currentPostAt;
            // request image data
            roomLogic.requestImagesFromLogs(existingChatLogs);
            // for each chat log
            for(ChatLogData existingCL : existingChatLogs) {
                // if chat log cannot be displayed
                if (!roomLogic.isDisplayablePostType(existingCL.getPostType()) || instance.isFriendBlocked(getApplicationContext(), existingCL.getPostBy()))
                    continue;
                // add it into chat view
                appendChatLogWithFlags(existingCL, false, true);
            }
        }
    }

    /**
     * Gives 0 outside hero mode or while the cast container is gone; otherwise it returns the
     * container's laid-out height.
     */
    public final int getHeaderHeight() {
        if (!roomLogic.isHeroMode()) {
            return 0;
        }
        if (castContainer == null || castContainer.getVisibility() == View.GONE) {
            return 0;
        }
        return castContainer.getHeight();
    }

    /**
     * onBackPressed uses the result, so that back closes the emoji menu instead of leaving the
     * room.
     */
    public final boolean hideNoticeView() {
        // List padding is recomputed after hiding, and true means a view was closed.
        if (bottomBarView2 != null && bottomBarView2.getVisibility() == View.VISIBLE) {
            bottomBarView2.setVisibility(View.GONE);
            updateListPadding((Runnable) null);
            return true;
        }
        return false;
    }

    @Override
    public void openCurtainChooser() {
        if (this.imageChooserLaunched) {
            return;
        }
        this.imageChooserLaunched = true;
        runOnUiThread(new Runnable() {
            public void run() {
                Intent intent = new Intent("android.intent.action.PICK");
                intent.setType("image/*");
                // Prepared first, so the capture intent can carry cameraImageUri as its output
                // target.
                prepareCameraOutput();
                Intent intentCapture = new Intent("android.media.action.IMAGE_CAPTURE");
                intentCapture.putExtra("output", cameraImageUri);
                Intent chooser = Intent.createChooser(intent, null);
                chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{intentCapture});
                BaseApplication.instance.skipPauseWork = true;
                startActivityForResult(chooser, 4);
            }
        });
    }

    /**
     * Same pattern as hideNoticeView, for the stamp menu: it returns true when it closed the menu.
     */
    public final boolean hideMenuView() {
        if (stampMenuView != null && stampMenuView.getVisibility() == View.VISIBLE) {
            stampMenuView.setVisibility(View.GONE);
            updateListPadding((Runnable) null);
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The superclass runs first; only ACTION_DOWN on the volume keys changes the result.
        boolean result = super.dispatchKeyEvent(event);
        int volume;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            //noinspection SwitchStatementWithoutDefaultBranch
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    try {
                        // Volume keys change the voice call stream one step at a time; the new
                        // value is clamped to 0 through the stream maximum.
                        volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
                        int streamVolume = volume < 0 ? 0 : volume;
                        if (streamVolume > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                            streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        }
                        // The UI warnings flag is passed when a wired headset is on.
                        int flags = audioManager.isWiredHeadsetOn() ? AudioManager.FLAG_SHOW_UI_WARNINGS : 0;
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, streamVolume, flags);
                        // The speaker icon shows the off drawable at volume 0. It is tinted white
                        // to match the toolbar.
                        MenuItem findMenuItem = findMenuItem(MenuEnum.SPEAKER);
                        if (findMenuItem != null) {
                            Drawable drawable = getDrawable(streamVolume > 0 ? MenuEnum.SPEAKER.getOnDrawable()
                                    : MenuEnum.SPEAKER.getOffDrawable());
                            drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                            findMenuItem.setIcon(drawable);
                        }
                        RoomListener roomWindow = roomLogic.roomWindow;
                        if (roomWindow != null) {
                            roomWindow.refreshState();
                        }
                        // Volume keys are reported as handled even when changing the volume threw.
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
        // Reconnects the app's connection with the RECONNECT type.
        connect(AllBaseActivity.LC_CONNECT_TYPE.RECONNECT);
    }

    /**
     * Builds the carotene bar once from its stub and wires each attachment button. Callers check
     * carotenBarView for null first, because the stub can be inflated only once.
     */
    public final void initCaroteneBar() {
        // stub for carotene bar bar view
        ViewStub stub = (ViewStub) findViewById(R.id.carotene_bar_stub);
        carotenBarView = stub.inflate();

        runOnUiThread(new AttachButtonsUpdateTask(this));

        Button secretShoot = carotenBarView.findViewById(R.id.camera);
        // Attachment buttons share one order: prepareAttachment, then a busy check, then
        // beginAttachment, and only then does the room window launch the chooser.
        secretShoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomLogic logic = roomLogic;
                if (logic.roomWindow != null) {
                    logic.prepareAttachment();
                    if (!logic.isAttachmentBusy()) {
                        logic.beginAttachment();
                        logic.roomWindow.launchCameraChooser();
                    }
                }
            }
        });

        imageButton = carotenBarView.findViewById(R.id.image);
        // Registered so that openContextMenu on this button shows the image menu built in
        // onCreateContextMenu.
        registerForContextMenu(imageButton);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomLogic logic = roomLogic;
                if (logic.roomWindow != null) {
                    logic.prepareAttachment();
                    if (!logic.isAttachmentBusy()) {
                        logic.beginAttachment();
                        logic.roomWindow.launchImageChooser();
                    }
                }
            }
        });

        carotenBarView.findViewById(R.id.location)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bar is slid out at once. Then a location is sent with 0.0, 0.0, a
                        // null name and zoom 1, unless an attachment is busy.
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
                        // The movie menu opens when sending files in group rooms is enabled, or in
                        // a private room; any other room calls roomLogic.stopCast.
                        if (RoomLogic.sendFileInGroupRoomEnabled || roomLogic.isPrivateRoom()) {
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
                                // The file button calls roomLogic.startCast.
                                roomLogic.startCast();
                            }
                        });
        carotenBarView.findViewById(R.id.contact)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The contact button slides the bar out first, then opens the contact
                        // chooser under the same attachment checks as the other buttons.
                        instantOutCaroteneBar(RoomActivity.this);
                        RoomLogic logic = roomLogic;
                        if (logic.roomWindow != null) {
                            logic.prepareAttachment();
                            if (!logic.isAttachmentBusy()) {
                                logic.beginAttachment();
                                logic.roomWindow.openContactChooser();
                            }
                        }
                    }
                });
    }

    /**
     * Inflates the stamp menu when needed, sizes its pager, and prepares the tab adapter. The
     * adapter is not attached here; hideAll attaches it each time the menu opens.
     */
    public final void initStampTabs() {
        if (Log.isEnabled()) {
            Log.warn("RoomActivity", "initStampTabs");
        }

        if (stampMenuView == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.stamp_menu_stub);
            stampMenuView = viewStub.inflate();
        }
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        this.viewPager = viewPager;
        // The pager is a third of the screen height, e.g. 1920 gives 640 px.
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

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                RoomActivity.resetRoomLayout(RoomActivity.this);
            }

            @Override
            public void onPageSelected(int position) {
                if (Log.isEnabled()) {
                    Log.warn("RoomActivity", "onPageSelected:" + position);
                }
                // The selected tab's stamp id is saved as LastFocusedStampId; hideAll reads it
                // back to reopen on the same tab.
                AndroidStampData focusedAndroidStampData = pagerAdapter.getStampAt(position);
                long stampId = -1L;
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
                    // Switches from the stamp menu to the emoji menu.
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
        // Only acts when the chat input has focus. Keyboards raised for other fields are ignored.
        if (getCurrentFocus() != inputText) {
            return;
        }
        if (Log.isEnabled()) {
            Log.log("RoomActivity", "onShowKeyboard");
        }
        // The base class's global layout listener is removed once, on the first keyboard show for
        // the input.
        if (listening) {
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            listening = false;
        }
        // Scrolls to the newest item, so the last message stays above the keyboard.
        chatLayoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    @Override
    public void onReady() {
        // Collapses the cast view when RoomLogic reports ready. animateCastView returns at once
        // unless hero mode is on without casting.
        animateCastView(false, false);
    }

    /**
     * Called from onRestart; it only logs.
     */
    public final void restartCore() {
        if (Log.isEnabled()) Log.info("RoomActivity", "onRestartCore");
        AndroidVpxVideoView videoView = this.videoView;
        if (videoView != null && videoView == null) throw null;
    }
    /**
     * Orientation last applied. onOrientationChanged compares new values against it, and the
     * layout code picks portrait or landscape sizes from it.
     */
    public int orientation;
    public ImageView iconView;
    public Button leftButton;
    public Button centerButton;
    public Button rightButton;
    public ImageView badgeView;
    public boolean chatScrolled   = false;

    /**
     * Pumpkin button states with their drawables. The index values are 0, 2 and 99.
     */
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
         * Returns OTHER for any unknown index, e.g. 1.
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

    /**
     * Toggles the stamp menu from the stamp button. Both menus are inflated on first use, and the
     * emoji menu is always closed.
     */
    @Override
    public void hideAll() {
        if (Log.isEnabled()) Log.log(RoomActivity.class.getSimpleName(), "onToggleStampMenuVisibility");
        if (stampMenuView == null){
            this.initStampTabs();
        }

        if (bottomBarView2 == null){
            if(Log.isEnabled()) Log.warn(RoomActivity.class.getSimpleName(), "initEmojiTabs");
            bottomBarView2 = ((ViewStub) this.findViewById(R.id.emoji_menu_stub)).inflate();
            ViewPager emojiViewPager = (ViewPager) this.findViewById(R.id.emojiViewPager);
            emojiViewPager.getLayoutParams().height = this.screenHeight / 3;

            EmojiPagerAdapter emojiAdapter = new EmojiPagerAdapter(this.getSupportFragmentManager(), this);

            // Tab i gets category i, so the category list must have at least as many entries as
            // the pager has tabs.
            ArrayList<String> categories = TextUtils2.cachedList;
            ArrayList wordGroups = TextUtils2.wordGroups;

            TabLayout emojiTabs = (TabLayout) findViewById(R.id.emoji_tabs);
            emojiAdapter.emojiData = wordGroups;
            emojiViewPager.setAdapter(emojiAdapter);
            emojiAdapter.notifyDataSetChanged();
            emojiTabs.setupWithViewPager(emojiViewPager);

            emojiTabs.setTabGravity(TabLayout.GRAVITY_FILL);

            for (int i = 0; i < emojiTabs.getTabCount(); ++i) {
                TabLayout.Tab tab = emojiTabs.getTabAt(i);
                if(tab != null) tab.setText(categories.get(i));
            }

            emojiViewPager.addOnPageChangeListener(new RoomPageListener(RoomActivity.this));

            ImageButton stampButton = (ImageButton) findViewById(R.id.to_stamp);
            stampButton.setOnClickListener(new RoomActivityClickListener(this));
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animateCaroteneBar(RoomActivity.this, (CaroteneBarState) null);
                // While a menu is open, the window does not resize for the keyboard, and the
                // keyboard stays hidden.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                        | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                RoomActivity.this.hideKeyboard();

                RoomActivity.this.inputText.clearFocus();
                RoomActivity.this.stampMenuView.requestFocus();

                // True when either menu is open. If the emoji menu alone was open, the stamp menu
                // stays closed below and the emoji menu is hidden, so both end closed.
                boolean shown = (stampMenuView.getVisibility() == View.VISIBLE) || (bottomBarView2.getVisibility() == View.VISIBLE);
                if(!shown) {
                    // Blocks the UI thread for 50 ms before a menu opens.
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                }

                if (shown) {
                    stampMenuView.setVisibility(View.GONE);
                }else {
                    // The adapter is re-sorted and attached on each open. DrawOnceListener gets
                    // the last focused tab's position, so that tab is selected on the next draw.
                    pagerAdapter.sortByLastUsed(getApplicationContext());
                    viewPager.setAdapter(pagerAdapter);
                    tabLayout.setupWithViewPager(viewPager);
                    pagerAdapter.applyTabIcons(getApplicationContext(), getLayoutInflater());
                    final int lastPosition = pagerAdapter.findLastFocusedPosition(getApplicationContext());
                    tabLayout.getViewTreeObserver().addOnDrawListener(new DrawOnceListener(RoomActivity.this, lastPosition));

                    stampMenuView.setVisibility(View.VISIBLE);
                }

                bottomBarView2.setVisibility(View.GONE);

                // Once the stamp menu opens, scroll the chat to its last entry
                final Runnable runnable = !shown ? new Runnable() {
                    @Override
                    public void run() {
                        chatLayoutManager.scrollToPosition(RoomActivity.this.chatAdapter.getItemCount() - 1);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                } : null;

                updateListPadding(runnable);
            }
        });
    }

    /**
     * Paired with stopCore: onStart calls this method, and onStop calls stopCore.
     */
    public final void startCore() {
        if (Log.isEnabled()) Log.debug(RoomActivity.class.getSimpleName(), "onStartCore");

        // The orientation listener is created and enabled only once; onDestroy disables it.
        if (this.orientationListener == null){
            this.orientationListener = new RoomOrientationListener(this, this, SensorManager.SENSOR_DELAY_UI);
            this.orientationListener.enable();
        }

        RoomLogic logic = this.roomLogic;
        // A new tick timer is started only if stopCore cancelled the last one. It fires every 100
        // ms from now, with tickCount reset to 10.
        if (logic.tickTimer == null) {
            Timer timer = logic.tickTimer = new Timer();
            logic.tickCount = 10;
            timer.scheduleAtFixedRate(new RoomTickTask(logic), 0L, 100L);
        }
        CameraAudioCapture.INSTANCE.resumeRecording();

        // Without camera permission, the request dialog is shown, and permission result 4 starts
        // the camera later. With permission, the camera starts on a worker thread.
        if (!PermissionManager.hasPermission((Context) this, PermissionManager.PERMISSION.CAMERA)) {
            onPermissionResult(PermissionManager.PERMISSION.CAMERA);
        } else {
            this.startCameraInBackground();
        }
    }

    @Override
    public void onUserJoined(final long userId) {
        // Nothing happens before the renderer exists.
        if (RoomActivity.this.videoRenderer == null) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                    // Removes the user's placeholder, if there is one, from both the map and the
                    // cast container.
                    if (guestViews.indexOfKey(userId) < 0){
                        return;
                    }

                    final RelativeLayout layout = guestViews.get(userId);
                    RoomActivity.this.guestViews.remove(userId);
                    RoomActivity.this.castContainer.removeView(layout);
                }
            });
    }

    /**
     * Undoes startCore. Audio is released, cast state is reset when no call is active, the tick
     * timer is cancelled, frames are flushed, peers are stopped, and RoomRefreshRunnable then runs
     * on a new thread.
     */
    public final void stopCore() {
        if (Log.isEnabled()) Log.debug(RoomActivity.class.getSimpleName(), "onStopCore");

        this.releaseAudioStream();

        // The cast state is kept while a call is active.
        if (!CallManager.getInstance().hasCallLogic()){
            this.roomLogic.setPopCastState(false, false, false);
        }

        RoomLogic logic = this.roomLogic;
        Timer timer = logic.tickTimer;
        if (timer != null) {
            // The timer is cancelled and then nulled, so the next startCore starts a new one.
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

        this.stopCastSession();
        (new Thread(new RoomRefreshRunnable(RoomActivity.this))).start();
    }

    /**
     * After 300 ms, an endless one-second pulse scales chatPanel. It starts on emptyView, and the
     * first repeat switches it to firstPulseView, so the two rings start one second apart.
     */
    public final void startPulseAnimation() {
        synchronized (this.animationLock) {
            this.animationTimer = new Timer();
            this.animationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RoomActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Built on the UI thread, since ValueAnimator runs on the thread that
                            // starts it.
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
                                                // The panel's tag is read as text; only a panel
                                                // tagged alpha_on also fades out, as 1 minus the
                                                // animated value.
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
                                    ++this.repeats;
                                    // Runs only on the first repeat; later repeats keep scaling
                                    // firstPulseView.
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

    /**
     * Puts the given text in the chat input and updates the pumpkin icon for it.
     */
    @Override
    public void setTitle(String title){
        this.inputText.setText(title);
        this.showStampShop();
    }

    /** The word the server refused a text for, shown before the NG-word notice. */
    @Override
    public void showNgWord(String ngWord) {
        Toast.makeText(getApplicationContext(), ngWord, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stops the pulse. Both ring views become INVISIBLE, so they keep their place in the layout.
     */
    public final void stopPulseAnimation() {
        synchronized (this.animationLock) {
            this.animationTimer.cancel();
            if (this.animator2 != null && this.animator2.isRunning()) {
                this.animator2.cancel();
            }

            this.animator2 = null;
            this.chatPanel = null;
            this.firstPulseView.setVisibility(View.INVISIBLE);
            this.emptyView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Picks the pumpkin icon: a member who may post and has typed text gets SEND, a member with
     * empty input gets CAST, and anyone who may not post gets SEND.
     */
    @Override
    public void showStampShop(){
        if(Log.isEnabled()) Log.log(RoomActivity.class.getSimpleName(), "setPumpkinButtonDrawable");

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final EditText editText = (EditText) findViewById(R.id.sendPacketContent);

                CastEnum index = RoomActivity.this.roomLogic.canPostMessage()
                                ? editText.getText().toString().length() > 0 ? CastEnum.SEND : CastEnum.CAST
                                : CastEnum.SEND;
                RoomActivity.this.avatarImage.setImageResource(index.getDrawable());
            }
        });
    }

    /**
     * Sizes the cast container for the current orientation, then moves the list's top padding and
     * the refresh spinner below it.
     */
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
                    // Portrait uses 16:9 of the screen width, e.g. 1080 gives 607 px.
                    params.height = (int) ((float) size.x * 9.0F / 16.0F); // 16:9 ratio
                }else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape fills the height left after the toolbar and the area above the
                    // visible frame.
                    params.height = size.y;
                    params.height -= toolbar.getHeight();
                    params.height -= getVisibleTop((Activity) RoomActivity.this);
                }

                ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) appBar.getLayoutParams();

                castContainer.setLayoutParams(params);

                // getHeaderHeight reads the container's laid-out height, so this padding uses the
                // size from the last layout pass.
                chatList.setPadding(0, params2.topMargin + appBar.getMeasuredHeight() + getHeaderHeight(),
                        0, chatList.getPaddingBottom());

                // The spinner travels from 20 dp above to 44 dp below the header; at density 3
                // that is 60 and 132 px.
                refreshLayout.setProgressViewOffset(false,
                        getHeaderHeight() - (int) (20.0F * density),
                        getHeaderHeight() + (int) (44.0F * density));
            }
        });
    }

    /**
     * Tells the user that a guest's casting was stopped. Both the button and cancelling just close
     * the dialog.
     */
    @Override
    public void hideStampShop() {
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

    /**
     * The hint is the post hint plus a space, followed by one icon for each active room setting.
     * Each icon replaces a space just appended and is sized to the input's line height, so with
     * both on the hint reads as the text, a space, a mask icon and a timer icon.
     */
    public final void updateHintText() {
        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(this.getString(R.string.room_post_hint));

        final long roomId = this.roomLogic.getRoomId();
        boolean isMaskOn = this.isRoomMasked(roomId);
        boolean isDeleteTimerOn = (this.getDeleteTimer(roomId) != 0);
        spannable.append(" ");

        if (isMaskOn) {
            spannable.append(" ");
            Drawable d = getResources().getDrawable(R.drawable.room_mask_on, getTheme());
            d.setColorFilter(ContextCompat.getColor( this.getApplicationContext(), R.color.hint_color), PorterDuff.Mode.SRC_ATOP);
            d.setBounds(0, 0, inputText.getLineHeight(), inputText.getLineHeight());
            spannable.setSpan(new ImageSpan(d), spannable.length() - 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (isDeleteTimerOn) {
            spannable.append(" ");
            Drawable d = getResources().getDrawable(R.drawable.room_delete_timer_on, getTheme());
            d.setColorFilter(ContextCompat.getColor( this.getApplicationContext(), R.color.hint_color), PorterDuff.Mode.SRC_ATOP);
            d.setBounds(0, 0, inputText.getLineHeight(), inputText.getLineHeight());
            spannable.setSpan(new ImageSpan(d), spannable.length() - 1, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        this.inputText.setHint(spannable);
    }

    /**
     * Hides the input bar in landscape. In portrait it sets the list's bottom padding to bar
     * height plus bottom margin plus any open menu.
     */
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
                if (RoomActivity.this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    RoomActivity.this.postBar.setVisibility(View.GONE);
                } else {
                    RoomActivity.this.postBar.setVisibility(View.VISIBLE);
                    // Example at density 2 before layout: 96 px for the bar, plus a 0 margin, plus
                    // a 640 px menu, gives 736 px of padding.
                    final int postHeight = (postBar.getHeight() == 0) ? (int) (48 * density) : postBar.getHeight();
                    final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomBarView.getLayoutParams();
                    children += (postHeight + params.bottomMargin);
                    children += getOverlayHeight(RoomActivity.this);
                }

                // Landscape leaves the padding at 0.
                chatList.setPadding(0, chatList.getPaddingTop(), 0, children);
            }
        });
    }
     public boolean refreshing = false ;

     /**
      * Opens the gallery picker; result 1 receives the pick. MATCH_ALL on Android 6 and later
      * counts every handler, not only the default ones.
      */
     @Override
     public void launchImageChooser() {
     	if (imageChooserLaunched) return ;

     	imageChooserLaunched = true ;

         Intent intent_media = new Intent(Intent.ACTION_PICK);
         intent_media.setType("image/*");
         List<ResolveInfo> mediaList = getPackageManager().queryIntentActivities(intent_media,
                 Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);

         if(Log.isEnabled()) Log.warn("RoomActivity", AppUtils.newBuilderWith("launchImageChooser size:").append(mediaList.size()).toString());

         BaseApplication.instance.skipPauseWork = true ;

         // A single handler is launched directly; several get a chooser.
         if (mediaList.size() == 1) {
             startActivityForResult(intent_media, 1);
         } else if(mediaList.size() > 1) {
             startActivityForResult(Intent.createChooser(intent_media, null), 1);
         }
     }

     /**
      * Builds and shows the confirmation dialog for either cameraImagePath or cameraImageUri. It
      * returns early without a dialog when the file's name or size can't be read, or when copying
      * an image fails.
      */
     public final void showSendFileDialog() {
         // Resolves the chosen content to a file path when it can, and reads name, size and MIME
         // type. It shows a preview when one can be made, then asks for confirmation; OK goes to
         // ImageSaveClickListener.
         Uri fileUri = cameraImageUri ;
         if(Log.isEnabled()) Log.warn("RoomActivity", " FILE_CHOOSER_RESULTCODE:" + fileUri + " currentPhotoPath:" + cameraImagePath);

         String path = cameraImagePath ;
         Bitmap bitmap = null ;
         String copiedPath = null ;

         // resolves a file system path for document, content and file URIs
         if (path == null) {
             if (DocumentsContract.isDocumentUri(this, fileUri)) {
                 if ("com.android.externalstorage.documents".equals(fileUri.getAuthority())) {
                     // An external storage id such as "primary:Download/a.pdf" becomes the storage
                     // root plus "/Download/a.pdf". Other volumes leave the path null.
                     String[] split = DocumentsContract.getDocumentId(fileUri).split(":");
                     if ("primary".equalsIgnoreCase(split[0])) {
                         path = Environment.getExternalStorageDirectory() + "/" + split[1];
                     }
                 } else if ("com.android.providers.downloads.documents".equals(fileUri.getAuthority())) {
                     String documentId = DocumentsContract.getDocumentId(fileUri);
                     if (!TextUtils.isEmpty(documentId)) {
                         // A "raw:" id already is the path. Other ids are numeric rows of the
                         // public downloads table, and a failed lookup leaves the path null.
                         if (documentId.startsWith("raw:")) {
                             path = documentId.replaceFirst("raw:", "");
                         } else {
                             try {
                                 path = AppUtils.getDataColumn(this,
                                         ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                                         Long.parseLong(documentId)), null, null);
                             } catch (Exception e) {
                                 e.printStackTrace();
                                 path = null;
                             }
                         }
                     }
                 } else if ("com.android.providers.media.documents".equals(fileUri.getAuthority())) {
                     // A media id such as "image:42" is looked up as row 42 in the images, video
                     // or audio table, chosen by its prefix.
                     String[] split = DocumentsContract.getDocumentId(fileUri).split(":");
                     String type = split[0];
                     path = AppUtils.getDataColumn(this,
                             "image".equals(type) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                             : "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                             : "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null, "_id=?",
                             new String[]{split[1]});
                 }
             } else if ("content".equalsIgnoreCase(fileUri.getScheme())) {
                 path = AppUtils.getDataColumn(this, fileUri, null, null);
             } else if ("file".equalsIgnoreCase(fileUri.getScheme())) {
                 path = fileUri.getPath();
             }
         }

         File file ;
         if (path == null) {
             file = null ;
         } else {
             file = new File(path);
         }

         long querySize = 0L ;
         String name = null ;
         // Without a path, the display name and size come from the provider. A null name or a size
         // of 0 or less ends the method without a dialog.
         if (file == null) {
             Cursor cursor = null ;
             try {
                 cursor = getContentResolver().query(fileUri, null, null, null, null);
                 if (cursor != null) {
                     int nameIndex = cursor.getColumnIndex("_display_name");
                     int sizeIndex = cursor.getColumnIndex("_size");
                     cursor.moveToFirst();
                     name = cursor.getString(nameIndex);
                     querySize = cursor.getLong(sizeIndex);
                     if (name == null || querySize <= 0L) {
                         return ;
                     }
                 }
             } catch (Exception e) {
                 e.printStackTrace();
                 return ;
             } finally {
                 if (cursor != null) {
                     cursor.close();
                 }
             }
         }

         long size = file != null ? file.length() : querySize ;
         if (file != null) {
             name = file.getName();
         }

         // The extension is taken after the last dot, so "a.tar.gz" gives "gz". A name without a
         // dot gives the MIME text "undefined".
         int dotIndex = name.lastIndexOf('.');
         String extension ;
         if (dotIndex >= 0) {
             extension = name.substring(dotIndex + 1);
         } else {
             extension = null ;
         }

         String mime ;
         if (extension == null) {
             mime = null ;
         } else {
             mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
         }
         if (mime == null) {
             mime = "undefined" ;
         }

         // Units step by 1000, and only above 1000. Example: 1234567 bytes shows as "1.2 MB", 1000
         // as "1000.0 Byte", and 1500 as "1.5 KB".
         double displaySize = size ;
         String unit ;
         if (displaySize > 1000.0) {
             displaySize /= 1000.0;
             if (displaySize > 1000.0) {
                 displaySize /= 1000.0;
                 unit = "MB" ;
             } else {
                 unit = "KB" ;
             }
         } else {
             unit = "Byte" ;
         }
         // String.format uses the default locale, so the decimal mark follows the device setting.
         String sizeText = String.format("%.1f %s", displaySize, unit);

         if (Log.isEnabled()) {
             Log.warn("RoomActivity", " FILE_CHOOSER_RESULTCODE:FILE " + name);
             Log.warn("RoomActivity", " FILE_CHOOSER_RESULTCODE:MIME " + mime);
             Log.warn("RoomActivity", " FILE_CHOOSER_RESULTCODE:SIZE " + sizeText);
         }

         View view = getLayoutInflater().inflate(com.veldevo.welvorix.android.R.layout.send_file_dialog, null);
         ((TextView) view.findViewById(com.veldevo.welvorix.android.R.id.name)).setText(name);
         ((TextView) view.findViewById(com.veldevo.welvorix.android.R.id.mime)).setText(mime);
         ((TextView) view.findViewById(com.veldevo.welvorix.android.R.id.size)).setText(sizeText);
         ImageView thumbnailView = (ImageView) view.findViewById(com.veldevo.welvorix.android.R.id.thumbnail);

         if (mime.indexOf("image") >= 0) {
             if (path == null) {
                 // copies the content to a local file to decode a sampled preview from it
                 copiedPath = createTempFilePath();
                 if (!FileDataManager.copyUriToFile(this, fileUri, copiedPath)) {
                     return ;
                 }

                 FileInputStream stream = null ;
                 try {
                     stream = new FileInputStream(copiedPath);
                     FileDescriptor fd = stream.getFD();
                     BitmapFactory.Options options = new BitmapFactory.Options();
                     options.inSampleSize = 1;
                     // The first pass reads only the bounds. The second decodes with the sample
                     // size that computeSampleSize gives for those bounds.
                     options.inJustDecodeBounds = true;
                     BitmapFactory.decodeFileDescriptor(fd, null, options);
                     if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {
                         options.inSampleSize = AppUtils.computeSampleSize(options, 320, 196608);
                         options.inJustDecodeBounds = false;
                         options.inDither = false;
                         options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                         bitmap = BitmapFactory.decodeFileDescriptor(fd, null, options);
                     }
                 } catch (IOException e) {
                     e.printStackTrace();
                 } catch (OutOfMemoryError e) {
                     e.printStackTrace();
                 } finally {
                     if (stream != null) {
                         try {
                             stream.close();
                         } catch (IOException e) {
                             e.printStackTrace();
                         }
                     }
                 }
             } else {
                 try {
                     ContentResolver contentResolver = getContentResolver();
                     // A local image is matched to its media row by _data, and thumbnail kind 1
                     // (MINI_KIND) is taken for it.
                     Cursor thumbnailCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                             "_data = ?", new String[]{path}, null);
                     if (thumbnailCursor == null) {
                         throw new Exception("cursor == null");
                     }
                     if (thumbnailCursor.moveToFirst()) {
                         bitmap = MediaStore.Images.Thumbnails.getThumbnail(contentResolver,
                                 thumbnailCursor.getLong(thumbnailCursor.getColumnIndex("_id")), 1, null);
                     } else {
                         bitmap = null ;
                     }
                     thumbnailCursor.close();
                 } catch (Exception e) {
                     e.printStackTrace();
                 }

                 // Without a media row, the whole content is read and decoded to fit within 440 by
                 // 440.
                 if (bitmap == null) {
                     ContentResolver contentResolver = getContentResolver();
                     try {
                         byte[] bytes = FileDataManager.readAll(contentResolver, fileUri);
                         bitmap = bytes != null ? AppUtils.decodeScaledBitmap(bytes, 440, 440) : null;
                     } catch (Exception e) {
                         bitmap = null ;
                     }
                 }
             }
         } else if (mime.indexOf("video") >= 0) {
             if (path != null) {
                 // A local video gets its thumbnail from the file. Content without a path gets a
                 // frame from MediaMetadataRetriever instead; a negative time lets it pick any
                 // representative frame.
                 bitmap = ThumbnailUtils.createVideoThumbnail(path, 1);
             } else {
                 MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                 try {
                     retriever.setDataSource(this, fileUri);
                     bitmap = retriever.getFrameAtTime(-1L);
                 } catch (RuntimeException e) {
                     bitmap = null ;
                 } finally {
                     try {
                         retriever.release();
                     } catch (IOException | RuntimeException e) {
                         // a failed release is ignored
                     }
                 }

                 if (bitmap != null) {
                     int width = bitmap.getWidth();
                     int height = bitmap.getHeight();
                     int max = Math.max(width, height);
                     // The longest side is capped at 512 px, e.g. 1920x1080 becomes 512x288.
                     if (max > 512) {
                         float scale = 512.0F / max;
                         bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(scale * height),
                                 true);
                     }
                 }
             }
         }

         if (bitmap == null) {
             // With no preview, the thumbnail view is removed from the layout.
             thumbnailView.setVisibility(View.GONE);
         } else {
             thumbnailView.setImageBitmap(bitmap);
         }

         // The old dialog is closed before the finishing check, so a finishing activity ends with
         // no dialog at all.
         dismissCurrentDialog();
         if (isFinishing()) {
             return ;
         }

         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(com.veldevo.welvorix.android.R.string.room_send_file_check);
         // puts the inflated file summary into the dialog
         builder.setView(view);
         // The dialog can't be dismissed by cancelling (setCancelable(false)), so only the two
         // buttons close it.
         builder.setPositiveButton(getString(com.veldevo.welvorix.android.R.string.decision_ok),
                 new ImageSaveClickListener(this, bitmap, copiedPath, name, sizeText, path, fileUri));
         builder.setNegativeButton(getString(com.veldevo.welvorix.android.R.string.decision_cancel),
                 new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 RoomActivity.this.dismissCurrentDialog();
             }
         });
         builder.setCancelable(false);
         (currentDialog = builder.create()).show();
     }
	/**
	 * Set by resumeRoom while the posted images screen is open; every activity result clears it.
	 */
	public boolean isLaunchingPostedImages = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		BaseApplication.instance.skipPauseWork = false;
		if (Log.isEnabled()) {
			Log.warn("RoomActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
		}
		isLaunchingPostedImages = false;
		Uri uri = null;
		Bundle bundle = null;
		Object result = null;
		switch (requestCode) {
			case 0: {
				// The carotene bar is built if needed and hidden. The room window then gets the
				// current display state, and the room status is refreshed.
				if (carotenBarView == null) {
					initCaroteneBar();
				}
				carotenBarView.setVisibility(View.GONE);
				roomLogic.endExternalActivity();
				RoomLogic logic = roomLogic;
				RoomListener listener = logic.roomWindow;
				if (listener != null) {
					listener.onRoomDataUpdated(logic.displayState);
				}
				updateRoomStatus();
				break;
			}
			case 1:
				// Both launch guards are cleared first, whatever the result.
				imageChooserLaunched = false;
				cameraButtonRunning = false;
				// Any result code but RESULT_OK discards the pending camera image.
				if (resultCode != RESULT_OK) {
					cameraImagePath = null;
					cameraImageUri = null;
					CommonVariable.getInstance().dismissProgressDialog(this);
					roomLogic.endExternalActivity();
					return;
				}
				// A gallery pick returns its URI in the data. A camera capture may return none, in
				// which case the URI from prepareCameraOutput is kept.
				if (intent != null && intent.getData() != null) {
					cameraImageUri = intent.getData();
				}
				if (cameraImageUri == null) {
					cameraImagePath = null;
					CommonVariable.getInstance().dismissProgressDialog(this);
					roomLogic.endExternalActivity();
					return;
				}
				// When files can't be sent here, the image goes straight to the compressed send
				// dialog. Otherwise the image context menu lets the user choose compressing,
				// posting as a file, or cancelling.
				if (!RoomLogic.sendFileInGroupRoomEnabled && !roomLogic.canPostFile()) {
					showSendImageDialog();
					cameraImageUri = null;
					cameraImagePath = null;
				} else {
					Button button = imageButton;
					if (button != null) {
						openContextMenu(button);
					}
				}
				roomLogic.endExternalActivity();
				break;
			case 2:
				initStampTabs();
				roomLogic.endExternalActivity();
				break;
			case 3: {
				MainTabLogic tabLogic = mainTabLogic;
				RoomLogic logic = roomLogic;
				tabLogic.selectedRoom = logic.currentRoom;
				logic.endExternalActivity();
				break;
			}
			case 4: {
				imageChooserLaunched = false;
				// The path is read and cleared before the result check, so a cancelled curtain
				// pick leaves no stale path.
				final String capturedPath = cameraImagePath;
				cameraImagePath = null;
				if (resultCode != RESULT_OK) {
					if (cameraImageUri != null) {
						cameraImageUri = null;
					}
					CommonVariable.getInstance().dismissProgressDialog(this);
					roomLogic.endExternalActivity();
					return;
				}
				Uri data;
				if (intent != null && intent.getData() != null) {
					data = intent.getData();
				} else {
					// When the result carries no data, this falls back to the image stored before
					// the camera was launched, by its file where a FileProvider URI hides it.
					data = capturedPath != null ? Uri.fromFile(new File(capturedPath)) : cameraImageUri;
				}
				if (data == null) {
					if (Log.isEnabled()) {
						Log.log("RoomActivity", "getdata null");
					}
					CommonVariable.getInstance().dismissProgressDialog(this);
					roomLogic.endExternalActivity();
					return;
				}
				// Sends the image to TrimActivity for a 16:9 crop; result 5 receives the output.
				Intent trimIntent = new Intent(getApplicationContext(), TrimActivity.class);
				trimIntent.setData(data);
				trimIntent.putExtra("outputX", 660);
				trimIntent.putExtra("outputY", 360);
				trimIntent.putExtra("aspectX", 16);
				trimIntent.putExtra("aspectY", 9);
				trimIntent.putExtra("scale", true);
				trimIntent.putExtra("return-data", true);
				trimIntent.putExtra("savepath", "");
				startActivityForResult(trimIntent, 5);
				break;
			}
			case 5:
				if (intent != null) {
					result = intent.getExtras();
				}
				if (Log.isEnabled()) {
					Log.error("ex = ", "" + result);
				}
				try {
					// The trimmed bitmap is taken from the application object rather than from the
					// result extras, which are only logged.
					Bitmap bitmap = ((BaseApplication) getApplication()).takePendingBitmap();
					if (bitmap == null) {
						if (Log.isEnabled()) {
							Log.log("getTrimmingBitmap", "null");
						}
						CommonVariable.getInstance().dismissProgressDialog(this);
						roomLogic.endExternalActivity();
						return;
					}
					// The trimmed image goes to the curtain confirmation dialog.
					showSendImageDialog(bitmap);
					roomLogic.endExternalActivity();
					break;
				} catch (Exception e) {
					if (Log.isEnabled()) {
						e.printStackTrace();
					}
					CommonVariable.getInstance().dismissProgressDialog(this);
					break;
				}
			// These results only end the external activity state.
			case 6:
			case 7:
			case 9:
			case 12:
			case 19:
				roomLogic.endExternalActivity();
				break;
			case 8:
				if (intent != null && intent.getData() != null) {
					result = intent.getData();
				}
				if (Log.isEnabled()) {
					Log.warn("RoomActivity", " VIDEO_CHOOSER_RESULTCODE:" + result);
				}
				break;
			case 10:
				invalidateOptionsMenu();
				roomLogic.endExternalActivity();
				break;
			// Same as onRefresh: logs older than the first displayed item are loaded.
			case 11: {
				ChatListAdapter adapter = chatAdapter;
				if (adapter != null && !adapter.isEmpty2()) {
					long postAt = chatAdapter.getChatLog(0).getPostAt();
					chatAdapter.scrollToLatest = false;
					loadChatLogs(roomLogic.getRoomId(), true, postAt, -1L);
				}
				roomLogic.endExternalActivity();
				break;
			}
			case 13:
				if (resultCode != RESULT_OK) {
					roomLogic.endExternalActivity();
					return;
				}
				if (intent != null) {
					bundle = intent.getExtras();
					result = bundle;
				}
				// Without a "location" extra, nothing is sent.
				if (result != null && bundle.getString("location") != null) {
					final String location = bundle.getString("location");
					final double latitude = bundle.getDouble("latitude");
					final double longitude = bundle.getDouble("longitude");
					final float zoom = bundle.getFloat("zoom");
					roomLogic.endExternalActivity();
					// Sent 500 ms later with the room's current mask, delete timer and delete
					// type, read when the task runs.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RoomActivity activity = RoomActivity.this;
							long roomId = activity.roomLogic.getRoomId();
							long selfUserId = activity.roomLogic.getNetworkRoomId();
							boolean flagged = activity.isRoomMasked(roomId);
							long reference = activity.getDeleteTimer(roomId);
							int referenceIndex = activity.getDeleteType(roomId);
							WelvorixLogic.getInstance().sendLocation(roomId, latitude, longitude, location, zoom, selfUserId, -1L, flagged, reference, referenceIndex);
						}
					}, 500L);
					break;
				}
				roomLogic.endExternalActivity();
				return;
			case 14: {
				// Both picker guards are cleared first.
				imageChooserLaunched = false;
				isFilePickerOpen = false;
				if (resultCode != RESULT_OK) {
					roomLogic.endExternalActivity();
					return;
				}
				Uri data;
				if (intent != null && intent.getData() != null) {
					data = intent.getData();
				} else {
					data = null;
				}
				if (Log.isEnabled()) {
					Log.warn("RoomActivity", " FILE_CHOOSER_RESULTCODE:" + data);
				}
				if (data == null) {
					roomLogic.endExternalActivity();
					return;
				}
				String type = getContentResolver().getType(data);
				if (Log.isEnabled()) {
					Log.warn("RoomActivity", "isImageUri: uri:" + data + " MIMEtype:" + type);
				}
				// An image keeps its URI, and the image context menu opens; onContextItemSelected
				// then uses the URI. Any other type shows the file dialog at once, and the URI is
				// then cleared.
				if (type != null && type.startsWith("image")) {
					Button button = imageButton;
					if (button != null) {
						cameraImageUri = data;
						openContextMenu(button);
					}
				} else {
					cameraImageUri = data;
					showSendFileDialog();
					cameraImageUri = null;
				}
				roomLogic.endExternalActivity();
				break;
			}
			// A chooser launch from hideKeyboard2 ran stopCore first, so audio is released and the
			// core restarted here. The code then carries on into case 15.
			case 16:
				releaseAudioStream();
				startCore();
				// falls through to the movie result handling
			case 15: {
				imageChooserLaunched = false;
				cameraButtonRunning = false;
				if (resultCode == RESULT_OK && intent != null && intent.getData() != null) {
					uri = intent.getData();
					result = uri;
				}
				if (result == null) {
					CommonVariable.getInstance().dismissProgressDialog(this);
					roomLogic.endExternalActivity();
					return;
				}
				if (Log.isEnabled()) {
					Log.log("RoomActivity",
							AppUtils.newBuilderWith("Success Uri:").append(uri.getPath()).toString());
				}
				final Uri movieUri = uri;
				// Playback starts one second later on a timer thread. An existing stream is only
				// logged and then replaced by the new one.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							if (RoomActivity.this.audioStream != null && Log.isEnabled()) {
								Log.error("RoomActivity", "[DEBUG] movieFileDecoder zombie detected!");
							}
							RoomActivity.this.audioStream = new AudioStream(RoomActivity.this.getApplicationContext(),
									movieUri, RoomActivity.this.roomLogic);
							RoomActivity.this.audioStream.start();
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}
				}, 1000L);
				break;
			}
			case 17: {
				imageChooserLaunched = false;
				roomLogic.endExternalActivity();
				long roomId = roomLogic.getRoomId();
				// keys are "roomId_postId"
				for (String key : StringSetCache.snapshotCache()) {
					String[] parts = key.split("_");
					if (Long.parseLong(parts[0]) != roomId) {
						continue;
					}
					int postId = Integer.parseInt(parts[1]);
					chatAdapter.touchByPostId(postId);
				}
				StringSetCache.clearCache();
				break;
			}
			case 18:
				if (resultCode != RESULT_OK) {
					roomLogic.endExternalActivity();
					return;
				}
				if (intent != null) {
					bundle = intent.getExtras();
					result = bundle;
				}
				// Without a "user_name" extra, nothing is sent.
				if (result != null && bundle.getString("user_name") != null) {
					final long userId = bundle.getLong("user_id");
					final String userName = bundle.getString("user_name");
					final String selfIntro = bundle.getString("user_self_intro");
					roomLogic.endExternalActivity();
					// The profile is sent 500 ms later with the room's current mask and delete
					// settings.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RoomActivity activity = RoomActivity.this;
							long roomId = activity.roomLogic.getRoomId();
							long selfUserId = activity.roomLogic.getNetworkRoomId();
							boolean flagged = activity.isRoomMasked(roomId);
							long reference = activity.getDeleteTimer(roomId);
							int referenceIndex = activity.getDeleteType(roomId);
							WelvorixLogic.getInstance().sendUserProfile(roomId, userId, userName, selfIntro, selfUserId, -1L, flagged, reference, referenceIndex);
						}
					}, 500L);
					break;
				}
				roomLogic.endExternalActivity();
				return;
			case 20:
				roomLogic.endExternalActivity();
				if (resultCode == RESULT_OK) {
					if (intent != null) {
						bundle = intent.getExtras();
						result = bundle;
					}
					// A "reload" extra restarts the activity on the same room through setRoomData.
					if (result != null && bundle.getBoolean("reload")) {
						setRoomData(roomLogic.roomData);
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		if (Log.isEnabled()) {
			Log.log("RoomActivity",
					AppUtils.newBuilderWith("onAttachFragment:").append(fragment.getClass().getSimpleName()).toString());
		}
		super.onAttachFragment(fragment);
	}

	/**
	 * Back closes the stamp menu first, then the emoji menu, and only then leaves, hiding the
	 * keyboard on the way out.
	 */
	@Override
	public void onBackPressed() {
		if (hideMenuView()) {
			return;
		}
		if (hideNoticeView()) {
			return;
		}
		hideKeyboard();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		if (Log.isEnabled()) {
			Log.log("RoomActivity", "onConfigurationChanged");
		}
		// onOrientationChanged does nothing unless the orientation differs from the last one
		// applied.
		onOrientationChanged(configuration.orientation);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ChatLogData data = selectedChat;
		switch (item.getItemId()) {
			case com.veldevo.welvorix.android.R.id.copy:
				((ClipboardManager) getSystemService("clipboard"))
						.setPrimaryClip(ClipData.newPlainText(null, data.getPostContent()));
				Toast.makeText(getApplicationContext(),
						com.veldevo.welvorix.android.R.string.room_context_menu_copy_success, Toast.LENGTH_SHORT).show();
				return true;
			case com.veldevo.welvorix.android.R.id.delete: {
				RoomLogic logic = roomLogic;
				if (logic.roomWindow != null) {
					// The delete packet is sent only when the session is not busy after
					// refreshSession.
					logic.refreshSession();
					if (!logic.isBusy()) {
						logic.roomWindow.sendDeletePacket(data);
					}
				}
				return true;
			}
			case com.veldevo.welvorix.android.R.id.image_cancel:
				cameraImageUri = null;
				cameraImagePath = null;
				return true;
			case com.veldevo.welvorix.android.R.id.image_compress_and_post:
				// The dialog reads the URI and path while it is built, so clearing them afterwards
				// is safe.
				showSendImageDialog();
				cameraImageUri = null;
				cameraImagePath = null;
				return true;
			case com.veldevo.welvorix.android.R.id.image_post_file:
				showSendFileDialog();
				cameraImageUri = null;
				cameraImagePath = null;
				return true;
			// The movie cancel and live streaming items break out of the switch and reach the
			// final return true.
			case com.veldevo.welvorix.android.R.id.movie_cancel:
				break;
			case com.veldevo.welvorix.android.R.id.movie_live_streaming:
				roomLogic.startLiveStreaming();
				break;
			case com.veldevo.welvorix.android.R.id.movie_post_file:
				roomLogic.postMovieFile();
				return true;
			case com.veldevo.welvorix.android.R.id.transfer: {
				RoomLogic logic = roomLogic;
				if (logic.roomWindow != null) {
					logic.refreshSession();
					if (!logic.isBusy()) {
						// The transfer is set up before the room window shares the log.
						logic.prepareTransfer();
						logic.roomWindow.shareChatLog(data);
					}
				}
				return true;
			}
			default:
				// Other items return false, so the system's default handling still runs.
				return false;
		}
		return true;
	}

    public Button castCaptureButton;
    public Button curtainButton;
    public Button startHeroButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // インデレターON
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); // ActionBarのインデレター有効
        setProgressBarIndeterminateVisibility(true);
        // The same receiver is registered once for each action; a single unregisterReceiver in
        // onDestroy removes both.
        this.registerReceiver(this.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        this.registerReceiver(this.headsetReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The theme is applied before inflation, so the inflated views resolve the right
        // attributes.
        applyTheme();
        setContentView(R.layout.activity_room);

        View view = findViewById(R.id.root);
        view.setBackgroundColor(getIndicatorColor());

        ImageView backgroundView = (ImageView) view.findViewById(R.id.background);

        CommonVariable currentInstance = CommonVariable.getInstance();
        Bitmap decodedBitmap;
        long userId = MainUserData.getInstance().userId;
        FileDataManager fileManager = currentInstance.fileStore;
        if (fileManager != null) {
            // The background bitmap path splits the id key into three-character parts in the order
            // 0-3, 9-12, 6-9, 3-6, as "Window/AAA/DDD/CCC/BBB" for key "AAABBBCCCDDD". A read
            // error leaves the background empty.
            String encodedName = FileDataManager.formatIdKey(userId);
            StringBuilder dirBuilder = new StringBuilder("Window/");

            dirBuilder.append(encodedName.substring(0, 3)).append('/');
            dirBuilder.append(encodedName.substring(9, 12)).append('/');
            dirBuilder.append(encodedName.substring(6, 9)).append('/');
            dirBuilder.append(encodedName.substring(3, 6));

            try {
                decodedBitmap = fileManager.readBitmap(dirBuilder.toString(), encodedName);
            } catch (Exception err) {
                err.printStackTrace();
                decodedBitmap = null;
            }
        } else {
            throw null;
        }
        backgroundView.setImageBitmap(decodedBitmap);

        // The root view found above is set again as the content.
        setContentView(view);
        // データ通信を切断
        this.roomLogic.detachFromWelvorix();

        // RoomLogicを渡す
        CameraAudioCapture.INSTANCE.logic = this.roomLogic;

        Intent intent = getIntent();
        boolean isFromGcm = intent.getBooleanExtra("from_gcm", false);
        // The MainTabLogic comes through LogicManager by id and is unregistered at once, so the
        // handoff works only once.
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
            resetApplication();
            return;
        }
        this.roomLogic.setRoomData(this.mainTabLogic.selectedRoom);
        this.roomLogic.stampDetailLogic = this.mainTabLogic.stampDetailLogic;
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

        long roomId = intent.getLongExtra("room_id", -1L);
        // When a notification opened the room, the stored details of the room named in the intent
        // replace the selected room, and fresh info is requested.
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

        // Without usable room data, the app restarts at the splash screen with the room id in
        // timestamp, and this activity finishes.
        if(roomData == null || roomData.getIdText() == null){
            if(Log.isEnabled()) Log.log("RoomActivity", "onCreate failure");
            Context context = getApplicationContext();
            Intent intent2 = new Intent(context, SplashActivity.class);
            intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            BaseApplication app = (BaseApplication) getApplication();
            app.timestamp = roomId;

            startActivity(intent2);
            finish();
            return;
        }
        long room_id = roomData.getId();

        // ヘッダー作成
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar menu comes from onCreateOptionsMenu after this, and onPrepareOptionsMenu
        // rebuilds it every time.
        toolbar.inflateMenu(R.menu.menu_room);
        setSupportActionBar(toolbar);
        // Turns on the toolbar's home (navigation) button, whose icon is set just below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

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
        // Touches on the list are seen before scrolling by ChatListTouchListener.
        chatList.setOnTouchListener(new ChatListTouchListener(this));

        chatAdapter = new ChatListAdapter(this, this.roomLogic);
        chatList.setAdapter(chatAdapter);

        scrollListener = new RoomScrollListener(this);
        chatList.addOnScrollListener((RoomScrollListener) scrollListener);

        // Registered for every room type here; updateStampShop below removes it again outside
        // public rooms.
        registerForContextMenu(chatList);

        // リフレッシュレイアウト
        int refreshColor = AppUtils.resolveThemeColor(this.getTheme(), R.attr.colorAccent);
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
        // Input is capped at 500 code points, so a character outside the BMP counts once, not
        // twice.
        inputText.setFilters(new InputFilter[]{
                new CodePointLengthFilter(500, true)
        });

        // キー入力
        inputText.setOnKeyListener(new RoomKeyListener(this));

        int lineHeight = inputText.getLineHeight();
        // The input grows to four lines, and scrolls beyond that.
        inputText.setMaxHeight(lineHeight * 4);

        contentLayout = (FrameLayout) findViewById(R.id.pumpkin_button);
        firstPulseView = findViewById(R.id.pumpkin_ripple);
        emptyView = findViewById(R.id.pumpkin_ripple_echo);
        // Both pulse rings take their ripple background from the theme.
        firstPulseView.setBackgroundResource(getThemeRipple());
        emptyView.setBackgroundResource(getThemeRipple());

        contentLayout.setOnClickListener(new PumpkinButtonClickListener(this));
        contentLayout.setOnTouchListener(new PumpkinButtonTouchListener(this));
        contentLayout.setOnLongClickListener(new PumpkinButtonLongClickListener(this));

        avatarImage = (ImageView) findViewById(R.id.pumpkin_icon);
        // avatarImage has to be found before this call, because the posted runnable sets its icon.
        showStampShop();

        backgroundImage = (ImageView) findViewById(R.id.heroBackground);
        tvFrame = (TVFrameLayout) findViewById(R.id.tvFrameLayout);
        castContainer = (FrameLayout) findViewById(R.id.castScreenLayout);
        // Touches on the cast area go to CaroteneBarTouchListener.
        castContainer.setOnTouchListener(new CaroteneBarTouchListener(this));

        micButton = (Button)findViewById(R.id.mic);

        micButton.setOnClickListener(new MicToggleListener(this));

        castCaptureButton = (Button)findViewById(R.id.castCaptureButton);
        castCaptureButton.setOnClickListener(new RoomCaptureListener(this));

        // White tint shared by the cast control icons below.
        int color = ContextCompat.getColor(
                this.getApplicationContext(),
                R.color.white
        );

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
        int refreshColor2 = AppUtils.resolveThemeColor(this.getTheme(), R.attr.colorAccent);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipelayout);
        refreshLayout.setColorSchemeColors(refreshColor2);
        // A SwipeRefreshLayout keeps one listener, so this replaces the registration of the
        // activity above; pull gestures now run loadOlderChatLogs.
        refreshLayout.setOnRefreshListener(this::loadOlderChatLogs);

        refreshLayout.setOnTouchListener(new TouchFlagResetListener(this));

        // チャットリストセットアップ
        this.updateStampShop();

        this.runOnUiThread(new ScrollStateTask(this));



        audioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);

        // Display size without system bars. It gives screenHeight and seeds the renderer's size.
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        this.screenHeight = size.y;

        this.videoRenderer = new VideoLayoutUpdater(this.handler, this.roomLogic, size, this.guestViews);
        this.videoView = (AndroidVpxVideoView) findViewById(R.id.vpxVideoView);
        videoView.setOpaque(false);
        videoView.setOnTouchListener(new VideoTouchListener(this, this, this.videoView, this.roomLogic, this.videoRenderer));
        videoView.setSurfaceTextureListener(new VideoSurfaceListener(this.videoView, this.videoRenderer));
        this.videoRenderer.videoView = this.videoView;
        // Peers are created on the same renderer as the video view.
        this.castListener = new PeerManager(this.videoRenderer);

        RoomWindowController rw = (RoomWindowController)(this.contentFrame
                = new RoomWindowController(this.roomLogic, mainTabLogic,
                this, this, chatAdapter));

        // The window is attached before the first log load starts.
        this.roomLogic.setRoomWindow(rw);


        Context context2 = this.getApplicationContext();
        if (db == null) throw null;
        long currentTimestamp = System.currentTimeMillis();
        // Finds the earliest post_at among this viewer's rows from other users. Only rows that are
        // not blocked, pass the deletion and default filters, and have created_at equal to
        // updated_at are counted.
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

        // Counts every row from that time on. The first load then covers at least those rows.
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
            Log.debug("RoomLogic", "setCurtain");
        }
        RoomListener curtainWindow = roomLogic.roomWindow;
        if (curtainWindow != null) {
            curtainWindow.onRoomRefreshed(roomLogic.getRoomId());
        }
        // Set before setPostBarVisibility, which reads it.
        this.orientation = getResources().getConfiguration().orientation;

        this.setPostBarVisibility();

// App Indexing
        if(mainTabLogic.appIndexingRoom){
            MainTabNavigator navigator = mainTabLogic.view;
            if (navigator != null) {
                navigator.refreshRoom(roomLogic.getRoomId());
            }
        }



        RoomLogic rl = this.roomLogic;

        // Public rooms report the visit with room_id and res_code, with the curtain path given to
        // the callback. RoomEntryTask runs once, 3 s later, and host info is then loaded.
        if(!rl.isPrivateRoom()){
            final long roomId3 = rl.getRoomId();
            JSONObject params = new JSONObject();
            try {
                params.put("room_id", roomId3);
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

            Timer timer = new Timer();
            TimerTask task2 = new RoomEntryTask(rl);
            timer.schedule(task2, 3000L);

            rl.loadRoomHostInfo(null);
        }



        // Registers for bus events such as onGCMReceived; onDestroy unregisters.
        ImageLoaderHolder.loader.register(this);
        roomLogic.handleNeedsRegistration();

        // The debug clock starts after 3 s and repeats every 10 s.
        if(debugFlag && pollTimer == null){
            pollTimer = new Timer();
            ClockTimerTask clockTimerTask = new ClockTimerTask(this);
            pollTimer.schedule(clockTimerTask, 3000L, 10000L);
        }

    }
    public RecyclerView.OnScrollListener scrollListener;


    /**
     * roomLogic is final and built here, so it exists before onCreate runs.
     */
    public RoomActivity() {
        this.contentFrame = null;
        this.roomLogic = new RoomLogic(false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        final int id = v.getId();
        if (id != R.id.image) {
            if (id == R.id.movie) {
                getMenuInflater().inflate(R.menu.menu_room_movie_context_menu, menu);
            }
        } else {
            getMenuInflater().inflate(R.menu.menu_room_image_context_menu, menu);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_room, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Log.isEnabled())
            Log.warn("RoomActivity", "onDestroy start");

        // Stop receiving events.
        try {
            ImageLoaderHolder.loader.unregister(this);
        } catch (final IllegalArgumentException e) {
            // ignored
        }

        // The pop-cast timer is cancelled along with castTimer.
        if (this.roomLogic.castTimer != null) {
            this.roomLogic.castTimer.cancel();
            this.roomLogic.castTimer = null;
            this.roomLogic.cancelPopCastTimer();
        }
        if (this.orientationListener != null) {
            this.orientationListener.disable();
            this.orientationListener = null;
        }
        if (this.castListener != null) {
            // Every peer is stopped and released before the map is cleared and dropped.
            for (StreamPeer peer : this.castListener.peers.values()) {
                peer.stop();
                peer.release();
            }
            this.castListener.peers.clear();
            this.castListener.peers = null;
            this.castListener.listener = null;
            this.castListener = null;
        }
        stopCastSession();
        if (this.videoView != null) {
            this.videoView = null;
        }
        if (this.videoRenderer != null) {
            this.videoRenderer.releaseAll();
            this.videoRenderer = null;
        }
        if(this.chatList!=null) {
            // The list is detached from its adapter, layout manager, animator and scroll listener
            // before the fields are nulled.
            chatList.setAdapter(null);
            this.chatList.setLayoutManager(null);
            this.chatList.setItemAnimator(null);
            if(this.scrollListener!=null){
                chatList.removeOnScrollListener(this.scrollListener);
                scrollListener=null;
            }
            this.chatList = null;
        }
        if(this.chatAdapter!=null){
            chatAdapter.clear();
            chatAdapter = null;
        }
        if (this.chatLayoutManager != null) {
            this.chatLayoutManager = null;
        }
        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(null);
        }
        cleanupView(findViewById(R.id.root));
        CameraAudioCapture.INSTANCE.releaseResources();
        // Leaves the room even when refreshUserList already did.
        roomLogic.exitRoom();
        unregisterReceiver(headsetReceiver);
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
        if (Log.isEnabled())
            Log.warn("RoomActivity", "onDestroy end");
    }

    @Subscribe
    public void onGCMReceived(final GCMPacketData packet) {
        if (Log.isEnabled())
            Log.warn("RoomActivity", "onGCMReceived");
        switch (packet.type){
            case 34:
                roomLogic.onChatLogRead(packet.chatLog);
                break;
            case 35:
                roomLogic.onChatLogUpdated(packet.chatLog);
                break;
            case 36:
                roomLogic.onOwnPostDeleted(packet.chatLog);
                break;

            case 0:
                roomLogic.onTextPacketForRoom(packet.chatLog);
                break;
            case 3:
                roomLogic.onChatLogAdded(packet.chatLog);
                break;
            case 4:
                roomLogic.onChatLogReceived(packet.chatLog);
                break;

            case 23:
                // Only a deletion of the room on screen shows the dialog.
                if (packet.id == this.roomLogic.getRoomId()) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new DeleteRoomDialogTask(RoomActivity.this));
                        }
                    });
                }
                break;
            case 28:
                roomLogic.onChatLogChanged(packet.chatLog);
                break;

            case 9:
                roomLogic.onFileStatusChanged(packet.id, packet.number);
                break;

            case 29:
                roomLogic.onChatLogFetched(packet.chatLog);
                break;

            case 32:
                roomLogic.onHiddenChatLogReceived(packet.chatLog);
                break;

            case 52:
                roomLogic.onFileChatLogReceived(packet.chatLog);
                break;
        }
    }

    @Override
    public void onLowMemory() {
        if (Log.isEnabled())
            Log.log("RoomActivity", "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        if (Log.isEnabled())
            Log.log("RoomActivity", "onNewIntent");
        final boolean fromGcm = intent.getBooleanExtra("from_gcm", false);

        if (Log.isEnabled())
            Log.log("RoomActivity", "onNewIntent from GCM: " + fromGcm);

        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            refreshUserList();

        } else if (id == R.id.action_toggle_speaker) {
            final RoomListener roomWindow = roomLogic.roomWindow;
            if (roomWindow != null) {
                roomWindow.onWindowStopped();
            }
            return true;
        } else if (id == R.id.action_call_phone) {
            final RoomLogic logic = this.roomLogic;
            // A call starts only in a private room with no call in progress. phoneCalling is set
            // before the peer check and reset when the peer id is 0.
            if (logic.isPrivateRoom() && !logic.phoneCalling) {
                logic.prepareCall();
                logic.phoneCalling = true;
                final long targetUserId = logic.getPeerUserId();
                if (targetUserId == 0L) {
                    logic.phoneCalling = false;
                    if (Log.isEnabled())
                        Log.error("RoomLogic", "[DBG] callPrivatePhone: targetUserId == 0");
                } else {
                    // The peer user id is stored in lastRoomId before moving to the phone scene.
                    logic.lastRoomId = targetUserId;
                    if (Log.isEnabled())
                        Log.log("RoomLogic", "callPhone to " + targetUserId);
                    logic.onNextScene(RoomLogic.NEXT_SCENE.PHONE);
                }
            } else if (Log.isEnabled()) {
                Log.error("RoomLogic", "[DBG] callPrivatePhone: phoneCalling:" + logic.phoneCalling);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Log.isEnabled())
            Log.log("RoomActivity", "onPause");
        this.chatListening = false;

        dismissCurrentDialog();
        this.lastChatLogTime= System.currentTimeMillis();
        soundPool.release();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        this.menuItems.clear();
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_room, menu);
        this.roomLogic.isHost();
        final boolean isPrivateRoom = this.roomLogic.isPrivateRoom();

        for(int i=0;i<menu.size();i++){
            final MenuItem item = menu.getItem(i);
            if (item != null) {
                this.menuItems.add(item);
                // Ids not in MenuEnum map to OTHER.
                final MenuEnum menuEnum = MenuEnum.findById(item.getItemId());

                // Ordinals follow MenuEnum's declaration order: 1 is CALL_PHONE, 2 is SPEAKER, 13
                // is OTHER. Every other entry is hidden.
                switch (menuEnum.ordinal()) {
                    case 1: {
                        final Drawable drawable = getDrawable(R.drawable.profile_phone);
                        drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        // The call item shows only in private rooms whose peer is not a system
                        // user.
                        item.setVisible(isPrivateRoom && !StartupDataLoader.isSystemUser(this.roomLogic.getPeerUserId()));
                        break;
                    }

                    case 2: {
                        // The speaker item shows only while casting. Its icon is off at voice call
                        // volume 0.
                        final boolean hasVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0;
                        final Drawable drawable = getDrawable(hasVolume ? menuEnum.getOnDrawable() : menuEnum.getOffDrawable());
                        drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        item.setVisible(this.roomLogic.casting);
                        break;
                    }
                    case 13:{
                        // The overflow item uses its action view, an ImageButton with a white more
                        // icon.
                        closeButton = (ImageButton) menu.findItem(R.id.action_other).getActionView();
                        Drawable p = getDrawable(R.drawable.ic_more);

                        p.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white),
                                PorterDuff.Mode.SRC_ATOP);

                        closeButton.setImageDrawable(p);

                        // Set ripple
                        TypedValue outValue = new TypedValue();
                        // The borderless selectable background is used when the theme has one, and
                        // no background otherwise.
                        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                        int resId = outValue.resourceId;
                        if (resId != 0) {
                            closeButton.setBackgroundResource(resId);
                        } else {
                            closeButton.setBackground(null);
                        }

                        closeButton.setOnClickListener(new RoomMenuClickListener(this));

                        // 9dp padding
                        float d = getResources().getDisplayMetrics().density;
                        // 9 dp rounded to pixels: 9 × 2.625 + 0.5 = 24.125 gives 24 px.
                        int padding = (int) (9 * d + 0.5f);
                        closeButton.setPadding(padding, padding, padding, padding);

                        item.setVisible(true);
                        break;
                    }
                    default:
                        item.setVisible(false);
                        break;
                }
            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (Log.isEnabled())
            Log.warn("RoomActivity", "onRequestPermissionsResult");
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            // Camera access: the camera is started.
            case 4:
                if(granted) {
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    this.startCameraInBackground();
                }
                break;
            // Microphone access: recording restarts without the flag, but only while voice
            // casting.
            case 5: {
                if (granted) {
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    if(roomLogic.voiceCasting){
                        CameraAudioCapture.INSTANCE.startRecording(false);
                    }
                }
                break;
            }
            // Camera access for a capture: the camera starts and hideMenu launches the capture
            // again.
            case 6:{
                if(granted){
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    this.startCameraInBackground();
                    this.hideMenu();
                }
                break;
            }
            // Microphone access for a user: the held user's room is entered. The held user is
            // cleared even when access was denied.
            case 7:{
                if(granted){
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    if(roomLogic.voiceCasting){
                        CameraAudioCapture.INSTANCE.startRecording(true);
                    }
                    if(pendingPermissionUser!=null){
                        enterUserRoom(pendingPermissionUser, true);
                    }
                }
                pendingPermissionUser=null;
                break;
            }
            // Microphone access for a call: the room moves to the phone scene.
            case 8:{
                if(granted){
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    if(roomLogic.voiceCasting){
                        CameraAudioCapture.INSTANCE.startRecording(true);
                    }
                    this.roomLogic.onNextScene(RoomLogic.NEXT_SCENE.PHONE);
                }
                break;
            }
            default:{
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (Log.isEnabled())
            Log.info("RoomActivity", "onRestart");
        this.restartCore();
    }

	public boolean windowFocused = false;

	
	@Override
	public void onResume() {
		if (Log.isEnabled()) Log.log("RoomActivity", "onResume");
		super.onResume();

		this.chatListening = true;
		final SqliteWrapper storeWrapper = SqliteWrapper.getInstance();

		this.roomLogic.detachFromWelvorix();
		CameraAudioCapture.INSTANCE.logic = this.roomLogic;
		// Speakerphone is turned on at every resume.
		this.audioManager.setSpeakerphoneOn(true);
		this.roomLogic.transferPending = false;

		// A pool of up to 6 notification streams. The room update sound is loaded unless the
		// setting is OFF.
		this.soundPool = AppUtils.createSoundPool(6, AudioManager.STREAM_NOTIFICATION);
		final SoundSettingActivity.RoomUpdateSE roomUpdateSE = SoundSettingActivity.RoomUpdateSE.find((int) storeWrapper.getSystemSettingValue(this.getApplicationContext(), "RoomUpdateSE"));
		if (roomUpdateSE != SoundSettingActivity.RoomUpdateSE.OFF) {
			try {
				this.notifySoundId = this.soundPool.load(this.getApplicationContext(), roomUpdateSE.rawId, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.hideKeyboard();

		final Intent intent = this.getIntent();
		final boolean fromGcm = intent.getBooleanExtra("from_gcm", false);
		intent.removeExtra("from_gcm");
		if (Log.isEnabled()) Log.log("RoomActivity", "onResume from GCM: " + fromGcm);

		// A notification for this same room returns here, skipping enterRoom and the reload. One
		// for another stored room restarts the activity on that room. Any other case carries on.
		if (fromGcm) {
			final long roomId = intent.getLongExtra("room_id", -1L);

			if (roomId == this.roomLogic.getRoomId()) {
				return;
			}
			final DetailRoomData cachingRoom = storeWrapper.getDetailRoomData(this, roomId);
			if (cachingRoom != null) {
				setRoomData(cachingRoom);
				return;
			}
		}
		this.roomLogic.enterRoom();
		this.runOnUiThread(new RefreshRoomInfoTask(this));
		this.roomLogic.stampChecking = false;

		final long roomId = this.roomLogic.getRoomId();
		// Skipped on the first resume, while lastChatLogTime is still -1.
		if (this.lastChatLogTime >= 0) {
			final SqliteWrapper store = SqliteWrapper.getInstance();

			final int lastIdWidyBy;
			if (this.chatAdapter != null) {
				// Rows after the adapter's last post id are read; with no adapter, every row from
				// post id 0 on.
				lastIdWidyBy = this.chatAdapter.getLastPostId();
			} else {
				lastIdWidyBy = 0;
			}
			final Context context = this.getApplicationContext();

			// Chat log rows newer than the last post already shown
			final ArrayList<ChatLogData> chatLogList = new ArrayList<>();
			final long currentTimeMillis = System.currentTimeMillis();
			final SQLiteDatabase database = store.openReadableDatabase(context);
			if (database != null) {
				final long userId = MainUserData.getInstance().userId;
				// Rows newer than that id for this viewer, after the deletion filter, oldest
				// first. Source user columns are not read, and the logs get 0 and "".
				final Cursor cursor = database.rawQuery(AppUtils.newBuilderLongStr("SELECT post_id, post_type, post_by, post_name, post_at, content, created_at, updated_at, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask FROM chat_log_table WHERE (room_id = ",
						roomId, " AND as_whom = ").append(userId).append(" AND post_id > ").append(lastIdWidyBy)
						.append(store.buildDeletionFilter(currentTimeMillis, userId)).append(" ) ORDER BY post_at ASC;").toString(), null);
				if (cursor != null) {
					for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
						final int postId = cursor.getInt(0);
						final int postType = cursor.getInt(1);
						final long postBy = cursor.getLong(2);
						final String postName = cursor.getString(3);
						final long postAt = cursor.getLong(4);
						final String content = cursor.getString(5);
						final long createdAt = cursor.getLong(6);
						final long updatedAt = cursor.getLong(7);
						final int textSize = cursor.getInt(8);
						final long deletionReservationTime = cursor.getLong(9);
						final int deletionType = cursor.getInt(10);
						final boolean deleted = cursor.getInt(13) == 1;
						final boolean mask = cursor.getInt(14) == 1;
						final ChatLogData chatLog = ChatLogData.create(roomId, postId, postType, postBy, postName, postAt, content);
						chatLog.setCreatedAt(createdAt);
						chatLog.setUpdatedAt(updatedAt);
						chatLog.setTextSize(textSize);
						chatLog.setDeletionReservationTime(deletionReservationTime);
						chatLog.setDeletionType(deletionType);
						chatLog.setSourceUserId(0L);
						chatLog.setSourceUserName("");
						chatLog.setDeleted(deleted);
						chatLog.setMask(mask);
						chatLogList.add(chatLog);
					}
					cursor.close();
				}
			}
			if (!chatLogList.isEmpty()) {
				int postId = store.getRoomPostId(this.getApplicationContext(), roomId);
				this.roomLogic.requestImagesFromLogs(chatLogList);
				// roadChatLogs, given the room's post id, decides which rows come back to be
				// appended.
				final ArrayList<ChatLogData> loadedLogs = this.roomLogic.roadChatLogs(chatLogList, postId);
				// Newly read rows reach the adapter only through the filtered append below.
				for (ChatLogData chatLog : loadedLogs) {
					if (Log.isEnabled())
						Log.log("RoomActivity", AppUtils.newBuilderWith("reloadChatLog(): chatLog: ").append(chatLog.toString()).toString());
				}
				// With nothing to append, type 34 rows since the pause are read newest first and
				// then reversed. If there are none and the adapter has items, it is simply
				// redrawn.
				if (loadedLogs.isEmpty()) {
					final SqliteWrapper logStore = SqliteWrapper.getInstance();
					final Context logContext = this.getApplicationContext();
					final long since = this.lastChatLogTime;

					// Chat log rows of post type 34 since the last known time
					final ArrayList<ChatLogData> typedLogs = new ArrayList<>();
					// The time condition applies only when the pause time is positive.
					final String sinceCondition = since > 0L ? " AND post_at >= " + since : "";
					final SQLiteDatabase logDatabase = logStore.openReadableDatabase(logContext);
					if (logDatabase != null) {
						final Cursor cursor = logDatabase.rawQuery(AppUtils.appendLongString(AppUtils.newBuilderLongIntStr("SELECT room_id, post_id, post_type, post_by, post_name, post_at, content, created_at, updated_at, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask FROM chat_log_table WHERE (room_id = ",
								roomId, " AND post_type = ", 34).append(sinceCondition).append(" AND as_whom = "), MainUserData.getInstance().userId,
								") ORDER BY post_at DESC;"), null);
						if (cursor != null) {
							for (boolean moveToFirst = cursor.moveToFirst(); moveToFirst; moveToFirst = cursor.moveToNext()) {
								final int logPostId = cursor.getInt(1);
								final int postType = cursor.getInt(2);
								final long postBy = cursor.getLong(3);
								final String postName = cursor.getString(4);
								final long postAt = cursor.getLong(5);
								final String content = cursor.getString(6);
								final long createdAt = cursor.getLong(7);
								final long updatedAt = cursor.getLong(8);
								final int textSize = cursor.getInt(9);
								final long deletionReservationTime = cursor.getLong(10);
								final int deletionType = cursor.getInt(11);
								final long sourceUserId = cursor.getLong(12);
								final String sourceUserName = cursor.getString(13);
								final boolean deleted = cursor.getInt(14) == 1;
								final boolean mask = cursor.getInt(15) == 1;
								final ChatLogData chatLog = ChatLogData.create(roomId, logPostId, postType, postBy, postName, postAt, content);
								chatLog.setCreatedAt(createdAt);
								chatLog.setUpdatedAt(updatedAt);
								chatLog.setTextSize(textSize);
								chatLog.setDeletionReservationTime(deletionReservationTime);
								chatLog.setDeletionType(deletionType);
								chatLog.setSourceUserId(sourceUserId);
								chatLog.setSourceUserName(sourceUserName == null ? "" : sourceUserName);
								chatLog.setDeleted(deleted);
								chatLog.setMask(mask);
								typedLogs.add(chatLog);
							}
							cursor.close();
							Collections.reverse(typedLogs);
						}
					}
					if (this.chatAdapter != null && !this.chatAdapter.isEmpty2() && typedLogs.isEmpty()) {
						this.chatAdapter.notifyDataSetChanged();
					}
				} else {
					// Appended without scrolling, after the filters in hasReadMarks.
					for (ChatLogData chatLog : loadedLogs) {
						this.appendChatLogWithFlags(chatLog, false, false);
					}
				}
			}
		}
		this.showReadStatus();

		// The room tutorial is shown once: only while its setting is on, no dialog is showing and
		// it was not shown before. Portrait stays locked until restoreOrientation.
		if (storeWrapper.isSystemSettingEnabled(this.getApplicationContext(), "TutorialRoomCheck")) {
			if (this.currentDialog == null || !this.currentDialog.isShowing()) {
				if (this.bottomFrame == null) {
					this.bottomFrame = (FrameLayout) this.findViewById(R.id.tutorialLayout);
					final TutorialViewController vc = new TutorialViewController(this.bottomFrame, this.getTheme(), new TutorialSceneListener(this));
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					vc.showScene(TutorialLogic.SCENE_TYPE.ROOM);
				}
			}
		}

		final RoomLogic roomLogic = this.roomLogic;

		final int latestPostId = storeWrapper.getLatestPostId(
				this.getApplicationContext(),
				this.roomLogic.getRoomId()
		);
		// The latest stored post id is sent along so RoomPostsLoader can fetch what came after it.
		if (roomLogic.roomData != null) {
			final RoomPostsLoader callback = new RoomPostsLoader(roomLogic, latestPostId);
			final PostRequest request = RequestFactory.createPostRequest(callback);
			final JSONObject json = new JSONObject();
			try {
				json.put("room_id", roomLogic.roomData.getId());
				json.put("user_id", MainUserData.getInstance().userId);
				json.put("res_code", 1);
				VersionCheckListenerManager.addCommonParams(json);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			((AsyncPostRequest) request).execute(ApiEndpoints.ROOM_BY_ID, json.toString());
		}

		{
			// Any orientation change missed while away is applied now.
			final int orientation = this.getResources().getConfiguration().orientation;
			if (this.orientation != orientation) {
				this.onOrientationChanged(orientation);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		if (Log.isEnabled()) Log.info("RoomActivity", "onStart");
		// Each start is paired with stopCore in onStop.
		this.startCore();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (Log.isEnabled()) Log.info("RoomActivity", "onStop");
		this.stopCore();
	}

	@Override
	public void onTrimMemory(final int level) {
		if (Log.isEnabled()) Log.log("RoomActivity", "onTrimMemory level:" + level);
		super.onTrimMemory(level);
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (Log.isEnabled()) Log.warn("RoomActivity", "onWindowFocusChanged:" + hasFocus);
		this.isProcessing = hasFocus;
		if (hasFocus) {
			if (this.hasFocusedOnce == false) {
				this.updateCastViewHeight();
				// In hero mode without casting, the cast view starts collapsed to 20 dp with the
				// AR button fully transparent. The first value passed is the full height, e.g. 607
				// px for a 1080 px wide portrait screen.
				if (!this.roomLogic.casting && this.roomLogic.isHeroMode()) {
					if (!this.isFinishing()) {
						final float density = this.getResources().getDisplayMetrics().density;

						final Point point = new Point();
						final Display display = this.getWindowManager().getDefaultDisplay();
						display.getSize(point);

						final int width;
						if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
							width = (int) (point.x * 9.0 / 16.0);
						} else {
							width = point.y - this.toolbar.getHeight() - getVisibleTop((Activity) this);
						}
						final int height = (int) (density * 20.0F);
						this.applyVideoLayout(width, height, 0.0f);
					}
				}
				// The cast view is opened 500 ms later, unless the activity is finishing by then.
				this.handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (RoomActivity.this.isFinishing()) {
							return;
						}
						showDefaultBars(RoomActivity.this);
					}
				}, 500L);
				final RoomLogic roomLogic = this.roomLogic;
				final RoomListener roomWindow = roomLogic.roomWindow;
				if (roomWindow != null) {
					// The screen stays on only while casting.
					roomWindow.setKeepScreenOn(roomLogic.casting);
				}

				this.hasFocusedOnce = true;
			}
			try {
				// Every focus gain records whether auto-rotation is on.
				CameraAudioCapture.INSTANCE.useDisplayRotation = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
			} catch (Settings.SettingNotFoundException e) {
				if (Log.isEnabled()) e.printStackTrace();
			}
		}
	}
	
	@Override
	public void pauseRoom() {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final RoomLogic roomLogic = RoomActivity.this.roomLogic;
				final boolean voiceCasting = roomLogic.voiceCasting;
				final boolean publicRoom = roomLogic.isPublicRoom();
				final boolean host = RoomActivity.this.roomLogic.isHost();
				final boolean heroMode = RoomActivity.this.roomLogic.isHeroMode();
				final boolean heroActive = RoomActivity.this.roomLogic.isHeroActive();
				final RoomLogic heroLogic = RoomActivity.this.roomLogic;
				final boolean imHero = heroLogic.heroCasting;
				final RoomListener roomWindow = heroLogic.roomWindow;
				// Taken from the room window's mute state for the room. It tints the notify
				// button.
				final boolean casting = roomWindow == null ? false : roomWindow.isRoomMuted(heroLogic.getRoomId());
				final boolean isTorchOn = CameraAudioCapture.INSTANCE.isTorchEnabled();
				final boolean isFrontCamera = CameraAudioCapture.INSTANCE.isFrontCamera();

				final int activeColor = ContextCompat.getColor(RoomActivity.this.getApplicationContext(), R.color.orange);
				final int inactiveColor = ContextCompat.getColor(RoomActivity.this.getApplicationContext(), R.color.white);
				final Drawable camera = RoomActivity.this.getDrawable(isTorchOn ? R.drawable.room_torch_on : R.drawable.room_torch_off);
				camera.setColorFilter(isTorchOn ? activeColor : inactiveColor, PorterDuff.Mode.SRC_ATOP);
				RoomActivity.this.cameraButton.setCompoundDrawablesWithIntrinsicBounds(null, camera, null, null);

				final Drawable mic = RoomActivity.this.getDrawable(voiceCasting ? R.drawable.room_mic_on : R.drawable.room_mic_off);
				mic.setColorFilter(voiceCasting ? activeColor : inactiveColor, PorterDuff.Mode.SRC_ATOP);
				RoomActivity.this.micButton.setCompoundDrawablesWithIntrinsicBounds(null, mic, null, null);

				final Drawable curtain = RoomActivity.this.getDrawable(R.drawable.room_set_curtain);
				curtain.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP);
				RoomActivity.this.curtainButton.setCompoundDrawablesWithIntrinsicBounds(null, curtain, null, null);

				{
					final Drawable star = RoomActivity.this.getDrawable(R.drawable.room_start_hero);
					star.setColorFilter(heroActive ? activeColor : inactiveColor, PorterDuff.Mode.SRC_ATOP);
					RoomActivity.this.startHeroButton.setCompoundDrawablesWithIntrinsicBounds(null, star, null, null);
				}

				final int notifyColor = casting ? activeColor : inactiveColor;
				{
					final Drawable mail = RoomActivity.this.getDrawable(R.drawable.room_hero_notify);
					mail.setColorFilter(notifyColor, PorterDuff.Mode.SRC_ATOP);
					RoomActivity.this.heroNotifyButton.setCompoundDrawablesWithIntrinsicBounds(null, mail, null, null);
				}

				RoomActivity.this.secondButton.setVisibility(View.VISIBLE);
				// In hero mode the curtain and mic buttons show, and notify shows only in public
				// rooms. Otherwise curtain and mic become INVISIBLE and keep their space, while
				// notify is GONE.
				if (heroMode) {
					RoomActivity.this.curtainButton.setVisibility(View.VISIBLE);
					RoomActivity.this.micButton.setVisibility(View.VISIBLE);
					RoomActivity.this.heroNotifyButton.setVisibility(publicRoom ? View.VISIBLE : View.GONE);
				} else {
					RoomActivity.this.curtainButton.setVisibility(View.INVISIBLE);
					RoomActivity.this.micButton.setVisibility(View.INVISIBLE);
					RoomActivity.this.heroNotifyButton.setVisibility(View.GONE);
				}
				if (Log.isEnabled()) Log.log("RoomActivity", "setCastMenuButtonIcons: isHeroMode:" + heroMode + " imHero:" + imHero);
				if (heroMode || imHero) {
					RoomActivity.this.startHeroButton.setVisibility(View.VISIBLE);
				} else {
					RoomActivity.this.startHeroButton.setVisibility(View.INVISIBLE);
				}

				// Mic needs the user to be the hero. Curtain needs host without an active hero.
				// Start hero needs host or hero. The torch needs the front camera. A disabled
				// button drops to 0.3 alpha.
				RoomActivity.setButtonEnabled(RoomActivity.this, RoomActivity.this.micButton, imHero);
				RoomActivity.setButtonEnabled(RoomActivity.this, RoomActivity.this.curtainButton, host && !heroActive);
				RoomActivity.setButtonEnabled(RoomActivity.this, RoomActivity.this.startHeroButton, host || imHero);
				RoomActivity.setButtonEnabled(RoomActivity.this, RoomActivity.this.cameraButton, isFrontCamera);
			}
		});
	}
    public TextView headerText;
    public Dialog secondaryDialog = null;
    public boolean startCamera = false;
    /**
     * Guards the camera and movie launches. Results 1, 15 and 16 clear it, as does a missing
     * camera permission.
     */
    public boolean cameraButtonRunning = false;

    // 撮影・選択した画像の送信確認ダイアログ
    public final void showSendImageDialog() {
        Uri uri = this.cameraImageUri;
        String path = this.cameraImagePath;
        boolean hasPath;
        if (path != null) {
            hasPath = true;
        } else {
            path = uri.getPath();
            hasPath = false;
        }
        MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"image/jpeg"}, null);
        // height holds the image rotation and width the file size, as the helpers return them.
        int height = AppUtils.getImageRotation(path);
        int width = AppUtils.getImageFileSize(path);
        // For URI-only images the real path is looked for in order: the _data column, then the
        // document id in the images table, then text after "file:", and last a temp copy. Rotation
        // and size are then read again.
        if (!hasPath) {
            // コンテンツURIから実ファイルパスを取得
            try {
                Cursor cursor = null;
                try {
                    final String[] projection = {"_data"};
                    cursor = getContentResolver().query(uri, projection, null, null, null);
                    final int columnIndex = cursor.getColumnIndexOrThrow("_data");
                    cursor.moveToFirst();
                    path = cursor.getString(columnIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (path == null) {
                    Cursor documentCursor = null;
                    try {
                        final String[] projection = {"_data"};
                        // A document id such as "image:42" gives row id 42.
                        final String id = DocumentsContract.getDocumentId(uri).split(":")[1];
                        documentCursor = getContentResolver()
                                .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                                        "_id=?", new String[]{id}, null);
                        final int columnIndex = documentCursor.getColumnIndex(projection[0]);
                        if (documentCursor.moveToFirst()) {
                            path = documentCursor.getString(columnIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (documentCursor != null) {
                            documentCursor.close();
                        }
                    }
                }
                if (path == null && uri.toString().contains("file:")) {
                    final String uriString = uri.toString();
                    path = Uri.decode(uriString.substring(uriString.indexOf("file:") + 5, uriString.length()));
                }
                if (path == null) {
                    // 取得できない場合はファイルにコピーする
                    final String copyPath = createTempFilePath();
                    if (FileDataManager.copyUriToFile(this, uri, copyPath)) {
                        path = copyPath;
                    }
                }
                height = AppUtils.getImageRotation(path);
                width = AppUtils.getImageFileSize(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            final File file = new File(path);
            final ImageType.Format format = AppUtils.getImageFormat(file);
            final View view = getLayoutInflater().inflate(R.layout.send_image_dialog, null);
            final ImageView postImage = (ImageView) view.findViewById(R.id.postImage);
            // GIFs are sent as raw file bytes and previewed by Glide, so the animation is kept.
            // Other formats are decoded, rotated and re-encoded as JPEG.
            final byte[] imageData = format == ImageType.Format.GIF
                    ? readFileBytes(file, postImage)
                    : prepareSendImage(uri, width, height, postImage);
            dismissCurrentDialog();
            if (isFinishing()) {
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.room_send_image_check);
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.decision_ok),
                    new DialogInterface.OnClickListener() {
                public boolean clicked = false;

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // clicked keeps a second tap from posting the image twice.
                    if (!clicked) {
                        clicked = true;
                        CommonVariable.getInstance().showProgressDialog(RoomActivity.this);
                        final RoomActivity activity = RoomActivity.this;
                        final long roomId = activity.roomLogic.getRoomId();
                        final long sendPostId = activity.getDeleteTimer(roomId);
                        final int sendPostType = activity.getDeleteType(roomId);
                        // Posted with the room's delete timer and type. ImageSendFailureCallback
                        // reports failures back to this activity.
                        WelvorixLogic.getInstance().postImage(roomId, imageData,
                                activity.roomLogic.getNetworkRoomId(), new ImageSendFailureCallback(activity),
                                -1L, sendPostId, sendPostType);
                    }
                    RoomActivity.this.dismissCurrentDialog();
                }
            });
            builder.setNegativeButton(getString(R.string.decision_cancel),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RoomActivity.this.dismissCurrentDialog();
                }
            });
            builder.setCancelable(false);
            (currentDialog = builder.create()).show();
        } catch (Exception e) {
            if (Log.isEnabled()) {
                e.printStackTrace();
            }
            CommonVariable.getInstance().dismissProgressDialog(this);
            dismissCurrentDialog();
            if (isFinishing()) {
                return;
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.room_send_image_error_title);
            builder.setMessage(R.string.room_send_image_error_message);
            builder.setPositiveButton(getString(R.string.decision_ok),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RoomActivity.this.dismissCurrentDialog();
                }
            });
            builder.setCancelable(false);
            (currentDialog = builder.create()).show();
        }
    }

    /**
     * Starts the camera on a new thread, off the UI thread.
     */
    public final void startCameraInBackground() {
        final Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                CameraAudioCapture.INSTANCE.startCamera();
            }
        });
        thread.start();
    }

    @Override
    public void resumeRoom() {
        // 背景画像リスト
        if(this.isLaunchingPostedImages) {
            return;
        }else{
            this.isLaunchingPostedImages = true;
            final Intent foreIntent = new Intent(RoomActivity.this.getApplicationContext(), ShowPostedImageActivity.class);
            // The room logic is handed over by a LogicManager id, as in onCreate.
            foreIntent.putExtra("room_logic", LogicManager.instance.registerLogic(this.roomLogic));
            startActivityForResult(foreIntent, 7);
        }
    }

    @Override
    public void showKeyboard() {
        final AndroidVpxVideoView video = this.videoView;
        if (video != null) {
            video.onRefresh();
        }
    }

    @Override
    public void hideKeyboard2() {
        if (cameraButtonRunning) {return;}
        cameraButtonRunning = true;

        // 動画選択
        final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        final List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);
        if(Log.isEnabled()) Log.warn("RoomActivity", "launchMovieChooser size:" + activities.size());
        BaseApplication.instance.skipPauseWork = true;
        if(activities.size() == 1){
            startActivityForResult(intent, 15);
        }else if(activities.size() > 1){
            stopCore();
            startActivityForResult(Intent.createChooser(intent, null), 16);
        }
    }

    @Override
    public void showMicError() {
        final String inputString = TextUtils2.normalizeText(this.inputText.getText().toString());
        if (this.roomLogic.handleNeedsRegistration()) return;

        if (inputString.length() > 0) {
            this.roomLogic.checkGuideState();
            sendMessage(inputString);
        }else if (this.inputText.getText().toString().length() > 0) {     // 空白のみの場合は入力をクリア
            this.inputText.setText("");
            this.showStampShop();
        }else if(!this.roomLogic.canPostMessage()){
            Toast.makeText(this.getApplicationContext(), getString(R.string.room_cast_denial_guest), Toast.LENGTH_SHORT).show();
        }else{
            final RoomLogic logic = this.roomLogic;
            if((!logic.heroCasting) && (!logic.videoCasting)){
                logic.pushCastState(true);
            }
        }
    }

    @Override
    public void hideMicError() {
        if(!SqliteWrapper.getInstance().isSystemSettingEnabled(this.getApplicationContext(), "MaskMode")){
            return;
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(isFinishing()) return;
                // ダイアログ削除
                final Dialog dialog = currentDialog;
                if(dialog != null){
                    dialog.dismiss();
                    currentDialog = null;
                }

                final View view = getLayoutInflater().inflate(R.layout.explanation_dialog, null);
                final TextView text = (TextView)view.findViewById(R.id.explanation);
                text.setText(R.string.room_mask_mode_explanation_message);
                final CheckBox reshowCheck = (CheckBox)view.findViewById(R.id.reshowCheck);
                reshowCheck.setChecked(true);

                view.findViewById(R.id.reshowButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The row button toggles the checkbox, so the whole row acts as its label.
                        reshowCheck.setChecked(!reshowCheck.isChecked());
                    }
                });

                final AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this);
                builder.setTitle(R.string.room_mask_mode_explanation_title).setView(view);
                builder.setNegativeButton(R.string.decision_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final boolean isChecked = reshowCheck.isChecked();
                        SqliteWrapper.getInstance().setSystemSettingValue(getApplicationContext(), "MaskMode", isChecked);
                        dismissCurrentDialog();
                    }
                });
                builder.setCancelable(false);
                currentDialog = builder.create();
                // The dialog fades in with the AlphaEnterDialog animation.
                currentDialog.getWindow().setWindowAnimations(R.style.AlphaEnterDialog_Animation);
                currentDialog.show();
            }
        });
    }

    // 共有画面解除
    @Override
    public void showHeadline() {

        this.stopCastSession();

        final VideoWindowManager videoManager = this.videoRenderer;
        if (videoManager != null) {
            videoManager.hideLocal();
        }

        this.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (RoomActivity.this.overlayView != null) {
                    RoomActivity.this.roomIconImage.setVisibility(View.GONE);
                    RoomActivity.this.elapsedTimeView.setVisibility(View.GONE);
                }

                pauseRoom();
            }
        });
    }

    @Override
    public void hideMenu() {
        if (cameraButtonRunning) {return;}
        cameraButtonRunning = true;

        // カメラ起動
        final PermissionManager.PERMISSION perm = PermissionManager.PERMISSION.CAMERA2;
        if(!PermissionManager.hasPermission((Context) this, perm)) {
            onPermissionResult(perm);
            cameraButtonRunning = false;
            return;
        }
        prepareCameraOutput();

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes to the prepared URI; result 1 picks it up.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cameraImageUri);
        final List<ResolveInfo> activities = this.getPackageManager().queryIntentActivities(intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : PackageManager.MATCH_DEFAULT_ONLY);
        if(Log.isEnabled()) Log.warn("RoomActivity", "launchCameraChooser size:" + activities.size());
        BaseApplication.instance.skipPauseWork = true;
        if(activities.size() == 1){
            startActivityForResult(intent, 1);
        }else if(activities.size() > 1){
            startActivityForResult(Intent.createChooser(intent, null), 1);
        }
    }

    /**
     * Sets cameraImageUri, and cameraImagePath where there is one, to a new file for the camera to
     * write.
     */
    private void prepareCameraOutput() {
        // A capture at millis 123456 is stored as 123456.jpg in the camera directory.
        final String	fileName	= "" + System.currentTimeMillis() + ".jpg";

        final File		file	= new File(AppUtils.getCameraDir(this), fileName);
        this.cameraImageUri	= AppUtils.getCameraOutputUri(this, file);
        // From API 24 the camera app gets a FileProvider content URI, so the file's absolute path
        // is kept. Older versions pass a plain file URI, and cameraImagePath stays null so the
        // send dialog resolves the path from the URI.
        this.cameraImagePath = android.os.Build.VERSION.SDK_INT >= 24 ? file.getAbsolutePath() : null;
    }

    @Override
    public void showProgress() {
        // カロテンバーの出現状態が異なる場合はアニメーション
        if (barState == CaroteneBarState.HIDE) {
            final CaroteneBarState state = CaroteneBarState.EXTEND_MENU_SHOW;
            if(Log.isEnabled()) Log.warn("RoomActivity", "caroteneBarIn inAnimation");
            this.runOnUiThread(new CaroteneBarInRunnable(this, state));
            lastUpdateTime = System.currentTimeMillis();
        } else {
            this.animateCaroteneBar((CaroteneBarState) null);
        }
    }

    @Override
    public Bitmap getCaptureBitmap(){

        if(null == this.castContainer || null == this.backgroundImage || null == this.tvFrame || null == this.videoView){
            return null;
        }

		Bitmap indicator = null;
        Bitmap overlayIndicator = null;

		if(this.castContainer.getVisibility() == View.VISIBLE){
			// 前回のキャッシュ削除
			if(this.backgroundImage.getVisibility() == View.VISIBLE){
				// Turning the drawing cache off and on again rebuilds it, so the current content
				// is drawn.
				this.backgroundImage.setDrawingCacheEnabled(false);
				this.backgroundImage.setDrawingCacheEnabled(true);
				indicator = this.backgroundImage.getDrawingCache();
			}
			if(this.tvFrame.getVisibility() == View.VISIBLE){
				this.tvFrame.setDrawingCacheEnabled(false);
				this.tvFrame.setDrawingCacheEnabled(true);
				overlayIndicator = this.tvFrame.getDrawingCache();
			}
		}

        // 動画のビットマップを取得
        final Bitmap videoBitmap = this.videoView.getBitmap();
		if (videoBitmap == null)
		{
			return null;
		}

		Bitmap overlayIndicatorCopy = null;
		if(overlayIndicator != null)
		{
			// Copies are taken, because the drawing cache bitmaps belong to the views.
			overlayIndicatorCopy = Bitmap.createBitmap(overlayIndicator);
		}
		Bitmap indicatorCopy = null;
		if(indicator != null)
		{
			indicatorCopy = Bitmap.createBitmap(indicator);
		}

		// Canvas生成
        final Bitmap bitmap = Bitmap.createBitmap(this.videoView.getWidth(), this.videoView.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
		if(indicatorCopy == null)
		{
			canvas.drawColor(this.getIndicatorColor());
		}
		else
		{
			canvas.drawBitmap(indicatorCopy, 0f, 0f, null);
		}
		if(overlayIndicatorCopy != null){
		    	canvas.drawBitmap(overlayIndicatorCopy, 0f, 0f, null);
        }
        canvas.drawBitmap(videoBitmap, 0f, 0f, null);

        return bitmap;
    }
    public Dialog volumeDialog = null;
    public Button primaryButton;
    public Button secondaryButton;
    public boolean pending = false;

    /**
     * Delete timer modes, matched to the dialog's radio buttons by id.
     */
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
         * Unknown ids, including -1 when nothing is checked, give SEND.
         */
        public static DeleteTimerType valueOfLayoutId(int layoutId) {
            for (DeleteTimerType t : values()) {
                if (t.layoutId == layoutId) {
                    return t;
                }
            }
            return SEND;
        }
    }

    @Override
    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
                if (isFinishing()) {
                    // Activityが終了している
                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this);
                builder.setView(R.layout.deletion_reservation_dialog_view);
                String title = RoomActivity.this.getString(R.string.room_delete_timer_title);
                builder.setTitle(title);

                builder.setPositiveButton(getString(R.string.decision_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The views are read from currentDialog, which is still this dialog when
                        // its button is pressed.
                        RadioGroup radioGroup = currentDialog.findViewById(R.id.type_radio);
                        final DeleteTimerType typeEnum = DeleteTimerType.valueOfLayoutId(radioGroup.getCheckedRadioButtonId());
                        Spinner spinner = currentDialog.findViewById(R.id.time_spinner);
                        int spinnerPosition = spinner.getSelectedItemPosition();
                        // Spinner positions match DeleteTimerEnum indices, so position 2 gives
                        // ONE_DAY, which is 86400000 ms.
                        DeleteTimerEnum timerEnum = DeleteTimerEnum.valueOf(spinnerPosition);

                        final long deleteTimer = timerEnum.time;
                        final int deleteType = typeEnum.type;
                        app.db.SqliteWrapper.getInstance().setDeleteType(getApplicationContext(), roomLogic.getRoomId(), deleteType);
                        app.db.SqliteWrapper.getInstance().setDeleteTimer(getApplicationContext(), roomLogic.getRoomId(), deleteTimer);
                        app.analytics.EventLogger.logEventWithValue(FACustomEvent.ROOM_ENABLE_DELETE_TIMER, deleteTimer);
                        invalidateOptionsMenu();
                        runOnUiThread(new ReloadRoomTask(RoomActivity.this));
                    }
                });
                builder.setNegativeButton(getString(R.string.decision_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissCurrentDialog();
                    }
                });
                builder.setCancelable(false);
                currentDialog = builder.create();
                currentDialog.show();

                // The spinner is filled after show, once the dialog's views exist. It lists the
                // timers in declaration order, starting at 10 seconds.
                Spinner spinner = currentDialog.findViewById(R.id.time_spinner);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(RoomActivity.this, R.layout.left_align_spinner_item);
                arrayAdapter.setDropDownViewResource(R.layout.left_align_spinner_item);

                for (DeleteTimerEnum e : DeleteTimerEnum.values()) {
                    arrayAdapter.add(getString(e.strId));
                }

                spinner.setAdapter(arrayAdapter);
                spinner.setSelection(0);
            }
        });
    }

    public static void updateVideoLayout(RoomActivity activity, int width, int height, float scale) {
        activity.applyVideoLayout(width, height, scale);
    }

    /**
     * Read from the store on every call; the dialog in dismissProgress writes it.
     */
    public final long getDeleteTimer(long roomId) {
        return app.db.SqliteWrapper.getInstance().getDeleteTimer(getApplicationContext(), roomId);
    }

    public final int getDeleteType(long roomId) {
        return app.db.SqliteWrapper.getInstance().getDeleteType(getApplicationContext(), roomId);
    }

    @Override
    public void onMenuActionSelected(int distance) {
        if (app.storage.Log.isEnabled()) {
            app.storage.Log.warn("RoomActivity", "onChatLogListScrollBy: " + distance);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecyclerView list = chatList;
                if (list == null) {
                    // current view has no chat log list
                    return;
                }
                list.scrollBy(0, distance);
            }
        });
    }

    @Override
    public void onStampLogged(long userId, byte sessionId, int stampId, byte[] data, PacketHeader header) {
        // Stamps are dropped when there is no renderer, or when isIdle() returns true.
        if (videoRenderer == null || isIdle()) {
            return;
        }

        startCastSession(userId);

        forwardPacket(sessionId, stampId, data, header);
    }

    @Override
    public void onEmojiSelected(String unicode) {
        if (inputText != null) {
            inputText.append(unicode);
        }
    }

    @Override
    public void dismissDialog() {
        MenuItem speaker = findMenuItem(MenuEnum.SPEAKER);
        if (speaker == null) {
            return;
        }

        if (volumeDialog != null) {
            volumeDialog.dismiss();
        }
        volumeDialog = null;

        if (isFinishing()) {
            // Activityが終了している
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View view = getLayoutInflater().inflate(R.layout.volume_control, null);
                // A flag of 1024 is passed with a wired headset on, else 0.
                final int flag = audioManager.isWiredHeadsetOn() ? 1024 : 0;

                final ImageButton icon = view.findViewById(R.id.icon);
                final SeekBar seekBar = view.findViewById(R.id.seekBar);
                // The seek bar works in hundredths of a volume step, so maximum 15 gives 1500.
                seekBar.setMax((int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 1f) * 100);
                seekBar.setProgress((int) (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 1f) * 100);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes differing from the current volume are applied, rounded to
                        // the nearest step: 740 gives 7, 760 gives 8.
                        if (progress != (int) (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 1f) * 100) {
                            int volume = (int) (progress * 0.01f + 0.5f);
                            if (volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                            }
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, flag);
                        }

                        Drawable src = getDrawable(progress > 0 ? MenuEnum.SPEAKER.getOnDrawable() : MenuEnum.SPEAKER.getOffDrawable());
                        icon.setImageDrawable(src);
                        // A mutated copy is tinted white for the menu, so the dialog's icon keeps
                        // its own colors.
                        Drawable menu = src.getConstantState().newDrawable().mutate();
                        menu.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                        speaker.setIcon(menu);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        int now = seekBar.getProgress();
                        // On release, the bar snaps to the nearest step within 100 ms, e.g. from
                        // 760 to 800.
                        if (now % 100 != 0) {
                            int volume = (int) (now * 0.01f + 0.5f);
                            if (volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                            }
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, flag);

                            ValueAnimator valueAnim = ValueAnimator.ofInt(now, volume * 100);
                            valueAnim.setDuration(100);
                            valueAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    final int newValue = (int) animation.getAnimatedValue();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            seekBar.setProgress(newValue);
                                        }
                                    });
                                }
                            });
                            valueAnim.start();
                        }
                    }
                });

                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ミュートのON/OFFを切り替える
                        final boolean mutable = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) <= 0;
                        // The icon toggles mute: volume 0 goes to 1, and anything else goes to 0.
                        final int volume = mutable ? 1 : 0;
                        seekBar.setProgress(volume * 100);
                    }
                });

                final boolean mutable = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0;
                Drawable src = getDrawable(mutable ? MenuEnum.SPEAKER.getOnDrawable() : MenuEnum.SPEAKER.getOffDrawable());
                icon.setImageDrawable(src);
                Drawable menu = src.getConstantState().newDrawable().mutate();
                menu.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                speaker.setIcon(menu);

                AlertDialog.Builder builder = new AlertDialog.Builder(RoomActivity.this);
                builder.setView(view);
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (volumeDialog != null) {
                            volumeDialog.dismiss();
                        }
                        volumeDialog = null;
                    }
                };
                builder.setOnCancelListener(listener);
                volumeDialog = builder.create();
                volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Volume keys step by one within 0 and the maximum while the dialog is
                        // open, and the bar follows.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_VOLUME_DOWN:
                                case KeyEvent.KEYCODE_VOLUME_UP:
                                    int targetVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                                    targetVolume += event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1;
                                    if (targetVolume < 0) {
                                        targetVolume = 0;
                                    }
                                    if (targetVolume > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                                        targetVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                                    }
                                    audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, targetVolume, flag);
                                    seekBar.setProgress(targetVolume * 100);
                                    return true; // 処理済
                            }
                        }
                        return false;
                    }
                });
                volumeDialog.show();
            }
        });
    }

    @Override
    public void onLeave() {
        if (videoView != null) {
            videoView.onRefresh();
        }
    }

    /**
     * Sends text with the room's current settings. A stop word is sent at the largest size.
     * Posting waits 300 ms on a timer thread, while the input is cleared at once.
     */
    public final void sendMessage(final String text) {
        final long roomId = roomLogic.getRoomId();
        final long userId = roomLogic.getNetworkRoomId();

        final int sizeVal = (TextUtils2.isStopWord(text) ? RoomLogic.TEXT_SIZE.XXLARGE : textSize).getSize();
        final boolean masked = isRoomMasked(roomId);
        final long deleteTimer = getDeleteTimer(roomId);
        final int deleteType = getDeleteType(roomId);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                LinkcastLogic.getInstance().postMessage(roomId, text, userId, -1L, sizeVal, masked, deleteTimer, deleteType);
            }
        }, 300L);

        inputText.setText("");
        showStampShop();
    }

    /**
     * Relays a scroll distance to onMenuActionSelected.
     */
    public static void handleCommand(RoomActivity activity, int command) {
        activity.onMenuActionSelected(command);
    }

    /**
     * Closes keyboard, stamp menu, emoji menu and carotene bar.
     */
    public static void hideAllBars(RoomActivity roomActivity) {
        roomActivity.hideKeyboard();
        roomActivity.hideMenuView();
        roomActivity.hideNoticeView();
        roomActivity.animateCaroteneBar((CaroteneBarState) null);
    }

    @Override
    public Map<Long, Integer> getStampCounts() {
        Map<Long, Integer> stampCounts = new HashMap<>();

        // レンダラが存在しない場合
        if (videoRenderer == null) {
            // 処理をせず終了
            return stampCounts;
        }

        for (Map.Entry<Long, VideoWindow> e : videoRenderer.windows.entrySet()) {
            try {
                long id = e.getKey();
                int count = e.getValue().size.getValue();
                stampCounts.put(id, count);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return stampCounts;
    }

    public static void sendMessage(RoomActivity activity, String text) {
        activity.sendMessage(text);
    }

    public final boolean isRoomMasked(long roomId) {
        return app.db.SqliteWrapper.getInstance().isRoomMasked(getApplicationContext(), roomId);
    }

    @Override
    public void setRoomData(RoomData roomData) {
        if (roomData == null) {
            return;
        }
        if (app.storage.Log.isEnabled()) {
            app.storage.Log.log("RoomActivity", "reload");
        }

        Intent intent = new Intent(getApplicationContext(), RoomActivity.class);
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        refreshUserList();
        roomLogic.setRoomData(roomData);
        mainTabLogic.selectedRoom = roomData;
        intent.putExtra("main_tab_logic", LogicManager.instance.registerLogic(mainTabLogic));
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    /**
     * Opens a private room with the user. An existing room is entered through the next scene, a
     * call first when asked for. Otherwise a friend request is sent with "myId,theirId", e.g.
     * "10,20".
     */
    public final void enterUserRoom(UserData profileUser, boolean startCallIfNeeded) {
        if (startCallIfNeeded) {
            roomLogic.lastRoomId = profileUser.getId();
        }
        if (app.storage.Log.isEnabled()) {
            app.storage.Log.log("RoomActivity", new StringBuilder("onCreatePrivateNetwork:").append(profileUser.getName()).toString());
        }
        long targetRoomId = app.db.SqliteWrapper.getInstance().findPrivateRoomId(getApplicationContext(), profileUser.getId());
        if (targetRoomId != -1) {
            // The list held by MainTabLogic is tried before the store.
            RoomData exist = mainTabLogic.findRoomById(targetRoomId);
            if (exist == null) {
                exist = app.db.SqliteWrapper.getInstance().getDetailRoomData(getApplicationContext(), targetRoomId);
            }
            roomLogic.pendingRoomData = exist;
            roomLogic.onNextScene(startCallIfNeeded ? RoomLogic.NEXT_SCENE.PHONE : RoomLogic.NEXT_SCENE.ROOM);
        } else {
            String senderName = MainUserData.getInstance().userId + "," + profileUser.getId();
            if (app.storage.Log.isEnabled()) {
                app.storage.Log.log("RoomLogic", "createPrivateNetWork");
            }
            FriendRequestSender.sendFriendRequest(senderName, profileUser.getId(), new RoomCreateHandler(roomLogic, startCallIfNeeded));
        }
    }

    public static void animateCaroteneBar(RoomActivity activity, CaroteneBarState state) {
        activity.animateCaroteneBar(state);
    }

    @Override
    public void setMicState(final boolean casting) {
        if (app.storage.Log.isEnabled()) {
            app.storage.Log.log("RoomActivity", "onIsCastingToggled:" + casting);
        }

        invalidateOptionsMenu();
        showReadStatus();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float density = getResources().getDisplayMetrics().density;
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) appBar.getLayoutParams();
                chatList.setPadding(0, appBar.getMeasuredHeight() + marginParams.topMargin + getHeaderHeight(), 0, chatList.getPaddingBottom());
                refreshLayout.setProgressViewOffset(false, getHeaderHeight() - (int) (density * 20), getHeaderHeight() + (int) (density * 44));
            }
        });

        setPostBarVisibility();

        if (!casting) {
            if (castListener != null) {
                castListener.stopAll();
            }
            stopCastSession();
            app.media.capture.CameraAudioCapture.INSTANCE.stopCamera();
        }

        // Starting opens the chat log. When it is already open, the cast view is forced open
        // instead.
        if (casting && !animateChatLog(true, true)) {
            // 自分がマイクを入れたときはアニメーションフラグを立てる
            animateCastView(true, false);
        }
        RoomListener contentFrame = roomLogic.roomWindow;
        if (contentFrame != null) {
            contentFrame.setKeepScreenOn(casting);
        }
    }

    @Override
    public void removeUser(final long removeUserId) {
        if (videoRenderer == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (guestViews.indexOfKey(removeUserId) >= 0) {
                    // すでに存在する場合
                    return;
                }
                final RelativeLayout guestView = (RelativeLayout) getLayoutInflater().inflate(R.layout.during_delay, null);
                final int themeColor = AppUtils.resolveThemeColor(getTheme(), R.attr.colorAccent);

                ProgressBar progressBar = guestView.findViewById(R.id.progress_bar);
                // The progress bar is tinted with the theme accent.
                progressBar.getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);

                guestViews.put(removeUserId, guestView);
                castContainer.addView(guestView);
                VideoWindow window = videoRenderer.windows.get(removeUserId);
                if (window == null) {
                    // 存在しないウインドウで処理は不要
                    return;
                }
                videoRenderer.onWindowCreated(window);
            }
        });
    }
	@Override
	public void selectUser(final long userId) {
		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						CommonVariable.getInstance().dismissProgressDialog(RoomActivity.this);
						RoomActivity activity = RoomActivity.this;
						long userId1 = userId;
						activity.backgroundImage.setColorFilter(null);
						String idKey = CommonVariable.getInstance().fileStore.
								formatIdKey(userId1);
						// Content/<0-3>/<9-12>/<6-9>/<3-6>/<idKey> in the app's folder, where saveContentData wrote it
						File file = new File(AppUtils.getBaseDir() + "Content/"
								+ idKey.substring(0, 3) + "/"
								+ idKey.substring(9, 12) + "/"
								+ idKey.substring(6, 9) + "/"
								+ idKey.substring(3, 6)
								+ "/" + idKey);
						if (file.exists()) {
							// Skipping the memory cache picks up a replaced file at the same path.
							RequestCreator requestCreator = Picasso.get().load(file);
							requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
							requestCreator.resize(448, 252);
							requestCreator.noFade();
							requestCreator.into(activity.backgroundImage, null);
						} else {
							int color = AppUtils.
									resolveThemeColor(activity.getTheme(), R.attr.colorPrimary);
							activity.backgroundImage.setColorFilter(color, PorterDuff.Mode.OVERLAY);
							Display display = activity.getWindowManager().getDefaultDisplay();
							Point size = new Point(0, 0);
							display.getRealSize(size);
							int width = size.x;
							// Example: a real width of 1080 gives a height of 607.
							int height = width * 9 / 16;
							RequestCreator requestCreator = Picasso.get().load(R.drawable.a_beautiful_landscape);
							requestCreator.resize(width, height);
							requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE);
							requestCreator.noFade();
							requestCreator.into(activity.backgroundImage, null);
						}
					}
				}
		);
	}

	/**
	 * Posts CaroteneBarOutRunnable to slide the carotene bar out.
	 */
	public static void instantOutCaroteneBar(RoomActivity activity) {
		if (Log.isEnabled()) {
			Log.warn(TAG, "caroteneBarInstantOut outAnimation");
		}
		activity.runOnUiThread(new CaroteneBarOutRunnable(activity));
	}

	@Override
	public void setCount(int position_) {
		if (Log.isEnabled()) {
			Log.warn(TAG, "deleteChatLog");
		}
		try {
			chatAdapter.removeByPostId(position_);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSpeakerLevel(int position_) {
		if (Log.isEnabled()) {
			Log.warn(TAG, "refreshChatLog by chatLogData");
		}
		try {
			chatAdapter.touchByPostId(position_);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUserLeft(long userId) {
		if (videoRenderer == null || videoView == null) {
			return;
		}
		if (videoRenderer.windows.get(userId) != null) {
			System.currentTimeMillis();
		}
		videoView.onRefresh();
	}

	@Override
	public void onLogReceived(long roomId, byte source_, int postId_, byte[] packet_, PacketHeader header) {
		if (videoRenderer == null || isIdle()) {
			return;
		}
		castListener.dispatch(roomId, source_, postId_, packet_, header);
	}

	/**
	 * Saves the composed cast screen to the gallery as a JPEG at quality 100. Only while casting;
	 * a confirmation runs when the save reports success.
	 */
	public static void saveCastScreen(RoomActivity activity) {
		if (Log.isEnabled()) {
			Log.warn(TAG, "saveCastScreen: ");
		}
		if (activity.roomLogic.casting) {
			Bitmap captureBitmap = activity.getCaptureBitmap();
			if (captureBitmap != null) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				captureBitmap.compress(Bitmap.CompressFormat.JPEG,100, byteArrayOutputStream);
				byte[] arr = byteArrayOutputStream.toByteArray();
				if (CommonVariable.getInstance().
						saveImageToGallery(activity.
								getApplicationContext(), arr)) {
					activity.runOnUiThread(new SaveCompletedRunnable(activity));
				}
			}
		}
	}

	@Override
	public void refresh() {
		if (barState == CaroteneBarState.HIDE) {
			return;
		}
		if (System.currentTimeMillis() - lastUpdateTime < 5000) {
			return;
		}
		animateCaroteneBar(null);
	}


	/**
	 * Disabled buttons drop to 30% alpha.
	 */
	public static void setButtonEnabled(final RoomActivity activity, final Button button, final boolean visible) {
		button.setAlpha(visible ? 1:0.3f);
		button.setEnabled(visible);
	}

	@Override
	public void addChatLog(final ChatLogData chatLog) {
		if (imageChooserLaunched || isFileActionBusy) {
			return;
		}
		if (chatLog == null) {
			return;
		}
		isFileActionBusy = true;
		// Runs on the main thread; isFileActionBusy is cleared on every path out of the task.
		handler.post(new Runnable() {
			@Override
			public void run() {
				final long roomId = chatLog.getRoomId();
				final int postId = chatLog.getPostId();
				final String fileName = AppUtils.getFileName(chatLog);
				if(fileName == null) {
					isFileActionBusy = false;
					return;
				}

				// Own posts open only when the local file exists, which sets the chooser guard for
				// result 17.
				if (chatLog.getPostBy() == MainUserData.getInstance().userId) {
					String path = CommonVariable.getInstance().
							getParamPath(roomId, postId, fileName);
					File file = new File(path);
					if (file.exists()) {
						imageChooserLaunched = true;
						Intent intent = new Intent(getApplicationContext(), FolderActivity.class);
						intent.putExtra("focus_path", file.getAbsolutePath());
						startActivityForResult(intent, 17);
					}
					isFileActionBusy = false;

					return;
				}
				String path = SqliteWrapper.getInstance().
						getDownloadedFilePath(getApplicationContext(), roomId, postId);
				if (path != null) {
					File file = new File(path);
					// From Android 10 the stored value is treated as a URI string and opened with
					// ACTION_VIEW; on older versions it is a file path.
					if (Build.VERSION.SDK_INT >= 29) {
						if(CommonVariable.getInstance().
								existsUri(getApplicationContext(), path)) {
							openFile(RoomActivity.this, Uri.parse(path));
							isFileActionBusy = false;
							return;
						}
					} else {
						if (file.exists()) {
							imageChooserLaunched = true;
							Intent intent = new Intent(getApplicationContext(), FolderActivity.class);
							intent.putExtra("focus_path", file.getAbsolutePath());
							startActivityForResult(intent, 17);
							isFileActionBusy = false;
							return;
						}
					}
				}
				// Only logs that RoomLogic accepts as recent image messages go on to the download
				// offer.
				if (!roomLogic.isRecentImageMessage(chatLog)){
					isFileActionBusy = false;
					return ;
				}
				// When no file request can be made, a downloading notice is posted to the room.
				if (!roomLogic.canRequestFile()) {
					roomLogic.sendMessage(getString(R.string.room_file_file_downloading));
					isFileActionBusy = false;
					return;
				}
				dismissCurrentDialog();
				currentDialog = CommonVariable.getInstance().
						buildTitleStringDialog(RoomActivity.this,
								fileName,
								R.string.room_file_check_down_load,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The target path depends on RoomLogic.sendFileInGroupRoomEnabled and must
										// match where the transfer writes, or the exists check
										// below never succeeds.
										String path = RoomLogic.sendFileInGroupRoomEnabled ?
												CommonVariable.getInstance().
														getParamPath(roomId, postId, fileName) :
												CommonVariable.getInstance().
														getFilterPath(roomId, postId, fileName);
										File file = new File(path);
										roomLogic.sendMessage(getString(R.string.room_file_file_start_download));
										// A file already present reports a finished download
										// straight to the transfer listener, with -1. Otherwise a
										// request to the poster is queued.
										if (file.exists()) {
											FileTransferListener listener = LinkcastLogic.
													getInstance().
													fileTransferListener;
											if (listener != null) {
												listener.onFileDownloaded(roomId, postId, -1);
											}
										} else {
											roomLogic.offerRequestFile(
													new RequestFileInfo(
															roomLogic.getRoomId(),
															postId,
															chatLog.getPostBy(),
															-1
													),
													true
											);
										}
									}
								},
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

									}
								},
								null);
				currentDialog.show();
				isFileActionBusy = false;
			}
		});
	}

	@Override
	public void onStampReceived(long postId, byte source_, int senderId_, byte[] data_,PacketHeader header) {
		if (videoRenderer == null || isIdle()) {
			return;
		}
		if (postId == MainUserData.getInstance().userId) {
			return;
		}
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		if (volume <= 0) {
			return;
		}
		castListener.dispatch(postId, source_, senderId_, data_, header);
	}

	/**
	 * Reads the room's logs on a pool thread and hands them to ChatListUpdateTask. The thread pool
	 * executor lets loads overlap.
	 */
	public final void loadChatLogs(long roomId, boolean isRecent, final long lower, final long upper) {
		@SuppressLint("StaticFieldLeak")
		AsyncTask<Long, Void, ArrayList<ChatLogData>> task = new ChatListLoadTask(this, !isRecent) {
			@Override
			protected ArrayList<ChatLogData> doInBackground(Long... params) {
				ArrayList<ChatLogData> chatLogs = new ArrayList<>();
				try {
					long roomId = params[0];
					SqliteWrapper wrapper = SqliteWrapper.getInstance();
					// Opening the room blanks its expired logs and deletes unsent logs before
					// reading, so those logs never appear in the list.
					wrapper.deleteExpiredChatLogs(getApplicationContext(), roomId);
					wrapper.deleteUnsentChatLogs(getApplicationContext(), roomId);
					// onCreate passes a row count as upper and onRefresh a post time as lower;
					// they go to getChatLogs in that order.
					chatLogs = wrapper.getChatLogs(
							getApplicationContext(),
							roomId,
							upper,
							lower,
							0L);
					roomLogic.requestImagesFromLogs(chatLogs);
					int postId = wrapper.getRoomPostId(getApplicationContext(), roomId);
					long postDate = wrapper.getRoomPostAt(getApplicationContext(), roomId);
					// Every load, including pull loads, increments the room's entry count before
					// checkChatLogs runs.
					int entryCount = wrapper.incrementEnterCount(
							getApplicationContext(),
							roomId);
					chatLogs = roomLogic.checkChatLogs(chatLogs, postId, postDate, entryCount);
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure yields an empty list, so the UI step still runs.
					chatLogs = new ArrayList<>();
				}
				return chatLogs;
			}

			@Override
			protected void onPostExecute(ArrayList<ChatLogData> chatLogs) {
				runOnUiThread(new ChatListUpdateTask(this, chatLogs));
				// Keeps the smallest post_at among logs with positive ids. From -1, rows at 300
				// and then 200 leave 200.
				for (ChatLogData chatLog : chatLogs) {
					if (chatLog.getPostId() <= 0) {
						continue;
					}
					if (lastPostAt < 0 || lastPostAt > chatLog.getPostAt()) {
						lastPostId = chatLog.getPostId();
						lastPostAt = chatLog.getPostAt();
					}
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, roomId);
	}

	@Override
	public void onUsersLeft(ArrayList<Long> userIds) {
		if (videoRenderer == null) {
			return;
		}
		for (Long userId : userIds) {
			VideoWindow window = videoRenderer.windows.get(userId);
			if (window != null) {
				window.animateTo(window.size, VideoWindow.VideoSize.NONE, 200L, 0L, new VideoWindowHolder(window), true);
			}
		}
		for (Long userId : userIds) {
			long id = userId;
			AudioVideoDecoder decoder = castListener.peers.get(id);
			if (decoder == null) {
				continue;
			}
			decoder.release();
		}
		CameraAudioCapture.INSTANCE.flushFrames(userIds);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (Long userId : userIds) {
					long id = userId;
					RelativeLayout layout = guestViews.get(id);
					guestViews.remove(id);
					if (layout != null) {
						castContainer.removeView(layout);
					}
				}
			}
		});
	}

	@Override
	public void onCreateMenu(ChatLogData data, ContextMenu menu) {
		selectedChat = data;
		boolean isMine = data.getPostBy() == MainUserData.getInstance().userId;
		int postType = data.getPostType();
		if (postType == 0) {
			getMenuInflater().inflate(R.menu.menu_room_context_menu, menu);
			if (!isMine) {
				menu.removeItem(R.id.delete);
			}
		} else if (postType == 4) {
			boolean downloaded = CommonVariable.getInstance().hasData(data.getRoomId(), data.getPostId(), 4);
			if (downloaded || isMine) {
				getMenuInflater().inflate(R.menu.menu_room_context_menu, menu);
				menu.removeItem(R.id.copy);
				if (!downloaded) {
					menu.removeItem(R.id.transfer);
				}
				if (!isMine) {
					menu.removeItem(R.id.delete);
				}
			}
		} else if (isMine) {
			getMenuInflater().inflate(R.menu.menu_room_context_menu, menu);
			menu.removeItem(R.id.transfer);
			menu.removeItem(R.id.copy);
		}
	}

	/**
	 * Applies an orientation change once: the post bar, the cast height, the renderer size and the
	 * window sizes follow it.
	 */
	public final void onOrientationChanged(int mode) {
		int previous = orientation;
		orientation = mode;
		if (previous == mode) {
			return;
		}
		if (Log.isEnabled()) {
			Log.log(TAG, "orientationChanged: 回転した portrait:" + (orientation != Configuration.ORIENTATION_LANDSCAPE));
		}

		if ((stampMenuView != null && stampMenuView.getVisibility() == View.VISIBLE) ||
				(bottomBarView2 != null && bottomBarView2.getVisibility() == View.VISIBLE)) {
			// A menu open on the change to landscape makes the room window refresh.
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				roomLogic.refreshWindow();
			}
		}
		setPostBarVisibility();

		updateCastViewHeight();
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		if(videoRenderer!=null) {
			int oldWidth =videoRenderer.width;
			int oldHeight =videoRenderer.height;

			// The renderer is resized to the screen width at 16:9, and non-full windows are scaled
			// by the same ratios. 1080 to 1920 wide gives a factor of about 1.78.
			videoRenderer.width=size.x;
			videoRenderer.height=(int)(size.x*9.0f/16);


			float hRate=(float)videoRenderer.width/oldWidth;
			float vRate=(float)videoRenderer.height/oldHeight;

			for(Map.Entry<Long,VideoWindow> e: videoRenderer.windows.entrySet()) {
				VideoWindow window = e.getValue();
				if(window.size==VideoWindow.VideoSize.FULL)continue;
				window.width = (int) (window.width * hRate);
				window.height = (int) (window.height * vRate);
			}
			videoRenderer.listener.onRefresh();
		}
		// Landscape while casting opens the chat log. Otherwise the cast view settles through
		// animateCastView, which only acts in hero mode without casting.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && roomLogic.casting) {
			animateChatLog(true, true);
		} else {
			animateCastView(false, false);
		}
	}

	/**
	 * Returns false when the chat log is already in the requested state. The curtain moves when
	 * closing in hero mode without casting, or when opening with the small cast view forced.
	 */
	public final boolean animateChatLog(boolean isForceOpen, boolean isForceSmallCastView) {
		if (Log.isEnabled()) {
			Log.log(TAG, "chatLogAnimate: isForceOpen:" + isForceOpen + ", flag:" + (roomLogic.casting || !roomLogic.isHeroMode()));
		}
		if (chatLogOpen == isForceOpen) {
			return false;
		}
		chatLogOpen = isForceOpen;
		boolean curtainAnimate = (!isForceOpen && !roomLogic.casting && roomLogic.isHeroMode()) || (isForceOpen && isForceSmallCastView);
		boolean postBarVisible = postBar.getVisibility() == View.VISIBLE;
		if (Log.isEnabled()) {
			Log.log(TAG, "chatLogAnimate: curtainAnimate:" + curtainAnimate + ", postBarVisible:" + postBarVisible);
		}
		final float density = getResources().getDisplayMetrics().density;
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		// Cast height: 16:9 of the width in portrait, or the space under the toolbar in landscape.
		final int castHeight = orientation == Configuration.ORIENTATION_PORTRAIT
				? (int) (size.x * 9.0 / 16.0)
				: size.y - toolbar.getHeight() - getVisibleTop(this);
		runOnUiThread(new ChatLogAnimateTask(this, isForceOpen, (int) (20.0F * density), castHeight, postBarVisible,density,curtainAnimate));
		return true;
	}

	/**
	 * Views the URI in another app with read permission granted, typed by the resolver's MIME
	 * type.
	 */
	public static void openFile(RoomActivity activity, Uri uri) {
		String contentType = activity.getApplication().getContentResolver().getType(uri);
		if (Log.isEnabled()) {
			Log.warn(TAG, "openFile uri:" + uri + " mime:" + contentType);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, contentType);
		activity.startActivity(intent);
	}

	private static final String TAG = "RoomActivity";
	public boolean restoreFlag = false;
    public TextView labelTextView;
    public Button toolButton;
    public Button optionButton;
    public Button actionButton;
    public StampPagerAdapter stampPagerAdapter;
    public Button extraButton;
    public ImageView iconImageView;
    public PeerManager peerManager = null;
    public PeerSession sessionManager = null;
    public boolean isReady = false;

    /**
     * Reads the whole file into an array sized by its length and previews the file with Glide. On
     * a read error the array is still returned as allocated.
     */
    public final byte[] readFileBytes(File file, ImageView view) {
        long len = file.length();
        byte[] bytes = new byte[(int) len];

        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.readFully(bytes);
            } finally {
                raf.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        Glide.with(getApplicationContext())
                .load(file)
                .into(view);

        return bytes;
    }

    /**
     * Posts HeadlineHider to hide the headline banner.
     */
    public static void runHeadlineOut(final RoomActivity activity) {
        if (Log.isEnabled()) Log.warn("RoomActivity", "headlineOut outAnimation");
        activity.runOnUiThread(new HeadlineHider(activity));
    }

    /**
     * Decodes a sampled bitmap from the URI, rotates it by degrees (90 swaps width and height) and
     * encodes it as JPEG at quality 85 for sending. fileSize is only logged.
     */
    public final byte[] prepareSendImage(Uri uri, int fileSize, int degrees, final ImageView iv) {
        if (Log.isEnabled()) {
            Log.log("RoomActivity", "setSendImage size: " + fileSize + " bytes.");
        }
        Bitmap bitmap = CommonVariable.loadSampleBitmap(RoomActivity.this, uri);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap portrateImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        portrateImage.compress(Bitmap.CompressFormat.JPEG, 85, baos);

        final byte[] byteArray = baos.toByteArray();

        if (Log.isEnabled()) {
            Log.log("RoomActivity", new StringBuilder("setSendImage ")
                .append(bitmap.getWidth()).append(" * ").append(bitmap.getHeight())
                .append(", byteArray: ").append(byteArray.length).append(" bytes")
                .toString());
        }
        iv.setImageDrawable(null);
        iv.setImageBitmap(portrateImage);
        return byteArray;
    }

    /**
     * Confirms a trimmed curtain image. The bitmap is re-encoded as JPEG 85 and recycled. OK
     * uploads a round 128 px icon from it and then the curtain itself.
     */
    public void showSendImageDialog(final Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
        bitmap.recycle();
        final byte[] byteArray = baos.toByteArray();

        final Bitmap newBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);

        View view = this.getLayoutInflater().inflate(R.layout.send_image_dialog, null);
        ImageView iv = (ImageView) view.findViewById(R.id.postImage);
        iv.setImageDrawable(null);
        iv.setImageBitmap(newBitmap);

        dismissCurrentDialog();

        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.room_send_curtain_check);
        builder.setView(view);
        builder.setPositiveButton(getString(R.string.decision_ok), new DialogInterface.OnClickListener() {
            public boolean handled = false;

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // handled keeps a second tap from uploading twice.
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
                        // A centered square is cut and scaled to 128. A 660x360 image gives scale
                        // 0.356 and a 360x360 crop from x 150, scaled to 128x128.
                        float scale = Math.max(size / width, size / height);
                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);
                        int min = Math.min(width, height);
                        Bitmap square = Bitmap.createBitmap(newBitmap, (width - min) / 2, (height - min) / 2, min, min,
                                matrix, true);
                        ShapeMaskRenderer renderer = new ShapeMaskRenderer(128, 128);
                        renderer.paint.setAntiAlias(true);
                        float center = 64;
                        // Masked to a circle of radius 64 around the center.
                        renderer.setCircle(center, center, 64);
                        renderer.drawBitmapAt(square, 0.0F, 0.0F);
                        square.recycle();
                        bitmapIcon = renderer.createMaskedBitmap();
                    }
                    newBitmap.recycle();
                    if (bitmapIcon != null) {
                        byte[] icon = AppUtils.bitmapToBytes(bitmapIcon);
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (Log.isEnabled()) {
                            Log.warn("RoomLogic", "setRoomIcon");
                        }
                        if (icon != null) {
                            long roomId = logic.getRoomId();
                            // Uploads are skipped for negative room ids.
                            if (roomId >= 0L) {
                                ImageManager.getInstance().uploadRoomImage(roomId, icon, new RoomIconRegisterCallback(logic, icon));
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
                            if (userId >= 0L) {
                                ImageManager manager = ImageManager.getInstance();
                                RoomIconCallback callback = new RoomIconCallback(logic, byteArray);
                                // The curtain file name is the MD5 of "room_curtain_", the room id
                                // zero-padded to 12 digits and the current millis, plus ".jpg";
                                // room 42 gives "room_curtain_000000000042_" then the millis.
                                String fileName = ImageManager
                                        .md5Hex(String.format("room_curtain_%012d_%d", Long.valueOf(roomId),
                                        Long.valueOf(System.currentTimeMillis()))) + ".jpg";
                                AsyncUploadRequest request = (AsyncUploadRequest) RequestFactory
                                        .createDownloadRequest(new ImageUploadCallback(manager, callback, roomId, userId));
                                request.params.put("murphy", "true");
                                request.files.put(fileName, byteArray);
                                request.execute(ImageManager.getEndpoint());
                            }
                        }
                    }
                }

                dismissCurrentDialog();
            }
        });
        builder.setNegativeButton(getString(R.string.decision_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissCurrentDialog();
            }

        });
        builder.setCancelable(false);
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Posts a message with the room's delete timer and type. FileSendFailureCallback reports
     * failures.
     */
    public static void sendRoomMessage(RoomActivity activity, String message, String messageType, String messageTypeClass, byte[] bytes) {
        long roomId = activity.roomLogic.getRoomId();
        long postId = activity.getDeleteTimer(roomId);
        int postCount = activity.getDeleteType(roomId);

        WelvorixLogic.getInstance().postRoomMessage(roomId, message, messageType, messageTypeClass, activity.roomLogic.getNetworkRoomId(),
                new FileSendFailureCallback(activity),
                -1L,
                postId,
                postCount,
                bytes
        );
    }

    /**
     * Recomputes the list's bottom padding on the UI thread, then updates the ripple margin and
     * finally runs r, if given. Orientation 1 is portrait; any other value gives 0 padding.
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
                    n = 0 + (int) ((RoomActivity.this.postBar.getHeight() == 0 ? (f * 48.0f) : RoomActivity.this.postBar.getHeight()) + ((ViewGroup.MarginLayoutParams) RoomActivity.this.bottomBarView.getLayoutParams()).bottomMargin);
                    n += RoomActivity.getOverlayHeight(RoomActivity.this);
                }
                RoomActivity.this.chatList.setPadding(0, RoomActivity.this.chatList.getPaddingTop(), 0, n);
                RoomActivity.this.runOnUiThread(new PumpkinRippleMarginUpdater(RoomActivity.this));
                if (r != null) {
                    r.run();
                }
            }
        });
    }

    /**
     * Top of the window's visible frame, which is what sits above the app's content.
     */
    public static int getVisibleTop(final Activity activity) {
        final Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    @Override
    public void onChatReceived(long userId, byte flag, int packetSize, byte[] packetData, PacketHeader header) {
        // Packets are dropped until a video renderer exists, and also when isIdle() is
        // true.
        if (this.videoRenderer == null) {
            return;
        }
        if (this.isIdle()) {
            return;
        }

        // Packets in TSD mode are kept even when they come from the user's own id.
        if (header.mode != TaskTypes.TYPE_TSD) {
            if (userId == MainUserData.getInstance().userId) {
                return;
            }
        }

        // A zero volume on stream 0 drops the packet.
        if (this.audioManager.getStreamVolume(0) <= 0) {
            return;
        }

        // Opens the session for the sender when none exists, then forwards the packet under the
        // lock.
        this.startCastSession(userId);

        this.forwardPacket(flag, packetSize, packetData, header);
    }

    @Override
    public void sendStamp(final Stamp stamp) {
        if (this.orientation == 2) {
            return;
        }

        if (this.stampMenuView == null) {
            this.initStampTabs();
        }

        SqliteWrapper.getInstance().setSystemSettingValue(this.getApplicationContext(), "LastFocusedStampId", stamp.getId());

        // The window is refreshed only while the stamp menu is not showing.
        if (this.stampMenuView.getVisibility() != View.VISIBLE) {
            this.roomLogic.refreshWindow();
        }
    }

    /**
     * Posts CaroteneBarOutTask with the target state; callers pass null.
     */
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
        int finalState = SqliteWrapper.getInstance().isFriendBlocked(this.getApplicationContext(), data.getId()) ? 2 : ((state <= 2) ? state : 1);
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
                        if (logic.roomWindow != null) {
                            logic.prepareUserAction();
                            logic.roomWindow.openUnblockUser();
                        }
                    }

                    @Override
                    public void setBlocked(final UserData userData, final boolean b) {
                        // The positive case needs microphone access before the user's room is
                        // entered. The user is held in pendingPermissionUser until permission
                        // result 7.
                        if (b) {
                            RoomActivity.this.roomLogic.checkGuideState();
                        }
                        if (b && !PermissionManager.hasPermission((Context) RoomActivity.this, PermissionManager.PERMISSION.MICROPHONE2)) {
                            RoomActivity.this.pendingPermissionUser = userData;
                            RoomActivity.this.onPermissionResult(PermissionManager.PERMISSION.MICROPHONE2);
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

                        // Opens NickNameSettingActivity for the user's id.
                        Intent intent = new Intent(RoomActivity.this, NickNameSettingActivity.class);
                        intent.putExtra("target_user_id", userData.getId());
                        RoomActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onDetail(final UserData userData) {
                        if (Log.isEnabled())
                            Log.log("RoomActivity", new StringBuilder("onBecomeFriend:").append(userData.getName()).toString());
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (logic.roomWindow != null && userData != null) {
                            AddFriendLogic.addFriend(userData, new RoomUserCallback(logic, userData));
                        }
                    }

                    @Override
                    public void onAccept(final UserData userData) {
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (logic.roomWindow != null && userData != null) {
                            AddFriendLogic.addFriend(userData, new RoomUserErrorCallback(logic, userData));
                        }
                    }

                    @Override
                    public void onIgnore(final UserData userData) {
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (logic.roomWindow != null) {
                            logic.prepareUserAction();
                            logic.roomWindow.openReport(userData);
                        }
                    }

                    @Override
                    public void onRemove(final UserData userData) {
                        RoomLogic logic = RoomActivity.this.roomLogic;
                        if (logic.roomWindow != null && logic.roomData != null) {
                            logic.prepareUserAction();
                            logic.roomWindow.openFriendInvitation(userData);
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
                if (RoomActivity.this.currentDialog != null) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                int title = R.string.connection_error_dialog_title;
                int msg = 0;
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
        if (chatLog == null || !this.hasReadMarks(chatLog, (long[]) null)) {
            return;
        }

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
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

                int beforeCount = RoomActivity.this.chatAdapter.getItemCount();

                RoomActivity.this.chatAdapter.addChatLog(chatLog);

                // A positive post id older than the oldest shown moves lastPostId and lastPostAt
                // down.
                if (chatLog.getPostId() > 0) {
                    if (RoomActivity.this.lastPostAt < 0 || RoomActivity.this.lastPostAt > chatLog.getPostAt()) {
                        RoomActivity.this.lastPostId = chatLog.getPostId();
                        RoomActivity.this.lastPostAt = chatLog.getPostAt();
                    }
                }

                // "At the end" means the count grew and the log now sits in the last position.
                if (beforeCount < RoomActivity.this.chatAdapter.getItemCount()
                        && RoomActivity.this.chatAdapter.findPosition(chatLog) == RoomActivity.this.chatAdapter.getItemCount() - 1) {

                    needScroll = true;
                    if (chatLog.getPostBy() != MainUserData.getInstance().userId) {
                        AppUtils.playSound(RoomActivity.this.soundPool, RoomActivity.this.notifySoundId);
                    }
                }

                if (needScroll && isScroll) {
                    if (chatLog.getPostBy() != MainUserData.getInstance().userId && !RoomActivity.this.isCasting) {
                        String content = null;
                        String content2 = null;
                        int postType = chatLog.getPostType();
                        String content3 = chatLog.getPostUserName();
                        // Headlines read "name: content". Stamps and images use fixed texts, and
                        // other types return with no headline and no scroll.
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
                        RoomActivity.this.chatLayoutManager.scrollToPosition(RoomActivity.this.chatAdapter.getItemCount() - 1);
                    }
                }
            }
        });
    }

    public boolean sendPending = false;

    /**
     * Toolbar items by id, each with its room menu and its on/off strings and drawables.
     * onPrepareOptionsMenu switches on the ordinal, so the order of entries matters.
     */
    public enum MenuEnum {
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
         * Unknown ids give OTHER.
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

    /**
     * Delete timers in spinner order, with times in ms: 10000; 3600000; 86400000; 259200000;
     * 604800000.
     */
    public enum DeleteTimerEnum {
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
         * Unknown indexes give ONE_HOUR.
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
        if (overlayView != null) {
            titleText.setText(String.valueOf(count));
        }
    }

    @Override
    public void updateElapsedTime(long minutes, long seconds) {
        if (overlayView != null) {
            // Minutes and seconds with at least two digits: 3 and 7 give "03:07", and 125 and 0
            // give "125:00".
            final String time = String.format("%02d:%02d", minutes, seconds);
            elapsedTimeView.setText(time);
        }
    }

    @Override
    public void onBanned(final String name, final long userId) {
        if (contentLayout.isPressed()) return;
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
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
                                                VideoLayoutUpdater renderer = videoRenderer;
                                                VideoWindow videoWindow = renderer.windows.get(userId);
                                                if (videoWindow != null) {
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
        if (Log.isEnabled()) Log.log("RoomActivity", "castViewAnimate: isForceOpen:" + isForceOpen + ", flag:" + (roomLogic.casting || !roomLogic.isHeroMode()));
        if (!isForceOpen && (roomLogic.casting || !roomLogic.isHeroMode())) return;
        final float d = getResources().getDisplayMetrics().density;

        Point screen = new Point();
        getWindowManager().getDefaultDisplay().getSize(screen);
        final int maxHeight;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            maxHeight = (int) (screen.x * 9d / 16d);
        } else {
            maxHeight = screen.y - toolbar.getHeight() - getVisibleTop(this);
        }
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
        chatList.setPadding(0, appBar.getMeasuredHeight() + margin.topMargin + getHeaderHeight(), 0, chatList.getPaddingBottom());
        refreshLayout.setProgressViewOffset(false, getHeaderHeight() - (int) (20 * d), getHeaderHeight() + (int) (44 * d));
        imageView.setAlpha(finalAlpha);
        margin =  (ViewGroup.MarginLayoutParams) backgroundImage.getLayoutParams();
        margin.topMargin = finalHeight - maxHeight;
        backgroundImage.setLayoutParams(margin);
        margin =  (ViewGroup.MarginLayoutParams) tvFrame.getLayoutParams();
        margin.topMargin = finalHeight - maxHeight;
        tvFrame.setLayoutParams(margin);
    }

    @Override
    public void setScale(final float scale) {
        if (!roomLogic.casting && roomLogic.isHeroMode()) {
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return;
                            synchronized (RoomActivity.this.heightLock) {
                                try {
                                    if (heightAnimator == null || !heightAnimator.isRunning()) {
                                        final float d = getResources().getDisplayMetrics().density;
                                        Point screen = new Point();
                                        getWindowManager().getDefaultDisplay().getSize(screen);
                                        final ViewGroup.LayoutParams params = castContainer.getLayoutParams();
                                        final int         targetHeight = params.height + (int) scale;
                                        final int         minHeight = (int) (20 * d);
                                        final int         maxHeight;
                                        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                            maxHeight = (int) (screen.x * 9d / 16d);
                                        } else {
                                            maxHeight = screen.y - toolbar.getHeight() - getVisibleTop(RoomActivity.this);
                                        }
                                        int               finalHeight = targetHeight;
                                        if (finalHeight < minHeight) finalHeight = minHeight;
                                        if (finalHeight > maxHeight) finalHeight = maxHeight;
                                        if (params.height == finalHeight) return;
                                        // Alpha grows linearly with the height. At density 3 with
                                        // 60 to 607 px, 333 px gives 1 - 274/547, about 0.50.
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



    /**
     * Posts MicSelectTask with the casting state.
     */
    public static void postCastStateOnUi(RoomActivity activity, boolean isCasting) {
        activity.runOnUiThread(new MicSelectTask(activity, isCasting));
    }

    @Override
    public boolean hasReadMarks(ChatLogData data, long[] lastPostAt) {
        if (!chatListening) return false;
        if (data.getPostType() == 12) return false;
        if (data.getPostType() == 34) {
            if (lastPostAt != null && lastPostAt.length > 0) {
                lastPostAt[0] = data.getPostAt();
            }
            return false;
        }
        // Deleted or expired logs and logs with null content are rejected, as are empty unmasked
        // logs other than type 33; a masked log with empty content passes.
        if (data.isDeleted() || data.checkDelete() || data.getPostContent() == null || !data.isMask() && data.getPostType() != 33 && data.getPostContent().isEmpty())
            return false;
        if (!roomLogic.isDisplayablePostType(data.getPostType())) return false;
        // Remaining logs need a displayable type and a sender that is not blocked.
        return !contentFrame.isBlockedUser(data.getPostBy());
    }

    @Override
    public void onPermissionResult(final PermissionManager.PERMISSION permission) {
        if (currentDialog != null && currentDialog.isShowing()) return;
        if (isFinishing()) return;
        final int messageId;
        // Picks the request message by the permission's position in its enum.
        switch (permission.ordinal()) {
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
                currentDialog = null;
                PermissionManager.requestPermission(RoomActivity.this, permission);
            }
        });
        currentDialog.show();
    }

    /**
     * Ends the tutorial: its setting is turned off, rotation is freed, and the layout reference is
     * dropped.
     */
    public static void restoreOrientation (RoomActivity roomActivity) {
        SqliteWrapper.getInstance().setSystemSettingValue(roomActivity.getApplicationContext(), "TutorialRoomCheck", false);
        roomActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        roomActivity.bottomFrame = null;
    }

    // Hands the packet to the cast session, if one is open.
    public final void forwardPacket(byte command, int length, byte[] payload, PacketHeader header) {
        // Dropped when no session is open; the lock keeps stopCastSession from releasing it
        // meanwhile.
        synchronized (lock) {
            if (castSession == null) return;
            castSession.forwardPacket(command, length, payload, header);
        }
    }

    /**
     * Linear search of the items from the last menu build. Returns null before the menu has been
     * prepared.
     */
    public final MenuItem findMenuItem(final MenuEnum item) {
        for (MenuItem menuItem : menuItems) {
            if (menuItem.getItemId() == item.id) {
                return menuItem;
            }
        }
        return null;
    }
}
