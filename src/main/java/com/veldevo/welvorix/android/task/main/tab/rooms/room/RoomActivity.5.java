package com.veldevo.welvorix.android.task.main.tab.rooms.room;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.room.handlers.RoomView;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.EmojiSelectionListener;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.chatlog.viewholder.ChatListAdapter;
import app.stream.window.WindowListener;
import app.welvorix.callback.WelvorixLogic;
import app.callback.RoomListener;
import app.storage.Log;
import app.util.AppUtils;
import app.media.capture.audio.AudioStream;
import chat.cache.StringSetCache;
import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class RoomActivity extends KeyboardAwareActivity implements ChatLogMenuListener, RoomView, EmojiSelectionListener, WindowListener
		, SwipeRefreshLayout.OnRefreshListener {

	public Handler handler;
	public TextView titleText;
	public Button cameraButton;
	public Button secondButton;
	public ImageView imageView;
	public final RoomLogic roomLogic = new RoomLogic(false);
	public MainTabLogic mainTabLogic = null;
	public RoomListener contentFrame = null;
	public AudioStream audioStream = null;
	public AndroidVpxVideoView videoView = null;
	public Dialog dialog24 = null;
	public Dialog currentDialog = null;
	public FrameLayout castContainer = null;
	public ChatListAdapter chatAdapter = null;
	public Button imageButton = null;
	public View carotenBarView = null;
	public FrameLayout contentLayout = null;
	public View chatPanel = null;
	public ChatLogData selectedChat = null;
	public String cameraImagePath = null;
	public Uri cameraImageUri = null;
	public boolean imageChooserLaunched = false;
	public boolean isLaunchingPostedImages = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Every result means the external launch has returned, so this flag is cleared before the
		// request code is examined.
		BaseApplication.instance.launchingExternal = false;
		if (Log.isEnabled()) {
			Log.warn("RoomActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
		}
		isLaunchingPostedImages = false;
		Uri uri = null;
		Bundle bundle = null;
		Object result = null;
		switch (requestCode) {
			case 0: {
				// The bar is inflated lazily, so it must exist before it is hidden; 8 is
				// View.GONE.
				if (carotenBarView == null) {
					inflateCaroteneBar();
				}
				carotenBarView.setVisibility(8);
				roomLogic.endExternalActivity();
				RoomLogic logic = roomLogic;
				RoomListener listener = logic.listener;
				// The listener may be null, in which case the saved display state is not restored.
				if (listener != null) {
					listener.restore(logic.displayState);
				}
				refreshAfterReturn();
				break;
			}
			case 1:
				imageChooserLaunched = false;
				// In Android, -1 is Activity.RESULT_OK. Any other result code discards the pending
				// camera image.
				if (resultCode != -1) {
					cameraImagePath = null;
					cameraImageUri = null;
					CommonVariable.getInstance().resetState(this);
					roomLogic.endExternalActivity();
					return;
				}
				if (intent != null && intent.getData() != null) {
					cameraImageUri = intent.getData();
				}
				if (cameraImageUri == null) {
					cameraImagePath = null;
					CommonVariable.getInstance().resetState(this);
					roomLogic.endExternalActivity();
					return;
				}
				// A file post is offered only when file posting is enabled or the room allows it.
				// Otherwise the image is posted compressed at once and the pending camera fields
				// are cleared.
				if (!RoomLogic.filePostEnabled && !roomLogic.canPostFile()) {
					postCompressedImage();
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
				updateRoomState();
				roomLogic.endExternalActivity();
				break;
			case 3: {
				MainTabLogic tabLogic = mainTabLogic;
				RoomLogic logic = roomLogic;
				// The tab logic is assumed to be set here. The currently shown room becomes its
				// selected room.
				tabLogic.selectedRoom = logic.currentRoom;
				logic.endExternalActivity();
				break;
			}
			case 4: {
				imageChooserLaunched = false;
				if (resultCode != -1) {
					if (cameraImageUri != null) {
						cameraImageUri = null;
					}
					CommonVariable.getInstance().resetState(this);
					roomLogic.endExternalActivity();
					return;
				}
				Uri data;
				if (intent != null && intent.getData() != null) {
					data = intent.getData();
				} else {
					// When the result carries no data, this falls back to the URI stored before
					// the camera was launched.
					data = cameraImageUri;
				}
				if (data == null) {
					if (Log.isEnabled()) {
						Log.log("RoomActivity", "getdata null");
					}
					CommonVariable.getInstance().resetState(this);
					roomLogic.endExternalActivity();
					return;
				}
				// The chosen image goes to TrimActivity with a 660 by 360 output at a 16:9 aspect.
				// Its result returns under request code 5, and endExternalActivity is not called
				// until that result arrives.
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
					// The trimmed image is read from the application, not from the result extras.
					// The extras are only logged.
					Bitmap bitmap = ((BaseApplication) getApplication()).getTrimmingBitmap();
					if (bitmap == null) {
						if (Log.isEnabled()) {
							Log.log("getTrimmingBitmap", "null");
						}
						CommonVariable.getInstance().resetState(this);
						roomLogic.endExternalActivity();
						return;
					}
					postTrimmedBitmap(bitmap);
					roomLogic.endExternalActivity();
					break;
				} catch (Exception e) {
					if (Log.isEnabled()) {
						e.printStackTrace();
					}
					CommonVariable.getInstance().resetState(this);
					break;
				}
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
			case 11: {
				ChatListAdapter adapter = chatAdapter;
				if (adapter != null && !adapter.isEmpty()) {
					// Older history is requested starting from the post time of the first entry in
					// the adapter. Auto-scroll to the latest entry is turned off first so the list
					// keeps its position.
					long postAt = chatAdapter.getChatAt(0).getPostAt();
					chatAdapter.scrollToLatest = false;
					requestChatLog(roomLogic.getRoomId(), true, postAt, -1L);
				}
				roomLogic.endExternalActivity();
				break;
			}
			case 13:
				if (resultCode != -1) {
					roomLogic.endExternalActivity();
					return;
				}
				if (intent != null) {
					bundle = intent.getExtras();
					result = bundle;
				}
				// Extras count as a location only when they carry a non-null "location" string.
				// Otherwise the external activity is ended and nothing is sent.
				if (result != null && bundle.getString("location") != null) {
					final String location = bundle.getString("location");
					final double latitude = bundle.getDouble("latitude");
					final double longitude = bundle.getDouble("longitude");
					final float zoom = bundle.getFloat("zoom");
					roomLogic.endExternalActivity();
					// The location is sent about 500 ms after the external activity ends. The room
					// id, self id and post reference are read when the Runnable runs, not when the
					// result arrives.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RoomActivity activity = RoomActivity.this;
							long roomId = activity.roomLogic.getRoomId();
							long selfUserId = activity.roomLogic.getSelfUserId();
							boolean flagged = activity.isPostFlagged(roomId);
							long reference = activity.getPostReference(roomId);
							int referenceIndex = activity.getPostReferenceIndex(roomId);
							WelvorixLogic.getInstance().sendLocation(roomId, latitude, longitude, location, zoom, selfUserId, -1L, flagged, reference, referenceIndex);
						}
					}, 500L);
					break;
				}
				roomLogic.endExternalActivity();
				return;
			case 14: {
				imageChooserLaunched = false;
				if (resultCode != -1) {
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
				// Only a MIME type starting with "image" goes through the image context menu. Any
				// other type, or a null type, is posted as a file immediately.
				if (type != null && type.startsWith("image")) {
					Button button = imageButton;
					if (button != null) {
						// The URI is kept only when the menu button exists. The chosen menu item
						// then reads and clears it.
						cameraImageUri = data;
						openContextMenu(button);
					}
				} else {
					cameraImageUri = data;
					postImageFile();
					cameraImageUri = null;
				}
				roomLogic.endExternalActivity();
				break;
			}
			case 16:
				clearCastWindow();
				resetCastViews();
				// falls through to the movie result handling
			case 15: {
				imageChooserLaunched = false;
				if (resultCode == -1 && intent != null && intent.getData() != null) {
					uri = intent.getData();
					result = uri;
				}
				if (result == null) {
					CommonVariable.getInstance().resetState(this);
					roomLogic.endExternalActivity();
					return;
				}
				if (Log.isEnabled()) {
					Log.log("RoomActivity",
							AppUtils.newBuilder("Success Uri:").append(uri.getPath()).toString());
				}
				final Uri movieUri = uri;
				// The stream is created about one second later on a Timer thread, not on the main
				// thread. Any Throwable from creating or starting it is only printed, so a failed
				// start leaves no state for the activity to react to.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						try {
							// When a previous stream is still assigned, it is only logged before
							// the field is overwritten by the new one.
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
				for (String key : (HashSet<String>) StringSetCache.getKeys()) {
					String[] parts = key.split("_");
					if (Long.parseLong(parts[0]) != roomId) {
						continue;
					}
					int postId = Integer.parseInt(parts[1]);
					chatAdapter.updatePost(postId);
				}
				StringSetCache.clear();
				break;
			}
			case 18:
				if (resultCode != -1) {
					roomLogic.endExternalActivity();
					return;
				}
				if (intent != null) {
					bundle = intent.getExtras();
					result = bundle;
				}
				if (result != null && bundle.getString("user_name") != null) {
					final long userId = bundle.getLong("user_id");
					final String userName = bundle.getString("user_name");
					final String selfIntro = bundle.getString("user_self_intro");
					roomLogic.endExternalActivity();
					// Like the location case, the profile is sent about 500 ms later. The room and
					// reference values are read when it runs.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							RoomActivity activity = RoomActivity.this;
							long roomId = activity.roomLogic.getRoomId();
							long selfUserId = activity.roomLogic.getSelfUserId();
							boolean flagged = activity.isPostFlagged(roomId);
							long reference = activity.getPostReference(roomId);
							int referenceIndex = activity.getPostReferenceIndex(roomId);
							WelvorixLogic.getInstance().sendUserProfile(roomId, userId, userName, selfIntro, selfUserId, -1L, flagged, reference, referenceIndex);
						}
					}, 500L);
					break;
				}
				roomLogic.endExternalActivity();
				return;
			case 20:
				roomLogic.endExternalActivity();
				if (resultCode == -1) {
					if (intent != null) {
						bundle = intent.getExtras();
						result = bundle;
					}
					// The room is reloaded only on RESULT_OK with a true "reload" extra.
					if (result != null && bundle.getBoolean("reload")) {
						reloadRoom(roomLogic.roomData);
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
					AppUtils.newBuilder("onAttachFragment:").append(fragment.getClass().getSimpleName()).toString());
		}
		super.onAttachFragment(fragment);
	}

	@Override
	public void onBackPressed() {
		// Back presses are handled in order: an open overlay first, then the soft keyboard. Only
		// when neither consumes the press is the activity prepared to finish.
		if (consumeBackForOverlay()) {
			return;
		}
		if (consumeBackForKeyboard()) {
			return;
		}
		prepareFinish();
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		if (Log.isEnabled()) {
			Log.log("RoomActivity", "onConfigurationChanged");
		}
		// The layout is rearranged for the new orientation without recreating the activity.
		applyOrientation(configuration.orientation);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// This is the chat entry whose context menu was opened. Copy, delete and transfer all act
		// on it.
		ChatLogData data = selectedChat;
		switch (item.getItemId()) {
			case com.veldevo.welvorix.android.R.id.copy:
				((ClipboardManager) getSystemService("clipboard"))
						.setPrimaryClip(ClipData.newPlainText(null, data.getPostContent()));
				Toast.makeText(getApplicationContext(),
						com.veldevo.welvorix.android.R.string.room_context_menu_copy_success, 0).show();
				return true;
			case com.veldevo.welvorix.android.R.id.delete: {
				RoomLogic logic = roomLogic;
				// Delete and transfer run only when a listener is set. The session is refreshed
				// first, and nothing happens while the logic is busy.
				if (logic.listener != null) {
					logic.refreshSession();
					if (!logic.isBusy()) {
						logic.listener.deleteChat(data);
					}
				}
				return true;
			}
			case com.veldevo.welvorix.android.R.id.image_cancel:
				// Each image item clears the pending URI and path, so a later menu cannot post the
				// same image again.
				cameraImageUri = null;
				cameraImagePath = null;
				return true;
			case com.veldevo.welvorix.android.R.id.image_compress_and_post:
				postCompressedImage();
				cameraImageUri = null;
				cameraImagePath = null;
				return true;
			case com.veldevo.welvorix.android.R.id.image_post_file:
				postImageFile();
				cameraImageUri = null;
				cameraImagePath = null;
				return true;
			case com.veldevo.welvorix.android.R.id.movie_cancel:
				// Cancel and live streaming end at the shared return below and report the item as
				// handled.
				break;
			case com.veldevo.welvorix.android.R.id.movie_live_streaming:
				roomLogic.startLiveStreaming();
				break;
			case com.veldevo.welvorix.android.R.id.movie_post_file:
				roomLogic.postMovieFile();
				return true;
			case com.veldevo.welvorix.android.R.id.transfer: {
				RoomLogic logic = roomLogic;
				if (logic.listener != null) {
					logic.refreshSession();
					if (!logic.isBusy()) {
						logic.prepareTransfer();
						logic.listener.transferChat(data);
					}
				}
				return true;
			}
			default:
				return false;
		}
		return true;
	}
}
