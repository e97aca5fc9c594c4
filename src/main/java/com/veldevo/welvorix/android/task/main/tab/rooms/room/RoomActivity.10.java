package com.veldevo.welvorix.android.task.main.tab.rooms.room;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Handler;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertController;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import b.x.t;
import app.room.handlers.RoomView;
import app.room.handlers.KeyboardAwareActivity;
import app.room.handlers.EmojiSelectionListener;
import app.chatlog.viewholder.ChatLogMenuListener;
import app.stream.window.WindowListener;
import app.welvorix.callback.RoomCreateHandler;
import app.client.impl.core.logic.LinkcastLogic;
import app.welvorix.callback.LogicManager;
import app.client.impl.core.logic.NetworkRequests;
import app.client.impl.core.room.RoomListener;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.av.video.AndroidVpxVideoView;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.av.video.VideoWindow;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.google.android.material.appbar.AppBarLayout;

import task.runner.model.PacketHeader;
import crypto.text.TextUtils2;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RoomActivity extends KeyboardAwareActivity
        implements ChatLogMenuListener, RoomView, EmojiSelectionListener, WindowListener, SwipeRefreshLayout.h {

    public final RoomLogic roomLogic = new RoomLogic(false);

    public MainTabLogic mainTabLogic = null;
    public RoomListener contentFrame = null;
    public AndroidVpxVideoView videoView = null;
    public app.stream.window.VideoWindowManager videoRenderer = null;
    public Handler handler;
    public ImageView imageView;
    public final LongSparseArray<RelativeLayout> guestViews = new LongSparseArray<>();
    public app.media.capture.PeerManager castListener = null;
    public Dialog volumeDialog = null;
    public Dialog currentDialog = null;
    public Toolbar toolbar;
    public Button primaryButton;
    public Button secondaryButton;

    public FrameLayout castContainer = null;
    public RecyclerView chatList = null;
    public SwipeRefreshLayout refreshLayout = null;
    public boolean pending = false;

    public enum CaroteneBarState {
        HIDE,
        EXTEND_MENU_SHOW
    }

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
         * Returns the type whose radio button id matches, or SEND when none does, including the -1
         * that RadioGroup reports when nothing is checked.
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

    public ObjectAnimator animator = null;
    public EditText inputText = null;
    public FrameLayout contentLayout = null;

    public RoomLogic.TEXT_SIZE textSize = RoomLogic.TEXT_SIZE.DEFAULT;
    public AppBarLayout appBar = null;
    public AudioManager audioManager = null;

    @Override
    public void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissCurrentDialog();
                // A dialog shown after the activity has finished would have no window to attach
                // to, so no dialog is built here.
                if (isFinishing()) {
                    // Activityが終了している
                    return;
                }

                b.b.k.h.a_2 builder = new b.b.k.h.a_2(RoomActivity.this);
                AlertController.b_2 dialog = builder.a;
                dialog.t = null;
                dialog.s = R.layout.deletion_reservation_dialog_view;
                dialog.u = false;
                String title = RoomActivity.this.getString(R.string.room_delete_timer_title);
                builder.a.f = title;

                builder.b(getString(R.string.decision_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RadioGroup radioGroup = currentDialog.findViewById(R.id.type_radio);
                        // An unchecked or unknown radio id falls back to SEND in valueOfLayoutId.
                        final DeleteTimerType typeEnum = DeleteTimerType.valueOfLayoutId(radioGroup.getCheckedRadioButtonId());
                        Spinner spinner = currentDialog.findViewById(R.id.time_spinner);
                        int spinnerPosition = spinner.getSelectedItemPosition();
                        DeleteTimerEnum timerEnum = DeleteTimerEnum.valueOf(spinnerPosition);

                        final long deleteTimer = timerEnum.time;
                        final int deleteType = typeEnum.type;
                        // The type and timer are stored per room id and read back by sendMessage
                        // for every later message in that room.
                        app.db.SqliteWrapper.getInstance().setDeleteType(getApplicationContext(), roomLogic.getRoomId(), deleteType);
                        app.db.SqliteWrapper.getInstance().setDeleteTimer(getApplicationContext(), roomLogic.getRoomId(), deleteTimer);
                        app.analytics.EventLogger.logEventWithValue(FACustomEvent.ROOM_ENABLE_DELETE_TIMER, deleteTimer);
                        // The options menu is rebuilt and the room reloaded so that the new delete
                        // timer setting shows right away.
                        invalidateOptionsMenu();
                        runOnUiThread(new ReloadRoomTask(RoomActivity.this));
                    }
                });
                builder.a(getString(R.string.decision_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissCurrentDialog();
                    }
                });
                // This flag is set before the dialog is built.
                builder.a.m = false;
                currentDialog = builder.a();
                currentDialog.show();

                // The spinner exists only after show() has inflated the custom layout, so its
                // adapter is filled after the dialog is shown.
                Spinner spinner = currentDialog.findViewById(R.id.time_spinner);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(RoomActivity.this, R.layout.left_align_spinner_item);
                arrayAdapter.setDropDownViewResource(R.layout.left_align_spinner_item);

                // Entries are added in declaration order, so spinner position n maps back to the
                // same constant through DeleteTimerEnum.valueOf(n).
                for (DeleteTimerEnum e : DeleteTimerEnum.values()) {
                    arrayAdapter.add(getString(e.strId));
                }

                spinner.setAdapter(arrayAdapter);
                spinner.setSelection(0);
            }
        });
    }

    public static void updateVideoLayout(RoomActivity activity, int width, int height, float scale) {
        activity.updateVideoLayout(width, height, scale);
    }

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
                // The distance is logged even when there is no list to scroll.
                if (list == null) {
                    // current view has no chat log list
                    return;
                }
                // Scrolls by the given distance vertically, with no horizontal movement.
                list.d(0, distance);
            }
        });
    }

    @Override
    public void onStampLogged(long userId, byte sessionId, int stampId, byte[] data, PacketHeader header) {
        // Stamps are dropped when there is no renderer, or when canOpenDialog() returns true.
        if (videoRenderer == null || canOpenDialog()) {
            return;
        }

        // The cast session for the sender is started before the packet is forwarded.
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
        // Without a speaker menu item there is nothing to keep in step with the volume, so no
        // dialog is built; any open volume dialog is closed before a new one is built.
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
                // The value 1024 is passed as the flag to every volume change while a wired
                // headset is on, and 0 otherwise; it is read once when the dialog opens.
                final int flag = audioManager.isWiredHeadsetOn() ? 1024 : 0;

                final ImageButton icon = view.findViewById(R.id.icon);
                final SeekBar seekBar = view.findViewById(R.id.seekBar);
                // Progress runs in hundredths of a volume step: a stream maximum of 7 gives a bar
                // range of 0..700 and a current volume of 3 gives progress 300.
                seekBar.setMax((int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 1f) * 100);
                seekBar.setProgress((int) (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 1f) * 100);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only a progress that differs from the current volume times 100 writes to
                        // the stream, so setting the bar from the stream itself causes no second
                        // write.
                        if (progress != (int) (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 1f) * 100) {
                            // Progress rounds to the nearest whole step, so 349 sets volume 3 and
                            // 350 sets 4; the result is capped at the stream maximum.
                            int volume = (int) (progress * 0.01f + 0.5f);
                            if (volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                            }
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, flag);
                        }

                        Drawable src = getDrawable(progress > 0 ? MenuEnum.SPEAKER.getOnDrawable() : MenuEnum.SPEAKER.getOffDrawable());
                        icon.setImageDrawable(src);
                        // The menu icon is a mutated copy of the dialog icon, so the white tint
                        // applies only to the menu icon and leaves the dialog icon untouched.
                        Drawable menu = src.getConstantState().newDrawable().mutate();
                        menu.setColorFilter(((b.i.f.a_2) null).a(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                        speaker.setIcon(menu);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        int now = seekBar.getProgress();
                        // A release between steps, such as 437, sets the rounded volume 4 and then
                        // animates the bar to 400 over 100 ms, so the thumb always rests on a
                        // whole step.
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
                        final int volume = mutable ? 1 : 0;
                        seekBar.setProgress(volume * 100);
                    }
                });

                final boolean mutable = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0;
                Drawable src = getDrawable(mutable ? MenuEnum.SPEAKER.getOnDrawable() : MenuEnum.SPEAKER.getOffDrawable());
                icon.setImageDrawable(src);
                Drawable menu = src.getConstantState().newDrawable().mutate();
                menu.setColorFilter(((b.i.f.a_2) null).a(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                speaker.setIcon(menu);

                b.b.k.h.a_2 builder = new b.b.k.h.a_2(RoomActivity.this);
                AlertController.b_2 dialog = builder.a;
                dialog.t = view;
                dialog.s = 0;
                dialog.u = false;
                DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (volumeDialog != null) {
                            volumeDialog.dismiss();
                        }
                        volumeDialog = null;
                    }
                };
                // Cancelling clears volumeDialog as well as dismissing it, so a later call does
                // not act on a dialog that is already gone.
                builder.a.n = listener;
                volumeDialog = builder.a();
                volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_VOLUME_DOWN:
                                case KeyEvent.KEYCODE_VOLUME_UP:
                                    int targetVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                                    // Hardware volume keys move the stream one step, clamped to
                                    // 0..maximum, and the bar follows at step times 100; returning
                                    // true keeps the default volume panel from also acting on the
                                    // key.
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
            videoView.clear();
        }
    }

    public final void sendMessage(final String text) {
        final long roomId = roomLogic.getRoomId();
        final long userId = roomLogic.getNetworkRoomId();

        // A stop word is always sent at XXLARGE size; all other text uses the size chosen in the
        // room.
        final int sizeVal = (TextUtils2.isStopWord(text) ? RoomLogic.TEXT_SIZE.XXLARGE : textSize).getSize();
        final boolean masked = isRoomMasked(roomId);
        // Mask state, delete timer and delete type are read before the delay, so the post carries
        // the settings in force when send was pressed.
        final long deleteTimer = getDeleteTimer(roomId);
        final int deleteType = getDeleteType(roomId);
        // The post goes out on a timer thread after 300 ms, while the input field is cleared at
        // once on the calling thread.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                LinkcastLogic.getInstance().postMessage(roomId, text, userId, -1L, sizeVal, masked, deleteTimer, deleteType);
            }
        }, 300L);

        inputText.setText("");
        showStampShop();
    }

    public static void handleCommand(RoomActivity activity, int command) {
        activity.handleCommand(command);
    }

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

        // One window that throws does not stop the rest; it is left out of the map. With no
        // renderer the map is empty.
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
        // A null room data is ignored and no reload starts.
        if (roomData == null) {
            return;
        }
        if (app.storage.Log.isEnabled()) {
            app.storage.Log.log("RoomActivity", "reload");
        }

        // The room is reloaded by starting a new RoomActivity with the serialized tab logic; the
        // selected room is set first so that it is part of the serialized state.
        Intent intent = new Intent(getApplicationContext(), RoomActivity.class);
        // Transitions are turned off both before and after the start call, and the intent flag
        // also turns off animation, so the reload shows no animation.
        overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        refreshUserList();
        roomLogic.setRoomData(roomData);
        mainTabLogic.selectedRoom = roomData;
        intent.putExtra("main_tab_logic", LogicManager.Serializer.serialize(mainTabLogic));
        overridePendingTransition(0, 0);
        startActivity(intent);
    }

    public final void enterUserRoom(UserData profileUser, boolean startCallIfNeeded) {
        if (startCallIfNeeded) {
            // The profile user id is kept in lastRoomId only when a call is to follow.
            roomLogic.lastRoomId = profileUser.getId();
        }
        if (app.storage.Log.isEnabled()) {
            app.storage.Log.log("RoomActivity", new StringBuilder("onCreatePrivateNetwork:").append(profileUser.getName()).toString());
        }
        // -1 means no private room with this user is stored yet, so one is created over the
        // network; otherwise the existing room opens.
        long targetRoomId = app.db.SqliteWrapper.getInstance().findPrivateRoomId(getApplicationContext(), profileUser.getId());
        if (targetRoomId != -1) {
            // A room missing from the tab's list is loaded from the local database instead.
            RoomData exist = mainTabLogic.findRoomById(targetRoomId);
            if (exist == null) {
                exist = app.db.SqliteWrapper.getInstance().getDetailRoomData(getApplicationContext(), targetRoomId);
            }
            roomLogic.pendingRoomData = exist;
            // The next scene is a phone call when one was requested, and the room otherwise.
            roomLogic.onNextScene(startCallIfNeeded ? RoomLogic.NEXT_SCENE.PHONE : RoomLogic.NEXT_SCENE.ROOM);
        } else {
            // The sender name combines the own user id and the peer id with a comma, e.g. 12,34.
            String senderName = MainUserData.getInstance().userId + "," + profileUser.getId();
            if (app.storage.Log.isEnabled()) {
                app.storage.Log.log("RoomLogic", "createPrivateNetWork");
            }
            NetworkRequests.createPrivateNetwork(senderName, profileUser.getId(), new RoomCreateHandler(roomLogic, startCallIfNeeded));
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
                // The top padding keeps the first chat row below the app bar, its top margin and
                // the header.
                chatList.setPadding(0, appBar.getMeasuredHeight() + marginParams.topMargin + getHeaderHeight(), 0, chatList.getPaddingBottom());
                // The refresh spinner starts 20 dp above the header bottom and ends 44 dp below
                // it, scaled by display density.
                refreshLayout.a(false, getHeaderHeight() - (int) (density * 20), getHeaderHeight() + (int) (density * 44));
            }
        });

        setPostBarVisibility();

        // Turning casting off stops all peers, the cast session and capture together.
        if (!casting) {
            if (castListener != null) {
                castListener.stopAll();
            }
            closeCastSession();
            app.media.capture.CameraAudioCapture.INSTANCE.stop();
        }

        // The cast view animates only when the chat log animation does not run.
        if (casting && !animateChatLog(true, true)) {
            // 自分がマイクを入れたときはアニメーションフラグを立てる
            animateCastView(true, false);
        }
        RoomListener contentFrame = roomLogic.roomWindow;
        if (contentFrame != null) {
            contentFrame.onCastingChanged(casting);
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
                // A user who already has a view gets no second one, so one id never adds two views
                // to the container.
                if (guestViews.indexOfKey(removeUserId) >= 0) {
                    // すでに存在する場合
                    return;
                }
                final RelativeLayout guestView = (RelativeLayout) getLayoutInflater().inflate(R.layout.during_delay, null);
                final int themeColor = t.a(getTheme(), R.attr.colorAccent);

                ProgressBar progressBar = guestView.findViewById(R.id.progress_bar);
                progressBar.getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);

                guestViews.put(removeUserId, guestView);
                castContainer.addView(guestView);
                // The placeholder view stays even when there is no window for the user; the window
                // callback runs only for an existing window.
                VideoWindow window = videoRenderer.windows.get(removeUserId);
                if (window == null) {
                    // 存在しないウインドウで処理は不要
                    return;
                }
                videoRenderer.onWindowCreated(window);
            }
        });
    }

}
