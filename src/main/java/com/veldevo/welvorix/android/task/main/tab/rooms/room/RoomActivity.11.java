package com.veldevo.welvorix.android.task.main.tab.rooms.room;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.LongSparseArray;
import android.view.ContextMenu;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.db.SqliteWrapper;
import app.core.base.client.media.MediaManager;
import app.media.capture.PeerManager;
import app.session.video.VideoLayoutUpdater;
import app.room.handlers.CaroteneBarOutRunnable;
import app.room.handlers.ChatListUpdateTask;
import app.room.handlers.EmojiSelectionListener;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.RoomView;
import app.room.handlers.SaveCompletedRunnable;
import app.room.handlers.StampPagerAdapter;
import app.chatlog.viewholder.ChatListAdapter;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.welvorix.data.codec.AudioVideoDecoder;
import app.core.base.shared.av.window.WindowHideCallback;
import app.stream.window.WindowListener;
import app.core.base.shared.callback.FileTransferListener;
import app.callback.RoomListener;
import app.storage.Log;
import app.core.base.shared.net.LinkcastLogic;
import app.stream.split.RequestFileInfo;
import base.util.AppUtils;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.av.video.VideoWindow;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.michaldabski.filemanager.folders.FolderActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import task.runner.model.PacketHeader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class RoomActivity extends KeyboardAwareActivity
		implements ChatLogMenuListener,RoomView, EmojiSelectionListener, WindowListener, SwipeRefreshLayout.OnRefreshListener
{
	@Override
	public void selectUser(final long userId) {
		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The progress dialog is dismissed on the UI thread before loading,
						// whichever branch runs.
						CommonVariable.getInstance().dismissProgressDialog(RoomActivity.this);
						RoomActivity activity = RoomActivity.this;
						long userId1 = userId;
						// The filter is cleared first so a stored background does not keep the
						// theme overlay left by an earlier fallback.
						activity.backgroundImage.setColorFilter(null);
						String idKey = CommonVariable.getInstance().fileStore.
								formatIdKey(userId1);
						// Content/<0-3>/<9-12>/<6-9>/<3-6>/<idKey>
						File file = new File("Content/"
								+ idKey.substring(0, 3) + "/"
								+ idKey.substring(9, 12) + "/"
								+ idKey.substring(6, 9) + "/"
								+ idKey.substring(3, 6)
								+ "/" + idKey);
						// The path is built only from fixed substring positions of idKey, so
						// formatIdKey must return at least 12 characters or substring throws
						// inside this UI runnable.
						if (file.exists()) {
							c.j.b.t requestCreator = Picasso.a().b(file);
							requestCreator.a(MemoryPolicy.NO_CACHE);
							requestCreator.b.a(448, 252);
							requestCreator.c_4 = true;
							requestCreator.a(activity.backgroundImage, null);
						} else {
							int color = AppUtils.
									getThemeColor(activity.getTheme(), R.attr.colorPrimary);
							activity.backgroundImage.setColorFilter(color, PorterDuff.Mode.OVERLAY);
							// getRealSize includes system decorations, unlike getSize used
							// elsewhere in this class, so the fallback image is sized to the full
							// physical width.
							Display display = activity.getWindowManager().getDefaultDisplay();
							Point size = new Point(0, 0);
							display.getRealSize(size);
							int width = size.x;
							// The fallback keeps a 16:9 box from the real screen width; a 1080
							// pixel wide display gives a height of 1080 * 9 / 16 = 607 after
							// integer division.
							int height = width * 9 / 16;
							c.j.b.t requestCreator = Picasso.a().a(R.drawable.a_beautiful_landscape);
							requestCreator.b.a(width, height);
							requestCreator.a(MemoryPolicy.NO_CACHE);
							requestCreator.c_4 = true;
							requestCreator.a(activity.backgroundImage, null);
						}
					}
				}
		);
	}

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
		videoView.refresh();
	}

	@Override
	public void onLogReceived(long roomId, byte source_, int postId_, byte[] packet_, PacketHeader header) {
		if (videoRenderer == null || canOpenDialog()) {
			return;
		}
		castListener.dispatch(roomId, source_, postId_, packet_, header);
	}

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
		// Refreshes closer than 5000 ms after lastUpdateTime are ignored, so a burst of calls
		// animates the bar at most once per window; a hidden bar is never animated from here.
		if (System.currentTimeMillis() - lastUpdateTime < 5000) {
			return;
		}
		animateCaroteneBar(null);
	}


	public static void setButtonEnabled(final RoomActivity activity, final Button button, final boolean visible) {
		// A disabled button is dimmed to 30 percent alpha; the activity argument is not used.
		button.setAlpha(visible ? 1:0.3f);
		button.setEnabled(visible);
	}

	@Override
	public void addChatLog(final ChatLogData chatLog) {
		// isFileActionBusy is set before posting and must be cleared on every exit path of the
		// posted runnable, otherwise later taps are ignored for the life of the activity.
		if (imageChooserLaunched || isFileActionBusy) {
			return;
		}
		if (chatLog == null) {
			return;
		}
		isFileActionBusy = true;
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

				// Own posts are opened from the local parameter path in the folder browser; they
				// never reach the download prompt, even when the file is absent.
				if (chatLog.getPostBy() == MainUserData.getInstance().userId) {
					String path = CommonVariable.getInstance().
							getParamPathWithName(roomId, postId, fileName);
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
					// From API 29 the stored path is treated as a content URI and checked through
					// CommonVariable rather than File.exists, then opened with a viewer intent.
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
				// Files that are neither on disk nor a recent image message are silently ignored.
				if (!roomLogic.isRecentImageMessage(chatLog)){
					isFileActionBusy = false;
					return ;
				}
				// Only one request may run at a time; a second tap reports the in-progress
				// download as a message instead of prompting.
				if (!roomLogic.canRequestFile()) {
					roomLogic.sendMessage(getString(R.string.room_file_file_downloading));
					isFileActionBusy = false;
					return;
				}
				// Any dialog already showing is dismissed before currentDialog is replaced, so
				// only one dialog is referenced at a time.
				dismissCurrentDialog();
				currentDialog = CommonVariable.getInstance().
						buildTitleStringDialog(RoomActivity.this,
								fileName,
								R.string.room_file_check_down_load,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The target path depends on RoomLogic.logEnabled and must
										// match where the transfer writes, or the exists check
										// below never succeeds.
										String path = RoomLogic.logEnabled ?
												CommonVariable.getInstance().
														getParamPathWithName(roomId, postId, fileName) :
												CommonVariable.getInstance().
														getFilterPath(roomId, postId, fileName);
										File file = new File(path);
										roomLogic.sendMessage(getString(R.string.room_file_file_start_download));
										// An already present file is reported as downloaded
										// through the shared listener with -1 instead of being
										// requested again.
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
		if (videoRenderer == null || canOpenDialog()) {
			return;
		}
		// A stamp whose id equals the local user id is dropped, and so is any stamp while the
		// voice-call stream volume is zero.
		if (postId == MainUserData.getInstance().userId) {
			return;
		}
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		if (volume <= 0) {
			return;
		}
		castListener.dispatch(postId, source_, senderId_, data_, header);
	}

	public final void loadChatLogs(long roomId, boolean isRecent, final long lower, final long upper) {
		@SuppressLint("StaticFieldLeak")
		AsyncTask<Long, Void, ArrayList<ChatLogData>> task = new AsyncTask<Long, Void, ArrayList<ChatLogData>>() {
			@Override
			protected ArrayList<ChatLogData> doInBackground(Long... params) {
				ArrayList<ChatLogData> chatLogs = new ArrayList<>();
				try {
					long roomId = params[0];
					SqliteWrapper wrapper = SqliteWrapper.getInstance();
					// Opening the room clears its unread state and deletes unsent logs before
					// reading, so those logs never appear in the list.
					wrapper.clearUnreadState(getApplicationContext(), roomId);
					wrapper.deleteUnsentChatLogs(getApplicationContext(), roomId);
					// upper is passed before lower; the order of these arguments must match
					// getChatLogsBetween.
					chatLogs = wrapper.getChatLogsBetween(
							getApplicationContext(),
							roomId,
							upper,
							lower,
							0L);
					roomLogic.requestImagesFromLogs(chatLogs);
					int postId = wrapper.getRoomPostId(getApplicationContext(), roomId);
					long postDate = wrapper.getRoomPostAt(getApplicationContext(), roomId);
					int entryCount = wrapper.incrementEnterCount(
							getApplicationContext(),
							roomId);
					chatLogs = roomLogic.checkChatLogs(chatLogs, postId, postDate, entryCount);
				} catch (Exception e) {
					e.printStackTrace();
					chatLogs = new ArrayList<>();
				}
				return chatLogs;
			}

			@Override
			protected void onPostExecute(ArrayList<ChatLogData> chatLogs) {
				runOnUiThread(new ChatListUpdateTask(this, chatLogs));
				// lastPostId and lastPostAt keep the oldest post seen; entries with postId of zero
				// or less are skipped, and -1 in lastPostAt means none seen yet.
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
		// Windows are shrunk to NONE over 200 ms and decoders released before the users are
		// removed from MediaManager; the guest views are removed later on the UI thread.
		for (Long userId : userIds) {
			VideoWindow window = videoRenderer.windows.get(userId);
			if (window != null) {
				window.animateSize(window.size, VideoWindow.VideoSize.NONE, 200L, 0L, new WindowHideCallback(window), true);
			}
		}
		for (Long userId : userIds) {
			long id = userId;
			AudioVideoDecoder decoder = castListener.decoders.get(id);
			if (decoder == null) {
				continue;
			}
			decoder.release();
		}
		MediaManager.INSTANCE.removeUsers(userIds);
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
	public void onCreateChatLogContextMenu(ChatLogData data, ContextMenu menu) {
		selectedChat = data;
		boolean isMine = data.getPostBy() == MainUserData.getInstance().userId;
		int postType = data.getPostType();
		// Type 0 posts get the full menu with delete only for own posts; type 4 posts get a menu
		// only when downloaded or own, without copy, and with transfer only once downloaded; other
		// types get a menu only for own posts.
		if (postType == 0) {
			getMenuInflater().inflate(R.menu.menu_room_context_menu, menu);
			if (!isMine) {
				menu.removeItem(R.id.delete);
			}
		} else if (postType == 4) {
			boolean downloaded = CommonVariable.getInstance().isFileDownloaded(data.getRoomId(), data.getPostId(), 4);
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

	public final void onOrientationChanged(int mode) {
		int previous = orientation;
		orientation = mode;
		// orientation is stored before this check, so a repeated mode still updates the field but
		// does nothing else.
		if (previous == mode) {
			return;
		}
		if (Log.isEnabled()) {
			Log.log(TAG, "orientationChanged: 回転した portrait:" + (orientation != Configuration.ORIENTATION_LANDSCAPE));
		}

		if ((stampMenuView != null && stampMenuView.getVisibility() == View.VISIBLE) ||
				(bottomBarView2 != null && bottomBarView2.getVisibility() == View.VISIBLE)) {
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

			videoRenderer.width=size.x;
			// The renderer height is always 16:9 of the display width, whatever the orientation.
			videoRenderer.height=(int)(size.x*9.0f/16);


			// Non-full windows are scaled by the ratio of new to old renderer size; going from
			// 1080 by 607 to 1920 by 1080 scales widths by about 1.78.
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
		// Landscape while casting forces the chat log open with a small cast view; every other
		// case animates the cast view instead.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && roomLogic.casting) {
			animateChatLog(true, true);
		} else {
			animateCastView(false, false);
		}
	}

	public final boolean animateChatLog(boolean isForceOpen, boolean isForceSmallCastView) {
		if (Log.isEnabled()) {
			Log.log(TAG, "chatLogAnimate: isForceOpen:" + isForceOpen + ", flag:" + (roomLogic.casting || !roomLogic.isHeroMode()));
		}
		// Returns false and does nothing when the chat log is already in the requested state.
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
		// In portrait the cast area is 16:9 of the width; in landscape it fills the height below
		// the toolbar and status bar.
		final int castHeight = orientation == Configuration.ORIENTATION_PORTRAIT
				? (int) (size.x * 9.0 / 16.0)
				: size.y - toolbar.getHeight() - getStatusBarHeight(this);
		runOnUiThread(new ChatLogAnimateTask(this, isForceOpen, (int) (20.0F * density), castHeight, postBarVisible,density,curtainAnimate));
		return true;
	}

	public static void openFile(RoomActivity activity, Uri uri) {
		String contentType = activity.getApplication().getContentResolver().getType(uri);
		if (Log.isEnabled()) {
			Log.warn(TAG, "openFile uri:" + uri + " mime:" + contentType);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The viewer gets read permission on the URI, and the new task flag lets the viewer start
		// outside this activity's task.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, contentType);
		activity.startActivity(intent);
	}

	public enum CaroteneBarState {
		HIDE,
		EXTEND_MENU_SHOW;
	}

	private static final String TAG = "RoomActivity";
	public final RoomLogic roomLogic = new RoomLogic(false);

	public RoomListener contentFrame = null;
	public AndroidVpxVideoView videoView = null;
	public VideoLayoutUpdater videoRenderer = null;
	public final LongSparseArray<RelativeLayout> guestViews = new LongSparseArray<>();
	public PeerManager castListener = null;

	public Dialog currentDialog = null;


	public Button cameraButton;
	public Button micButton;
	public Button secondButton;
	public FrameLayout castContainer = null;
	public ImageView backgroundImage = null;
	public ChatListAdapter chatAdapter = null;

	public int lastPostId = -1;
	public long lastPostAt = -1;
	public boolean restoreFlag = false;
	public int orientation;

	public ObjectAnimator animator = null;
	public View postBar = null;
	public CaroteneBarState barState = CaroteneBarState.HIDE;

	public long lastUpdateTime = 0;


	public Handler handler;
	public View chatPanel = null;
	public View emptyView = null;
	public View stampMenuView = null;
	public View bottomBarView2 = null;
	public ImageView imageView;
	public boolean chatLogOpen = true;
	public Toolbar toolbar;


	public AudioManager audioManager = null;
	public StampPagerAdapter pagerAdapter;
	public ViewPager viewPager;
	public boolean isFileActionBusy = false;
	public ChatLogData selectedChat = null;
	public boolean imageChooserLaunched = false;


}
