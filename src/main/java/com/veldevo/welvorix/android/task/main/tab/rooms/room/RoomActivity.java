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
import app.net.ApiEndpoint;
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

	//==================================================== class - ㄴVariable

	public static boolean debugFlag;

	public OrientationEventListener orientationListener;

	public int screenOrientation;

	public RecyclerView.q chatListListener;

	/// ルームロジックオブジェクト
	public final RoomLogic roomLogic = new RoomLogic(false);

	/// メインタブロジックオブジェクト
	public MainTabLogic mainTabLogic = null;

	public RoomListener contentFrame = null;

	public AudioStream audioStream = null;

	public int screenHeight = 0;

	public AndroidVpxVideoView videoView = null;

	public VideoLayoutUpdater videoRenderer = null;

	public final LongSparseArray<RelativeLayout> guestViews = new LongSparseArray<>();

	public final Object lock = new Object();

	public PeerSession castSession = null;

	public PeerManager castListener = null;

	public Dialog dialog24 = null;

	/// 表示中のダイアログ
	public Dialog currentDialog = null;

	public FrameLayout castContainer = null;

	public TVFrameLayout tvFrame = null;

	public ImageView backgroundImage = null;

	/// チャットリストビュー
	public RecyclerView chatList = null;

	/// チャットリストのレイアウトマネージャー
	public LinearLayoutManager chatLayoutManager = null;

	public SwipeRefreshLayout refreshLayout = null;

	/// チャットリストのアダプター
	public ChatListAdapter chatAdapter = null;

	public int lastPostId = -1;

	public long lastPostAt = -1L;

	public boolean isInForeground = false;

	public boolean isResumed = false;

	public TextView headlineView = null;

	public AnimationState animationState = AnimationState.HIDE;

	public ObjectAnimator animator = null;

	public View postBar = null;

	/// 入力テキスト
	public EditText inputText = null;

	public Button imageButton = null;

	public View carotenBarView = null;

	/// キャロテンバーの状態
	public CaroteneBarState barState = CaroteneBarState.HIDE;

	public long lastUpdateTime = 0L;

	public ObjectAnimator hideAnimator = null;

	public FrameLayout contentLayout = null;

	public ImageView avatarImage = null;

	public Timer animationTimer = null;

	public final Object animationLock = new Object();

	public ValueAnimator animator2 = null;

	public View chatPanel = null;

	public View firstPulseView = null;

	public View emptyView = null;

	/// 文字サイズ
	public RoomLogic.TEXT_SIZE textSize = RoomLogic.TEXT_SIZE.DEFAULT;

	public View bottomBarView = null;

	public View stampMenuView = null;

	public View bottomBarView2 = null;

	public ValueAnimator heightAnimator = null;

	public AppBarLayout appBar = null;

	public boolean chatLogOpen = true;

	public AudioManager audioManager = null;

	public boolean isCasting = false;

	public boolean isFileActionBusy = false;

	public FrameLayout bottomFrame = null;

	public Timer pollTimer = null;

	public List<MenuItem> menuItems = new ArrayList<>();

	public ImageButton closeButton = null;

	public long lastChatLogTime = -1L;

	public SoundPool soundPool = null;

	public int notifySoundId = 0;

	public boolean hasFocusedOnce = false;

	public boolean isProcessing = false;

	public boolean chatListening = false;

	public UserData pendingPermissionUser = null;

	public ChatLogData selectedChat = null;

	public String cameraImagePath = null;

	public Uri cameraImageUri = null;

	/// ファイル選択画面の起動中フラグ
	public boolean isFilePickerOpen = false;

	public boolean chatLogDisplayed = false;

	public final Object heightLock = new Object();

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

	public BroadcastReceiver headsetReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Some broadcasts arrive without an action; returning here keeps the switch below from
			// throwing on a null string.
			if(action == null)
			{
				return;
			}
			// アクションごとの処理
			switch(action)
			{
				// ヘッドセットの装着状態確認
				case Intent.ACTION_HEADSET_PLUG:
					// The headset plug broadcast carries 0 for unplugged and a positive value for
					// plugged; -1 marks a missing extra and falls into the "other" log branch.
					final int state = intent.getIntExtra("state", -1);
					// 音声配信中に装着された場合はマイク設定ダイアログを表示する
					if(state > 0
							&& roomLogic.voiceCasting)
					{
						// UI処理
						runOnUiThread(new MicSettingDialogTask(RoomActivity.this));
					}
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
		if(this.currentDialog != null)
		{
			this.currentDialog.dismiss();
		}
		// The field is cleared even when no dialog was showing, so calling this twice is harmless.
		this.currentDialog = null;
	}

	/** 最後のホストの降格確認ダイアログを表示し、OK で部屋を削除するメソッド
	 * */
	@Override
	public void clearChatLog()
	{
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

						// The dialog is kept in currentDialog so that dismissCurrentDialog and the
						// next dialog request can close it.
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
										// The reference is cleared before the request is sent, so
										// nothing later dismisses a dialog that is already
										// closing.
										RoomActivity.this.currentDialog = null;
										final RoomLogic logic = RoomActivity.this.roomLogic;
										if(logic.listener != null && logic.roomData != null)
										{
											if(Log.isEnabled())
											{
												Log.debug("RoomLogic", "deleteRoom");
											}
											final PostRequest request = RequestFactory.create(new SetRoomCallback(logic));
											final JSONObject object = new JSONObject();
											try
											{
												object.put("room_id", logic.roomData.getId());
												object.put("user_id", MainUserData.getInstance().userId);
												// The numeric mode and res_code values are sent
												// exactly as written; they are not derived from room
												// state.
												object.put("mode", 1);
												object.put("res_code", 1);
												VersionCheckListenerManager.addCommonParams(object);
											}
											catch(JSONException e)
											{
												// A JSONException here is turned into an unchecked
												// exception, so a failure to build the body ends the
												// click handler instead of posting a partial
												// request.
												throw new RuntimeException(e);
											}
											final ApiEndpoint endpoint = ApiEndpoints.DELETE_ROOM;
											final String body = object.toString();
											((AsyncPostRequest) request).post(endpoint, body);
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
		runOnUiThread(
				new ReloadRoomTask(this)
		);
	}

	/** 部屋メンバー登録確認ダイアログを表示するメソッド
	 * */
	@Override
	public void closeStampPanel()
	{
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
		// The previous dialog is dismissed before the finishing check, so even a finishing
		// activity leaves no stale dialog reference.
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
		synchronized(lock)
		{
			if(this.castSession != null)
			{
				return;
			}
			this.castSession = new PeerSession(this.castListener, room_id);
		}
	}

	public final void stopCastSession()
	{
		// Stop, release and clear run under the same lock as startCastSession, so a start cannot
		// interleave with a half-torn-down session.
		synchronized(lock)
		{
			if(this.castSession == null)
			{
				return;
			}
			// The session is stopped before it is released, and the field is cleared last so a
			// repeated call returns early.
			this.castSession.stop();
			this.castSession.release();
			this.castSession = null;
		}
	}

	public final void releaseAudioStream()
	{
		// The field is read once into a local so a concurrent clear cannot cause a null
		// dereference between the check and the stop call.
		final AudioStream stream = this.audioStream;
		if(stream != null)
		{
			try
			{
				stream.stop();
			}
			catch(Throwable e)
			{
				// Any failure in stop is only printed; the finally block still clears the field
				// and onAudioStopped still runs.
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
		if(Log.isEnabled())
		{
			Log.log("RoomActivity", "chatListView: onClick");
		}
		this.hideKeyboard();
		this.hideMenuView();
		this.hideNoticeView();
		// A null state is passed on purpose; animateCaroteneBar decides what a null target means.
		this.animateCaroteneBar((CaroteneBarState) null);
	}

	/** ステータス表示を行い、部屋を一時停止するメソッド
	 * */
	@Override
	public void finishRoom()
	{
		this.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The status overlay is inflated lazily from its ViewStub on first use; a
						// ViewStub can inflate only once, so this check must stay.
						if(RoomActivity.this.overlayView == null)
						{
							initStatusViews(RoomActivity.this);
						}
						// The icon and elapsed time are made visible before pauseRoom so the
						// paused state shows the status.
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
		activity.updateUserState(user_data, cleared);
	}

	@Override
	public void showLeaveDialog()
	{
		runOnUiThread(new DeleteRoomDialogTask(this));
	}

	/** キャスト人数超過ダイアログを表示するメソッド
	 * */
	@Override
	public void hideHeadline()
	{
		// Same order as scrollToBottom: the old dialog is closed first, then a finishing activity
		// skips building a new one.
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

	@Override
	public void updateStampShop()
	{
		// public部屋のみチャットリストのコンテキストメニューを有効にする
		if(this.roomLogic.isPublicRoom())
		{
			// Only public rooms get a context menu on the chat list; other rooms unregister it so
			// a stale registration from an earlier state is removed.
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
		runOnUiThread(new RoomStatusTask(this));
	}

	@Override
	public void dismissNotice()
	{
		this.hideNoticeView();
	}

	@Override
	public boolean isChatListening()
	{
		return this.chatListening;
	}

	@Override
	public void onHideKeyboard()
	{
		if(Log.isEnabled())
		{
			Log.log("RoomBaseActivity", "onHideKeyboard");
		}
	}

	/** 表示中の最古のログより前のチャットログを読み込むメソッド
	 * */
	@Override
	public void onRefresh()
	{
		final ChatListAdapter adapter = this.chatAdapter;
		if(adapter != null && !adapter.isEmpty())
		{
			// Item 0 is the oldest visible log, and its post time is the point before which older
			// logs are requested; an empty adapter skips the load.
			final long postAt = this.chatAdapter.getItem(0).getPostAt();
			// Auto-scroll to the newest entry is turned off so prepending older logs does not jump
			// the list to the bottom.
			this.chatAdapter.scrollToLatest = false;
			this.loadChatLogs(this.roomLogic.getRoomId(), true, postAt, -1L);
		}
	}

	public final boolean isIdle()
	{
		// Idle means no processing in progress and dialog24 not showing.
		return !this.isProcessing && this.dialog24 == null;
	}

	/** 外部キャッシュディレクトリ内の一時ファイルパスを作るメソッド
	 * */
	public final String createTempFilePath()
	{
		// The name is "tmp_" plus the current milliseconds, for example tmp_1700000000000; two
		// calls in the same millisecond produce the same path.
		final String fileName = new StringBuilder("tmp_").append(System.currentTimeMillis()).toString();
		// getExternalCacheDir can return null when external storage is unavailable; the File
		// constructor then treats the name as a bare relative path.
		return new File(getExternalCacheDir(), fileName).getPath();
	}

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
		// This marks that the app is leaving for an external activity, so the application can tell
		// this from a real move to the background.
		BaseApplication.instance.launchingExternalActivity = true;
		startActivityForResult(intent, 14);
	}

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

	public static void refreshRoomUi(final RoomActivity activity)
	{
		activity.updateHintText();
	}

	/** ステータス表示ビューを展開するメソッド
	 * */
	public static void initStatusViews(final RoomActivity roomActivity)
	{
		roomActivity.overlayView = ((ViewStub) roomActivity.findViewById(R.id.main_cast_room_status_stub)).inflate();
		roomActivity.titleText = roomActivity.overlayView.findViewById(R.id.main_cast_room_audience_text);
		// The audience text starts from restartIndex, converted to a string.
		roomActivity.titleText.setText(new StringBuilder("").append(roomActivity.roomLogic.restartIndex).toString());

		roomActivity.roomIconImage = roomActivity.overlayView.findViewById(R.id.main_cast_room_time);
		roomActivity.elapsedTimeView = roomActivity.overlayView.findViewById(R.id.main_cast_room_time_text);
		// The elapsed time view starts at "00:00" until a timer updates it.
		roomActivity.elapsedTimeView.setText("00:00");
	}

	public static void showDefaultBars(final RoomActivity activity)
	{
		activity.animateCastView(true, false);
	}

	public static int getOverlayHeight(final RoomActivity activity)
	{
		int height = 0;
		// The stamp menu wins over bottomBarView2 when both are visible; with neither visible the
		// height is 0.
		if(activity.stampMenuView != null && activity.stampMenuView.getVisibility() == View.VISIBLE)
		{
			// A view that has not been laid out yet reports height 0, so it is measured
			// unconstrained to get an estimate.
			if(activity.stampMenuView.getHeight() > 0)
			{
				height = activity.stampMenuView.getHeight();
			}
			else
			{
				// measure(0, 0) passes UNSPECIFIED for both sides, so the result is the view's
				// natural size, not its final laid-out size.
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
		// Toggling needs both views; if either is missing, or neither is shown, nothing changes.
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

		if(stampMenuShown)
		{
			// Focus moves to the view about to be shown before the other is hidden, so focus does
			// not land on a view that is going away.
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

		// The list padding depends on which bottom view is visible, so it is recomputed after
		// every switch.
		activity.updateListPadding((Runnable) null);
	}

	/**
	 * ViewツリーのDrawableを再帰的に解放する。SwipeRefreshLayout 以下は対象外。
	 */
	public static void cleanupView(View view)
	{
		// ImageButton extends ImageView, so this first branch does the same as the second; its
		// order does not matter.
		if(view instanceof android.widget.ImageButton)
		{
			((android.widget.ImageButton) view).setImageDrawable(null);
		}
		else if(view instanceof android.widget.ImageView)
		{
			((android.widget.ImageView) view).setImageDrawable(null);
		}
		// The background is cleared on every view, group or leaf, before its children are visited.
		view.setBackground(null);
		if(view instanceof android.view.ViewGroup)
		{
			android.view.ViewGroup vg = (android.view.ViewGroup) view;
			int count = vg.getChildCount();
			for(int i = 0; i < count; i++)
			{
				View child = vg.getChildAt(i);
				// A SwipeRefreshLayout and everything beneath it keep their drawables, so the chat
				// list inside it is left untouched.
				if(!(child instanceof androidx.swiperefreshlayout.widget.SwipeRefreshLayout))
				{
					cleanupView(child);
				}
			}
		}
	}
}
