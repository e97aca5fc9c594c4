package com.veldevo.welvorix.android.task.main.tab.rooms.room;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.callback.RoomListener;
import app.chatlog.viewholder.ChatListAdapter;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.db.SqliteWrapper;
import app.welvorix.callback.RoomPostsLoader;
import app.media.capture.CameraAudioCapture;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.room.handlers.EmojiSelectionListener;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.RoomView;
import app.room.handlers.StampPagerAdapter;
import app.room.handlers.TutorialSceneListener;
import app.session.video.VideoLayoutUpdater;
import app.storage.Log;
import app.stream.window.WindowListener;
import app.text.StringConcat;
import app.tutorial.ui.TutorialViewController;
import app.util.AppUtils;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.soundsetting.SoundSettingActivity;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.TutorialLogic;

import java.util.ArrayList;
import java.util.Collections;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomActivity extends KeyboardAwareActivity
		implements ChatLogMenuListener,
				   RoomView,
				   EmojiSelectionListener,
				   WindowListener,
				   SwipeRefreshLayout.OnRefreshListener {

	public final RoomLogic roomLogic = new RoomLogic(false);
	public TextView titleText;
	public Button secondButton;
	public RoomListener contentFrame = null;

	public int orientation;

	public VideoLayoutUpdater videoRenderer = null;

	public Dialog currentDialog = null;

	public ChatListAdapter chatAdapter = null;
	public int lastPostId = -1;

	public boolean windowFocused = false;

	public ImageView imageView;
	public Button curtainButton;
	public Button micButton;
	public Button startHeroButton;
	public Button cameraButton;
	public Button heroNotifyButton;
	public Handler handler;

	public ObjectAnimator animator = null;

	public FrameLayout contentLayout = null;
	public AudioManager audioManager = null;
	public FrameLayout bottomFrame = null;
	public long lastChatLogTime = -1L;
	public SoundPool soundPool = null;
	public int notifySoundId = 0;

	public boolean hasFocusedOnce = false;

	public ViewPager viewPager;
	public Toolbar toolbar;
	public StampPagerAdapter pagerAdapter;
	public boolean isProcessing = false;

	public boolean chatListening = false;

	
	@Override
	public void onResume() {
		if (Log.isEnabled()) Log.log("RoomActivity", "onResume");
		super.onResume();

		this.chatListening = true;
		final SqliteWrapper storeWrapper = SqliteWrapper.getInstance();

		this.roomLogic.detachFromWelvorix();
		CameraAudioCapture.INSTANCE.logic = this.roomLogic;
		this.audioManager.setSpeakerphoneOn(true);
		this.roomLogic.transferPending = false;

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
		// A notification for the room already open returns before the resume refresh, so no
		// re-entry, log reload or post request happens for it.
		if (Log.isEnabled()) Log.log("RoomActivity", "onResume from GCM: " + fromGcm);

		if (fromGcm) {
			final long roomId = intent.getLongExtra("room_id", -1L);

			if (roomId == this.roomLogic.getRoomId()) {
				return;
			}
			final DetailRoomData cachingRoom = storeWrapper.getDetailRoomData(this, roomId);
			// A notification for a cached room switches to that room's data and returns early; the
			// chat log reload, tutorial check, post request and orientation check below are
			// skipped on this path.
			if (cachingRoom != null) {
				setRoomData(cachingRoom);
				return;
			}
		}
		this.roomLogic.enterRoom();
		this.runOnUiThread(new RefreshRoomInfoTask(this));
		this.roomLogic.stampChecking = false;

		final long roomId = this.roomLogic.getRoomId();
		// A negative lastChatLogTime means no chat log has been loaded yet, so the local reload is
		// skipped entirely.
		if (this.lastChatLogTime >= 0) {
			final SqliteWrapper store = SqliteWrapper.getInstance();

			// Only rows with a post id above the adapter's last shown one are read; with no
			// adapter every stored row for the room qualifies because the floor is 0.
			final int lastIdWidyBy;
			if (this.chatAdapter != null) {
				lastIdWidyBy = this.chatAdapter.getLastPostId();
			} else {
				lastIdWidyBy = 0;
			}
			final Context context = this.getApplicationContext();

			// Chat log rows newer than the last post already shown
			final ArrayList<ChatLogData> chatLogList = new ArrayList<>();
			final long currentTimeMillis = System.currentTimeMillis();
			final SQLiteDatabase database = store.getDatabase(context);
			if (database != null) {
				final long userId = MainUserData.getInstance().userId;
				final Cursor cursor = database.rawQuery(StringConcat.newBuilderWith("SELECT post_id, post_type, post_by, post_name, post_at, content, created_at, updated_at, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask FROM chat_log_table WHERE (room_id = ",
						roomId, " AND as_whom = ").append(userId).append(" AND post_id > ").append(lastIdWidyBy)
						.append(store.buildVisibilityCondition(currentTimeMillis, userId)).append(" ) ORDER BY post_at ASC;").toString(), null);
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
						// The source user columns are selected but not read here; the source
						// fields are set to 0 and an empty name for every row of this query.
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
				final ArrayList<ChatLogData> loadedLogs = this.roomLogic.roadChatLogs(chatLogList, postId);
				// Newly read rows are added only to an adapter that already holds entries.
				if (this.chatAdapter != null && !this.chatAdapter.isEmpty2()) {
					if (this.chatAdapter != null) {
						this.chatAdapter.addAll(chatLogList);
					}
				}
				for (ChatLogData chatLog : loadedLogs) {
					if (Log.isEnabled())
						Log.log("RoomActivity", StringConcat.newBuilderWith("reloadChatLog(): chatLog: ").append(chatLog.toString()).toString());
				}
				// When roadChatLogs yields nothing, post type 34 rows since lastChatLogTime are
				// read instead; a time of 0 or less drops the time filter and reads all of them.
				if (loadedLogs.isEmpty()) {
					final SqliteWrapper logStore = SqliteWrapper.getInstance();
					final Context logContext = this.getApplicationContext();
					final long since = this.lastChatLogTime;

					// Chat log rows of post type 34 since the last known time
					final ArrayList<ChatLogData> typedLogs = new ArrayList<>();
					// Only post_at values at or after the last known time pass, so a row at
					// exactly that time is included again.
					final String sinceCondition = since > 0L ? " AND post_at >= " + since : "";
					final SQLiteDatabase logDatabase = logStore.getDatabase(logContext);
					if (logDatabase != null) {
						final Cursor cursor = logDatabase.rawQuery(StringConcat.appendToString(StringConcat.newBuilderWith("SELECT room_id, post_id, post_type, post_by, post_name, post_at, content, created_at, updated_at, text_size, deletion_reservation_time, deletion_type, source_user_id, source_user_name, deleted, mask FROM chat_log_table WHERE (room_id = ",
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
								// A null source user name from the database is stored as an empty
								// string.
								chatLog.setSourceUserName(sourceUserName == null ? "" : sourceUserName);
								chatLog.setDeleted(deleted);
								chatLog.setMask(mask);
								typedLogs.add(chatLog);
							}
							cursor.close();
							// The query returns newest first; reversing gives ascending post_at
							// order to match the other reload.
							Collections.reverse(typedLogs);
						}
					}
					// onEmpty is raised only when the adapter has entries and no type 34 rows were
					// found.
					if (this.chatAdapter != null && !this.chatAdapter.isEmpty2() && typedLogs.isEmpty()) {
						this.chatAdapter.callbacks.onEmpty();
					}
				} else {
					for (ChatLogData chatLog : loadedLogs) {
						// Each loaded log is appended with both flags false.
						this.appendChatLogWithFlags(chatLog, false, false);
					}
				}
			}
		}
		this.appendCastState();

		// The tutorial is shown at most once per activity: bottomFrame stays set after the first
		// time, and it is skipped while another dialog is showing.
		if (storeWrapper.ensureSystemSettingFlag(this.getApplicationContext(), "TutorialRoomCheck")) {
			if (this.currentDialog == null || !this.currentDialog.isShowing()) {
				if (this.bottomFrame == null) {
					this.bottomFrame = (FrameLayout) this.findViewById(R.id.tutorialLayout);
					final TutorialViewController vc = new TutorialViewController(this.bottomFrame, this.getTheme(), new TutorialSceneListener(this));
					// The tutorial forces portrait orientation.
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
		// The post request is sent only when room data exists; latestPostId tells the loader which
		// posts the device already has.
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
				// A JSON error while building the request becomes an unchecked exception instead
				// of sending a partial request.
				throw new RuntimeException(e);
			}
			((AsyncPostRequest) request).execute(ApiEndpoints.ROOM_POST, json.toString());
		}

		{
			// The orientation may have changed while the activity was in the background, so it is
			// rechecked on every resume that gets this far.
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
		// isProcessing simply mirrors whether the window has focus.
		this.isProcessing = hasFocus;
		if (hasFocus) {
			// Layout sizes are only valid once the window has focus, so the first focus does the
			// one-time sizing and setup.
			if (this.hasFocusedOnce == false) {
				this.updateCastViewHeight();
				if (!this.roomLogic.casting && this.roomLogic.isHeroMode()) {
					if (!this.isFinishing()) {
						final float density = this.getResources().getDisplayMetrics().density;

						final Point point = new Point();
						final Display display = this.getWindowManager().getDefaultDisplay();
						display.getSize(point);

						final int width;
						if (this.orientation == Configuration.ORIENTATION_PORTRAIT) {
							// In portrait the video width is 9/16 of the screen width, for example
							// 1080 px gives 607 px.
							width = (int) (point.x * 9.0 / 16.0);
						} else {
							// In landscape the width is the screen height minus the toolbar and
							// the visible top offset.
							width = point.y - this.toolbar.getHeight() - getVisibleTop((Activity) this);
						}
						// The height is 20 dp converted to pixels, for example 60 px at density
						// 3.0.
						final int height = (int) (density * 20.0F);
						this.applyVideoLayout(width, height, 0.0f);
					}
				}
				// The default bars are restored half a second later, unless the activity is
				// finishing by then.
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
					roomWindow.onCastingChanged(roomLogic.casting);
				}

				this.hasFocusedOnce = true;
			}
			try {
				// The system auto-rotate setting is reread on every focus gain, since it may have
				// changed while the window was away; if the setting is missing the previous value
				// is kept.
				CameraAudioCapture.INSTANCE.useDisplayRotation = Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
			} catch (Settings.SettingNotFoundException e) {
				if (Log.isEnabled()) e.printStackTrace();
			}
		}
	}
	
	@Override
	public void pauseRoom() {
		// Button state is derived from room and capture state and applied on the UI thread,
		// because this may be called from other threads.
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
				final boolean casting = roomWindow == null ? false : roomWindow.isCastingRoom(heroLogic.getRoomId());
				final boolean isTorchOn = CameraAudioCapture.INSTANCE.isTorchEnabled();
				final boolean isFrontCamera = CameraAudioCapture.INSTANCE.isFrontCamera();

				final int activeColor = ContextCompat.getColor(RoomActivity.this.getApplicationContext(), R.color.orange);
				final int inactiveColor = ContextCompat.getColor(RoomActivity.this.getApplicationContext(), R.color.white);
				// The torch icon and its tint follow the current torch state: orange when on,
				// white when off.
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

				// The notify icon is orange only while the room window reports this room as
				// casting.
				final int notifyColor = casting ? activeColor : inactiveColor;
				{
					final Drawable mail = RoomActivity.this.getDrawable(R.drawable.room_hero_notify);
					mail.setColorFilter(notifyColor, PorterDuff.Mode.SRC_ATOP);
					RoomActivity.this.heroNotifyButton.setCompoundDrawablesWithIntrinsicBounds(null, mail, null, null);
				}

				RoomActivity.this.secondButton.setVisibility(View.VISIBLE);
				if (heroMode) {
					RoomActivity.this.curtainButton.setVisibility(View.VISIBLE);
					RoomActivity.this.micButton.setVisibility(View.VISIBLE);
					// The notify button is shown only for a public room in hero mode.
					RoomActivity.this.heroNotifyButton.setVisibility(publicRoom ? View.VISIBLE : View.GONE);
				} else {
					RoomActivity.this.curtainButton.setVisibility(View.INVISIBLE);
					RoomActivity.this.micButton.setVisibility(View.INVISIBLE);
					RoomActivity.this.heroNotifyButton.setVisibility(View.GONE);
				}
				if (Log.isEnabled()) Log.log("RoomActivity", "setCastMenuButtonIcons: isHeroMode:" + heroMode + " imHero:" + imHero);
				// The start button is visible in hero mode or while this user is casting as hero,
				// and takes up space invisibly otherwise.
				if (heroMode || imHero) {
					RoomActivity.this.startHeroButton.setVisibility(View.VISIBLE);
				} else {
					RoomActivity.this.startHeroButton.setVisibility(View.INVISIBLE);
				}

				RoomActivity.setButtonEnabled(RoomActivity.this, RoomActivity.this.micButton, imHero);
				// The curtain is usable only by the host, and only while no hero is active.
				RoomActivity.setButtonEnabled(RoomActivity.this, RoomActivity.this.curtainButton, host && !heroActive);
				RoomActivity.setButtonEnabled(RoomActivity.this, RoomActivity.this.startHeroButton, host || imHero);
				// The camera button is enabled only while the front camera is in use.
				RoomActivity.setButtonEnabled(RoomActivity.this, RoomActivity.this.cameraButton, isFrontCamera);
			}
		});
	}
}
