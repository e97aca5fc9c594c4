package com.veldevo.welvorix.android.task.main.tab.rooms.room;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.room.handlers.RoomMenuClickListener;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.room.handlers.RoomView;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.EmojiSelectionListener;
import app.stream.StreamPeer;
import app.stream.window.WindowListener;
import app.welvorix.callback.StartupDataLoader;
import app.callback.RoomListener;
import app.storage.Log;
import app.notify.ImageLoaderHolder;
import app.media.capture.PeerManager;
import app.media.capture.CameraAudioCapture;
import app.session.video.VideoLayoutUpdater;
import app.chatlog.viewholder.ChatListAdapter;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.android.gcm.GCMPacketData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class RoomActivity extends KeyboardAwareActivity implements ChatLogMenuListener, RoomView, EmojiSelectionListener, WindowListener, SwipeRefreshLayout.OnRefreshListener
{
    public final RoomLogic roomLogic;
    public RoomListener contentFrame;

    public AndroidVpxVideoView videoView = null;

    public VideoLayoutUpdater videoRenderer = null;
    public PeerManager castListener = null;
    public RecyclerView chatList = null;
    public LinearLayoutManager chatLayoutManager = null;
    public SwipeRefreshLayout refreshLayout = null;
    public ChatListAdapter chatAdapter = null;
    public FrameLayout contentLayout = null;
    public AudioManager audioManager = null;
    public OrientationEventListener orientationListener;
    public Handler handler;
    public Timer pollTimer = null;
    public List<MenuItem> menuItems = new ArrayList<>();
    public Button cameraButton, secondButton;
    public ImageButton closeButton = null;
    public RecyclerView.OnScrollListener scrollListener;
    public long lastChatLogTime=-1L;
    public ImageView imageView;
    public SoundPool soundPool = null;
    public boolean chatListening = false;
    public UserData pendingPermissionUser = null;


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
            // The unregister can throw IllegalArgumentException when this activity is not
            // registered, for example after a failed create, so the exception is swallowed to let
            // the rest of teardown run.
            ImageLoaderHolder.loader.unregister(this);
        } catch (final IllegalArgumentException e) {
            // ignored
        }

        // The cast timer and the pop-cast timer are cancelled together here, so the pop-cast timer
        // is only cancelled when the cast timer is non-null.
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
            // Every peer is stopped before it is released. The map is then cleared and nulled so
            // the manager keeps no reference to stopped peers or to this activity's listener.
            for (StreamPeer peer : this.castListener.peers.values()) {
                peer.stop();
                peer.release();
            }
            this.castListener.peers.clear();
            this.castListener.peers = null;
            this.castListener.listener = null;
            this.castListener = null;
        }
        // The cast session is closed only after the peers are stopped and released.
        closeCastSession();
        if (this.videoView != null) {
            this.videoView = null;
        }
        if (this.videoRenderer != null) {
            this.videoRenderer.releaseAll();
            this.videoRenderer = null;
        }
        // The adapter, layout manager, animator and scroll listener are detached before the list
        // reference is dropped, so the RecyclerView holds nothing that points back into this
        // activity.
        if(this.chatList!=null) {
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
        // Only the listener is removed here. The layout reference itself is kept.
        if (this.refreshLayout != null) {
            this.refreshLayout.setOnRefreshListener(null);
        }
        cleanupView(findViewById(R.id.root));
        CameraAudioCapture.INSTANCE.releaseResources();
        roomLogic.exitRoom();
        // This throws IllegalArgumentException if headsetReceiver was never registered. Unlike the
        // unregister at the top, it is not caught, so the timer cancel below would be skipped.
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
        // Packet types that are not listed here are ignored.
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
                // The delete-room dialog is shown only when the packet's id matches the room that
                // is currently open. Deletions of other rooms are ignored.
                if (packet.id == this.roomLogic.getRoomId()) {
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog task is posted to the UI thread a second time from inside
                            // a Runnable that already runs on the UI thread, so it is queued after
                            // the outer Runnable finishes.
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

        // The newest intent replaces the launch intent, so later getIntent() calls see it. The
        // from_gcm flag is only logged here.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // The home button refreshes the user list and then falls through to the superclass
            // instead of returning true.
            refreshUserList();

        } else if (id == R.id.action_toggle_speaker) {
            final RoomListener roomWindow = roomLogic.roomWindow;
            if (roomWindow != null) {
                roomWindow.toggleSpeaker();
            }
            return true;
        } else if (id == R.id.action_call_phone) {
            final RoomLogic logic = this.roomLogic;
            // phoneCalling blocks a second call while one is being set up. It is raised before the
            // peer id is read and lowered again when the id is 0, so a missing peer leaves no call
            // pending.
            if (logic.isPrivateRoom() && !logic.phoneCalling) {
                logic.prepareCall();
                logic.phoneCalling = true;
                final long targetUserId = logic.getPeerUserId();
                if (targetUserId == 0L) {
                    logic.phoneCalling = false;
                    if (Log.isEnabled())
                        Log.error("RoomLogic", "[DBG] callPrivatePhone: targetUserId == 0");
                } else {
                    logic.phoneTargetUserId = targetUserId;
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
        // This timestamp records when the room was left, so chat logs that arrive after this time
        // can be told apart on return.
        this.lastChatLogTime= System.currentTimeMillis();
        // The sound pool is released on every pause, so it must be created again before this
        // activity plays sounds after resuming.
        soundPool.release();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu and the cached item list are both rebuilt from scratch on every prepare, so
        // menuItems always mirrors the items that are currently inflated.
        this.menuItems.clear();
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_room, menu);
        // The return value of isHost() is not used.
        this.roomLogic.isHost();
        final boolean isPrivateRoom = this.roomLogic.isPrivateRoom();

        for(int i=0;i<menu.size();i++){
            final MenuItem item = menu.getItem(i);
            if (item != null) {
                this.menuItems.add(item);
                final MenuEnum menuEnum = MenuEnum.findById(item.getItemId());

                // The branches are chosen by ordinal position in MenuEnum, not by menu id, so
                // reordering the MenuEnum constants changes which items are shown. Any item that
                // does not match a listed ordinal is hidden.
                switch (menuEnum.ordinal()) {
                    case 1: {
                        final Drawable drawable = getDrawable(R.drawable.profile_phone);
                        drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        // The phone action is shown only in a private room whose peer is not a
                        // system user.
                        item.setVisible(isPrivateRoom && !StartupDataLoader.isSystemUser(this.roomLogic.getPeerUserId()));
                        break;
                    }

                    case 2: {
                        // The speaker icon reflects whether the voice-call stream volume is above
                        // 0. The item is shown only while casting.
                        final boolean hasVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0;
                        final Drawable drawable = getDrawable(hasVolume ? menuEnum.getOnDrawable() : menuEnum.getOffDrawable());
                        drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                        item.setIcon(drawable);
                        item.setVisible(this.roomLogic.casting);
                        break;
                    }
                    case 13:{
                        // The overflow item uses a custom ImageButton action view, so its icon,
                        // ripple and click handling are set here instead of through the menu item.
                        closeButton = (ImageButton) menu.findItem(R.id.action_other).getActionView();
                        Drawable p = getDrawable(R.drawable.ic_more);

                        p.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white),
                                PorterDuff.Mode.SRC_ATOP);

                        closeButton.setImageDrawable(p);

                        // Set ripple
                        TypedValue outValue = new TypedValue();
                        getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true);
                        int resId = outValue.resourceId;
                        // If the theme has no borderless ripple and resourceId resolves to 0, the
                        // background is cleared rather than set to an invalid resource.
                        if (resId != 0) {
                            closeButton.setBackgroundResource(resId);
                        } else {
                            closeButton.setBackground(null);
                        }

                        closeButton.setOnClickListener(new RoomMenuClickListener(this));

                        // 9dp padding
                        float d = getResources().getDisplayMetrics().density;
                        // Converts 9dp to pixels and rounds to the nearest pixel. For example, at
                        // density 2.75 this is 9 * 2.75 + 0.5 = 25.25, which truncates to 25px.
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
        // Only the first permission result is checked. An empty result array, such as one from a
        // cancelled request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            case 4:
                if(granted) {
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    this.disposeInBackground();
                }
                break;
            case 5: {
                if (granted) {
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    // Recording restarts only if a voice cast was active. Request codes 5 and 7
                    // differ in the flag passed to startRecording.
                    if(roomLogic.voiceCasting){
                        CameraAudioCapture.INSTANCE.startRecording(false);
                    }
                }
                break;
            }
            case 6:{
                if(granted){
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    this.disposeInBackground();
                    this.hideMenu();
                }
                break;
            }
            case 7:{
                if(granted){
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    if(roomLogic.voiceCasting){
                        CameraAudioCapture.INSTANCE.startRecording(true);
                    }
                    if(pendingPermissionUser!=null){
                        updateUserState(pendingPermissionUser, true);
                    }
                }
                // The pending user is cleared whether or not the permission was granted, so a
                // stale user never carries over into a later request.
                pendingPermissionUser=null;
                break;
            }
            case 8:{
                if(granted){
                    CameraAudioCapture.INSTANCE.resumeRecording();
                    if(roomLogic.voiceCasting){
                        CameraAudioCapture.INSTANCE.startRecording(true);
                    }
                    // The phone scene opens only after the permission is granted. A denial leaves
                    // the call unstarted.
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
        // restartCore() runs only after super.onRestart() has completed.
        this.restartCore();
    }
}
