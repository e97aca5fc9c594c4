/*
 * Drives the full-screen voice call screen for the single call held by the CallManager singleton,
 * from ringing or dialing through the connected timer to hang-up. CallLogic owns the call state
 * and calls back into this activity through CallViewCallbacks; each callback re-reads the current
 * CallLogic, hops to the UI thread, and updates the slider, buttons, status texts and tones.
 * onCreate exits early unless a call with a room and a positive opponent id exists, and onDestroy
 * finishes that call, clears it from CallManager and releases audio, sounds and receivers. Volume
 * keys are handled here and in the volume dialog, which share one 0-to-100-per-step scale for the
 * voice stream.
 */
package com.veldevo.welvorix.android.task.call;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.util.AppUtils;

import app.media.capture.CameraAudioCapture;
import app.db.SqliteWrapper;
import app.notify.ImageLoaderHolder;
import app.storage.Log;
import call.control.CallManager;
import call.control.CallViewCallbacks;
import call.control.CallRingLoadListener;
import call.control.CallOutgoingLoadListener;
import call.control.CallMuteClickListener;
import call.control.CallSpeakerClickListener;
import call.control.FinishActivityRunnable;
import call.control.PermissionRequestClickListener;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.CallSlider;
import com.veldevo.welvorix.android.ui.view.CallSliderListener;
import com.veldevo.welvorix.android.ui.view.CallingDots;
import com.veldevo.welvorix.core.CallNotice;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The slider reports snaps through CallSliderListener: right starts or answers the call, and left
 * ends it.
 */
public class CallActivity extends AllBaseActivity implements CallViewCallbacks, CallSliderListener  {

    /**
     * Both colors are resolved once in onCreate from the theme attributes colorPrimary and
     * tabIndicatorColor. They tint the bottom background, the dots, the slider and the button
     * icons.
     */
    public int themeColor;
    public int accentColor;

    /**
     * This is null until onCreate fetches it and is cleared again in onDestroy. The volume and
     * speaker code dereferences it without a null check.
     */
    public AudioManager audioManager = null;
    /**
     * This is a proximity wake lock that blanks the screen while the phone is near the ear. It is
     * acquired in onResume and released in onPause.
     */
    public PowerManager.WakeLock wakeLock = null;

    /**
     * This makes the caller's first-focus thumb move run once per activity instance.
     */
    public boolean focusHandled = false;

    public TextView timeText = null;
    public CallingDots dotsView = null;
    public CallSlider slider = null;

    public ImageButton micButton = null;
    public TextView micText = null;

    public ImageButton speakerButton = null;
    public TextView speakerText = null;

    public TextView descriptionText = null;
    /**
     * At most one volume dialog is kept. showVolumeControl dismisses the previous one before
     * building a new one.
     */
    public Dialog volumeDialog = null;
    public AlertDialog permissionDialog = null;


    /**
     * This is a private pool created only for the caller, holding the setup and ringback tones.
     * The end tone lives in the shared CommonVariable pool instead.
     */
    public SoundPool soundPool = null;
    /**
     * This is the stream of whichever of setupSound or callSound last started. Zero means nothing
     * is tracked, and stopSounds resets it to zero.
     */
    public int streamId = 0;

    /**
     * setupSound and callSound exist only on the caller side. endSound is loaded on both sides.
     */
    public Sound setupSound = null;
    public Sound callSound = null;
    public Sound endSound = null;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. finishCall uses it to defer closing the screen.
     */
    public final Handler handler = new Handler();

    /**
     * Pairs a SoundPool sample id with play state. loaded starts false and is checked before any
     * play in this class. playing is what stopSounds and the tone switch test.
     */
    public class Sound {
        public final int soundId;
        public boolean playing;
        public boolean loaded;

        public Sound(final int soundId) {
            this.soundId = soundId;
            playing = false;
            loaded = false;
        }
    }

    /**
     * This is held so the dialog's button listeners can clear it.
     */
    public AlertDialog backPressDialog = null;
    public Bitmap iconBitmap = null;
    public String peerName = null;

    /**
     * Setup order matters: validate the call, load the tones, register as view callbacks, build
     * the views from the call state, then set up audio, the microphone, the wake lock, window
     * flags and registrations. If the audio or power service is null, the method returns there and
     * skips every later step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Log.isEnabled()) {
            Log.log("CallActivity", "onCreate");
        }

        //アクティビティを設定する
        setContentView(R.layout.activity_call);

        //呼び出しを受け取る
        final CallLogic callLogic = CallManager.getInstance().getCallLogic();

        if (Log.isEnabled()) {
            Log.warn("CallActivity", "[DBG] onCreate: callLogic is" + (callLogic != null ? "not null, roomLogic is " + (callLogic.roomLogic != null ? "not null, checkOpponentId: " + (callLogic.opponentId > 0) + "(" + callLogic.opponentId + ")" : "null") : "null"));
        }
        // Without a call or its room there is nothing to show, so the activity closes at once.
        // onDestroy still runs its cleanup.
        if (callLogic == null || callLogic.roomLogic == null) {
            finish();
            if (Log.isEnabled()) {
                Log.debug("CallActivity", "[DBG] onCreate: call finish()");
            }
            return;
        }

        // An opponent id of zero or less is treated as no peer, and the screen closes.
        final boolean checkOpponentId = (callLogic.opponentId > 0);
        if (!checkOpponentId) {
            finish();
            if (Log.isEnabled()) {
                Log.debug("CallActivity", "[DBG] onCreate: call finish()");
            }
            return;
        }

        // The call logic is re-read from the singleton rather than reusing callLogic. The same
        // re-read happens before the views are built.
        final CallLogic soundCallLogic = CallManager.getInstance().getCallLogic();
        if (null != soundCallLogic) {
            SoundPool commonSound = CommonVariable.getInstance().soundPool;

            // The end tone goes into the shared pool so it can still play while this activity is
            // being torn down. Its load listener is given that pool.
            endSound = new Sound(commonSound.load(getApplicationContext(), R.raw.endcall_and_nosignal, 0));
            commonSound.setOnLoadCompleteListener(
                    new CallRingLoadListener(
                            CallActivity.this,
                            commonSound
                    )
            );

            // Only the caller hears the setup and ringback tones. A callee gets no private pool,
            // so soundPool, setupSound and callSound stay null.
            if (soundCallLogic.isCaller()) {
                soundPool = AppUtils.createSoundPool(6, 0);

                try {
                    setupSound = new Sound(soundPool.load(getApplicationContext(), R.raw.setup, 0));
                    callSound  = new Sound(soundPool.load(getApplicationContext(), R.raw.call , 0));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                // If load throws, the exception is only printed, which can leave one or both Sound
                // objects null. The play paths check for null.
                if (null != soundPool) {
                    soundPool.setOnLoadCompleteListener(
                            new CallOutgoingLoadListener(
                                    CallActivity.this
                            )
                    );
                }
            }
        }

        // Registering before building the views lets state callbacks reach this screen. onDestroy
        // clears the registration again.
        CallManager.getInstance().setViewCallbacks(this);

        final CallLogic newCallLogic = CallManager.getInstance().getCallLogic();
        if (null != newCallLogic) {
            final int[] attrs = new int[] {
                R.attr.colorPrimary,
                R.attr.tabIndicatorColor
            };

            // The result array follows the order of attrs: index 0 is colorPrimary and index 1 is
            // tabIndicatorColor.
            final int[] themeColors = AppUtils.resolveThemeColors(getTheme(), attrs);
            themeColor  = themeColors[0];
            accentColor = themeColors[1];

            findViewById(R.id.bottom_bg).setBackgroundColor(themeColor);

            final long opponentId = newCallLogic.opponentId;

            final ImageView icon = (ImageView) findViewById(R.id.icon);
            iconBitmap = CommonVariable.getInstance().loadUtilBitmap(opponentId);
            peerName = SqliteWrapper.getInstance().getFriendName(getApplicationContext(), opponentId, true);
            // If there is no stored picture for the opponent, a colored icon is made from the id
            // and the friend name.
            if (null == iconBitmap) {
                iconBitmap = CommonVariable.getInstance().createColorIcon(opponentId, peerName);
            }
            icon.setImageBitmap(iconBitmap);

            final TextView name = (TextView) findViewById(R.id.name);
            name.setText(peerName);

            timeText = (TextView) findViewById(R.id.time);

            dotsView = (CallingDots) findViewById(R.id.dots);
            dotsView.setColor(themeColor);

            slider = (CallSlider) findViewById(R.id.slider);
            slider.setListener(this);
            slider.setColor(accentColor);
            // The slider, the buttons and the status texts are all set to match the state the call
            // already has when the screen opens.
            slider.setCallState(newCallLogic.callState);

            micButton = (ImageButton) findViewById(R.id.mic_button);
            micText = (TextView) findViewById(R.id.mic_text);
            micButton.setOnClickListener(new CallMuteClickListener(this));
            updateMuteButton();

            speakerButton = (ImageButton) findViewById(R.id.speaker_button);
            speakerText = (TextView) findViewById(R.id.speaker_text);
            speakerButton.setOnClickListener(new CallSpeakerClickListener(this));
            updateSpeakerButton2();

            descriptionText = (TextView) findViewById(R.id.description_text);
            descriptionText.setText(R.string.call_slide_to_select);

            updateStatusText();

            updateCallViews();
        }

        //AudioManagerを取得する

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The remaining setup needs the audio service. Without it, recording, the wake lock,
        // window flags and receivers are never set up.
        if (null == audioManager) {
            return;
        }
        audioManager.setSpeakerphoneOn(false);

        // Capture is pointed at this call's room before recording may resume. onResume repeats
        // this assignment.
        CameraAudioCapture.INSTANCE.logic = callLogic.roomLogic;
        // Without microphone permission, a confirm dialog is shown once, unless one is already up
        // or the activity is finishing. Recording resumes later in onRequestPermissionsResult.
        if (!PermissionManager.hasPermission((Context) this, PermissionManager.PERMISSION.MICROPHONE)) {
            PermissionManager.PERMISSION permission = PermissionManager.PERMISSION.MICROPHONE;
            boolean isShowing = (permissionDialog != null) && permissionDialog.isShowing();
            if (!isShowing && !isFinishing()) {
                permissionDialog = CommonVariable.getInstance().showConfirmDialog(
                        CallActivity.this,
                        R.string.request_permission_title,
                        R.string.request_permission_microphone,
                        new PermissionRequestClickListener(
                                this,
                                permission
                        )
                );
                permissionDialog.show();
            }
        } else {
            // The permission is already held, so recording resumes immediately.
            CameraAudioCapture.INSTANCE.resumeRecording();
        }

        Window window = getWindow();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (null == pm) {
            return;
        }
        // This combines the proximity screen-off lock with waking the device. It is only created
        // here; onResume and onPause acquire and release it.
        wakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "welvorix:disableLock");

        // These flags let the call screen appear over the lock screen and turn the display on for
        // an incoming call.
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
        flags = flags | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        window.addFlags(flags);

        // This registration is undone in onDestroy, where a failure is caught.
        ImageLoaderHolder.loader.register(this);

        //コネクティビティ機能を設定する
        setConnectivityReceiver();
    }

    /**
     * The call service is stopped and the callbacks are cleared before the call is finished with
     * UI_DESTROY, so CallLogic no longer points at this dying screen.
     */
    @Override
    public void onDestroy() {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onDestroy");
        }

        // Stopping the foreground service removes the call notification that updateCallTimer keeps
        // refreshing.
        final Intent callServiceIntent = new Intent(getApplicationContext(), CallService.class);
        stopService(callServiceIntent);

        if (Log.isEnabled()) {
            Log.warn("CallActivity", "stopService: CallService");
        }

        // Clearing the callbacks first keeps CallLogic from calling back into this activity while
        // it is torn down.
        CallManager.getInstance().setViewCallbacks(null);

        //親クラスのロジックを実行する
        super.onDestroy();

        // The call is ended whatever the reason the activity is going away. Then the call logic is
        // dropped from the singleton, so later getCallLogic calls return null.
        CallLogic callLogic = CallManager.getInstance().getCallLogic();
        if (null != callLogic) {
            callLogic.finishCall(CallLogic.FINISH_CALL_REASON.UI_DESTROY);
            callLogic.callWindow = null;
        }
        // With the call logic cleared, a new CallActivity would close itself at once in onCreate
        // until a new call is set.
        CallManager.getInstance().setCallLogic(null);

        // Any exception from unregistering is printed so the remaining cleanup still runs.
        try {
            ImageLoaderHolder.loader.unregister(this);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // Capture resources are released after the call has been finished above.
        CameraAudioCapture.INSTANCE.releaseResources();

        audioManager = null;
        if (null != wakeLock) {
            wakeLock = null;
        }

        // Tones are stopped before their pool is released. stopSounds returns early when streamId
        // is zero, so it is harmless if nothing is playing.
        stopSounds();
        if (null != soundPool) {
            soundPool.release();
            soundPool = null;
        }

        setupSound = null;
        callSound = null;
        endSound = null;

        //コネクティビティ機能を解除する
        releaseConnectivityReceiver();
    }

    /**
     * The proximity lock is released whenever the screen leaves the foreground and is taken again
     * in onResume.
     */
    @Override
    public void onPause() {
        if (Log.isEnabled()) {
            Log.log("CallActivity", "onPause");
        }

        //親クラスのロジックを実行する
        super.onPause();

        if (null != wakeLock) {
            wakeLock.release();
        }
    }

    /**
     * Runs its work on the first focus gain only, when the layout is ready to move the slider
     * thumb.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // For the caller, the thumb starts on the right, because the call is already being placed.
        if (hasFocus && !focusHandled) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CallLogic callLogic = CallManager.getInstance().getCallLogic();
                    if (null == callLogic) {
                        return;
                    }
                    if (callLogic.isCaller()) {
                        slider.setThumbPosition(CallSlider.THUMB_POSITION.RIGHT);
                    }
                }
            });
            focusHandled = true;
        }
    }

    /**
     * Back does not leave the screen directly. It asks for confirmation, and confirming ends the
     * call with UI_OPERATION.
     */
    @Override
    public void onBackPressed() {
        backPressDialog = CommonVariable.getInstance().showTwoButtonDialog(
                this, 0, R.string.call_hung_up_message,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backPressDialog = null;
                        finishCall(CallLogic.FINISH_CALL_REASON.UI_OPERATION);
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        backPressDialog = null;
                    }
                }
        );

        backPressDialog.show();
    }

    /**
     * Takes the proximity lock again and resumes the room. The room is only touched when a call is
     * still held.
     */
    @Override
    public void onResume() {
        if (Log.isEnabled()) {
            Log.log("CallActivity", "onResume");
        }

        super.onResume();

        // This pairs with the release in onPause.
        if (null != wakeLock) {
            wakeLock.acquire();
        }

        final CallLogic callLogic = CallManager.getInstance().getCallLogic();
        if (callLogic == null) {
            return;
        }
        // callLogic.roomLogic is dereferenced without a null check. onCreate only lets the screen
        // open when it was non-null.
        callLogic.roomLogic.resume();

        CameraAudioCapture.INSTANCE.logic = callLogic.roomLogic;
    }

    /**
     * When the screen returns from the stopped state, the slider thumb is reset without animation:
     * to the center for call state ordinal 1, and to the right for every other state.
     */
    @Override
    public void onRestart() {
        if (Log.isEnabled()) {
            Log.log("CallActivity", "onRestart");
        }

        super.onRestart();

        final CallLogic callLogic = CallManager.getInstance().getCallLogic();
        if (null == callLogic) {
            return;
        }

        // The switch is on the ordinal, so reordering CALL_STATE would change which state gets the
        // centered thumb.
        switch (callLogic.callState.ordinal()) {
            case 1:
                slider.animateThumb(CallSlider.THUMB_POSITION.CENTER, false);
                break;
            default:
                slider.animateThumb(CallSlider.THUMB_POSITION.RIGHT, false);
                break;
        }
    }

    /**
     * Request code 5 resumes recording whatever the grant results say. Any other code goes to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onRequestPermissionsResult");
        }

        switch (requestCode) {
            case 5:
                CameraAudioCapture.INSTANCE.resumeRecording();
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Receives call notices and applies them on the UI thread to the current call, chosen by the
     * ordinal of notifyType. Other ordinals are ignored.
     */
    @Subscribe
    public void onGCMReceived(final CallNotice callNotice) {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onGCMReceived: " + callNotice.notifyType);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CallLogic callLogic = CallManager.getInstance().getCallLogic();
                if (callLogic == null) {
                    return;
                }

                // Ordinal 1 is an accept notice that only matters while dialing. Ordinal 2
                // connects using the notice's message. Ordinal 3 rejects and ordinal 4 finishes
                // the call, each with its RECEIVE reason.
                switch (callNotice.notifyType.ordinal()) {
                    case 1:
                        boolean checkOpponentId = false;

                        final String message = callNotice.message;
                        // The message is expected to hold an underscore-separated id whose second
                        // part is the accepting user's id. For example, "x_42" matches only when
                        // opponentId is 42.
                        if (callLogic.callState == CallLogic.CALL_STATE.OUTGOING) {
                            try {
                                // A message without an underscore, or a non-numeric second part,
                                // throws here. The exception is caught, checkOpponentId stays
                                // false, and the notice is ignored.
                                final String[] callIdArray = message.split("_");

                                // Only the second field is compared. Any further fields are
                                // ignored.
                                final long callAcceptUserId = Long.parseLong(callIdArray[1]);
                                checkOpponentId = (callLogic.opponentId == callAcceptUserId);
                            }
                            catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            if (checkOpponentId) {
                                // The notice's message becomes the call id when none is set yet,
                                // or when isCallIdOlder(message) is false. Otherwise the call
                                // connects with the id it already holds.
                                if ((callLogic.callId == null) || (!callLogic.isCallIdOlder(message))) {
                                    //自ユーザーが発信したCallIdを更新
                                    callLogic.callId = message;
                                    callLogic.initiatorId = callLogic.opponentId;
                                    callLogic.connectCall(message);
                                }
                                else {
                                    callLogic.connectCall(callLogic.callId);
                                }
                            }
                        }
                        break;
                    // The message is passed straight to connectCall, with no state or opponent
                    // check.
                    case 2:
                        callLogic.connectCall(callNotice.message);
                        break;
                    // The reject path ends in CallLogic, which then calls back into this screen.
                    case 3:
                        callLogic.onCallRejected(callNotice.message, CallLogic.FINISH_CALL_REASON.RECEIVE_REJECT);
                        break;
                    // The timestamp travels with the message so that CallLogic can judge the
                    // finish notice.
                    case 4:
                        callLogic.onOpponentFinish(callNotice.timestamp, callNotice.message, CallLogic.FINISH_CALL_REASON.RECEIVE_FINISH);
                        break;
                }
            }
        });
    }

    /**
     * Switches the caller from the setup tone to the ringback tone. It only does so while dialing,
     * while the setup tone is marked playing and once the ringback sample is loaded.
     */
    @Override
    public void showConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CallLogic callLogic = CallManager.getInstance().getCallLogic();
                if (callLogic == null) {
                    return;
                }

                // Any other state, or a tone that is not ready, leaves playback as it is.
                if (callLogic.callState == CallLogic.CALL_STATE.OUTGOING) {
                    if (setupSound != null && setupSound.playing) {
                        if (callSound != null && callSound.loaded) {
                            stopSounds();
                            streamId = AppUtils.startSound(soundPool, callSound.soundId);
                            callSound.playing = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * This callback's body is identical to showConnecting, so whichever of the two arrives first
     * makes the switch. The second one then finds the setup tone no longer marked playing.
     */
    @Override
    public void showRingingState() {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onPeerAdded");
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CallLogic callLogic = CallManager.getInstance().getCallLogic();
                if (callLogic == null) {
                    return;
                }

                if (callLogic.callState == CallLogic.CALL_STATE.OUTGOING) {
                    if (setupSound != null && setupSound.playing) {
                        if (callSound != null && callSound.loaded) {
                            stopSounds();
                            streamId = AppUtils.startSound(soundPool, callSound.soundId);
                            callSound.playing = true;
                        }
                    }
                }
            }
        });
    }

    /**
     * Shows a dialog with a seek bar for the voice-call stream. The bar runs 100 units per volume
     * step, so that dragging is smooth and the bar snaps to whole steps on release.
     */
    @Override
    public void showVolumeControl() {
        // Any previous dialog is dismissed so only one volume dialog exists at a time.
        if (null != volumeDialog) {
            volumeDialog.dismiss();
        }
        volumeDialog = null;

        // A dialog must not be shown for a finishing activity, so the method returns before
        // building one.
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The layout is inflated without a parent because the dialog builder attaches it.
                View seekBarView = getLayoutInflater().inflate(R.layout.volume_control, null);

                final ImageButton icon = seekBarView.findViewById(R.id.icon);
                final SeekBar seekBar = seekBarView.findViewById(R.id.seekBar);

                // 1024: volume flag used while a wired headset is plugged in
                final int flags = (audioManager.isWiredHeadsetOn() ? 1024 : 0);

                // Scaled by 100: a maximum of 7 steps gives a bar maximum of 700, and a current
                // volume of 3 gives progress 300.
                seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * 100);
                seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 100);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                        if (progress != audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) * 100) {
                            // Progress rounds to the nearest step. For example, 349 gives 3.49 +
                            // 0.5 = 3.99, which becomes 3, while 350 gives exactly 4. The result
                            // is then capped at the stream maximum.
                            int volume = (int) (((float) progress) * 0.01f + 0.5f);
                            if (volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                            }
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, flags);
                        }

                        // The icon shows speaker off only when the bar is at 0.
                        Drawable drawable = getDrawable((progress > 0 ? R.drawable.room_speaker_on : R.drawable.room_speaker_off));
                        icon.setImageDrawable(drawable);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // On release, a bar left between steps is set to the rounded volume and eased
                    // onto that step over 100 ms.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        final int progress = seekBar.getProgress();
                        // A bar already on a multiple of 100 is aligned with its step, so nothing
                        // is done.
                        if (progress % 100 != 0) {
                            int volume = (int) (((float) progress) * 0.01f + 0.5f);
                            if (volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                                volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                            }
                            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, flags);

                            // For example, a release at 349 sets volume 3 and animates the bar
                            // from 349 down to 300. Each animated value passes through
                            // onProgressChanged, which only changes the volume when the value is
                            // off the stream's current step.
                            ValueAnimator animator = ValueAnimator.ofInt(progress, volume * 100);
                            animator.setDuration(100);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    final int value = (int) animation.getAnimatedValue();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            seekBar.setProgress(value);
                                        }
                                    });
                                }
                            });
                            animator.start();
                        }
                    }
                });
                // The icon toggles the bar to 1 when the stream is at zero, and to 0 otherwise.
                // The change listener then decides the stream volume and the icon.
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                        final boolean mute = (volume <= 0);
                        seekBar.setProgress(mute ? 1 : 0);
                    }
                });

                // The variable is true when the stream volume is above zero, which selects the
                // speaker-on icon.
                final boolean mute = (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) > 0);
                icon.setImageDrawable(getDrawable(mute ? R.drawable.room_speaker_on : R.drawable.room_speaker_off));

                // ALertDialogを作成する
                final AlertDialog.Builder builder = new AlertDialog.Builder(CallActivity.this);
                builder.setView(seekBarView);
                // Canceling clears the field as well, so the next showVolumeControl does not
                // dismiss a stale dialog.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (volumeDialog != null) {
                            volumeDialog.dismiss();
                        }
                        volumeDialog = null;
                    }
                });

                volumeDialog = builder.create();
                // While the dialog has focus, volume keys go to it instead of the activity. The
                // key is handled here and the bar is moved to match.
                volumeDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                                // One step per key press, clamped to the range from 0 to the
                                // stream maximum. For example, volume 0 with volume down gives -1,
                                // which becomes 0.
                                int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
                                if (volume < 0) {
                                    volume = 0;
                                }
                                if (volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                                    volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                                }

                                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, flags);

                                seekBar.setProgress(volume * 100);
                                return true;
                            }
                        }
                        return false;
                    }
                });

                volumeDialog.show();
            }
        });
    }

    /**
     * Refreshes the elapsed-time text and the foreground notification built from it. Nothing is
     * done while callStartTime is negative or while the text has not changed.
     */
    @Override
    public void updateCallTimer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final CallLogic callLogic = CallManager.getInstance().getCallLogic();
                    if (callLogic == null) {
                        return;
                    }
                    // A negative start time means the call has not started counting.
                    long callStartTime = callLogic.callStartTime;
                    if (callStartTime < 0) {
                        return;
                    }
                    // For example, 3725 elapsed seconds gives h = 1, m = 125 / 60 = 2 and s = 125
                    // % 60 = 5, shown as "01:02:05".
                    long delta = (System.currentTimeMillis() - callStartTime) / 1000;
                    long h = delta / 3600;
                    long m = (delta % 3600) / 60;
                    long s = (delta % 3600) % 60;

                    String text = String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);

                    // The notification is only rebuilt when the displayed text actually changes.
                    if (text.equals(timeText.getText().toString())) {
                        return;
                    }

                    timeText.setText(text);

                    final String notificationText = getString(R.string.call_in_call) + " " + text;

                    // Calling startForeground again with the same id 2 replaces the existing call
                    // notification rather than adding another one.
                    Service callService = CallService.instance;
                    if (callService != null) {
                        callService.startForeground(2, CallManager.buildCallNotification(
                                CallActivity.this,
                                peerName,
                                notificationText,
                                iconBitmap, false
                        ));
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Ends the call as rejected by the other side. Despite its name, this callback does nothing
     * else.
     */
    @Override
    public void showHoldState() {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onReject");
        }
        finishCall(CallLogic.FINISH_CALL_REASON.RECEIVE_REJECT);
    }

    /**
     * Ends the call because dialing timed out, and does nothing else.
     */
    @Override
    public void showIncomingState() {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onTimeoutOutgoing");
        }
        finishCall(CallLogic.FINISH_CALL_REASON.TIMEOUT_OUTGOING);
    }

    /**
     * Ends the call because an incoming call was not answered in time, and does nothing else.
     */
    @Override
    public void showCallControls() {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onTimeoutIncoming");
        }
        finishCall(CallLogic.FINISH_CALL_REASON.TIMEOUT_INCOMING);
    }

    /**
     * Reacts to a change of call state by refreshing the texts, the view visibility and the
     * slider. Tones are kept only while ringing in or dialing out.
     */
    @Override
    public void showEndButtons() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CallLogic callLogic = CallManager.getInstance().getCallLogic();
                if (callLogic == null) {
                    return;
                }

                if (Log.isEnabled()) {
                    Log.warn("CallActivity", "onCallStateChange: " + callLogic.callState);
                }

                updateStatusText();
                updateCallViews();

                slider.setCallState(callLogic.callState);

                // Tones are stopped in any state other than INCOMING or OUTGOING.
                if (callLogic.callState != CallLogic.CALL_STATE.INCOMING && callLogic.callState != CallLogic.CALL_STATE.OUTGOING) {
                    stopSounds();
                }
            }
        });
    }

    /**
     * A right snap answers or places the call. The notification is removed before startCall.
     */
    @Override
    public void onRightSnapped() {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onSlideRight");
        }

        // stopForeground(true) removes the notification as well as the foreground status.
        Service callService = CallService.instance;
        if (callService != null) {
            callService.stopForeground(true);
        }

        CallLogic callLogic = CallManager.getInstance().getCallLogic();
        if (null != callLogic) {
            callLogic.startCall();
        }
    }

    /**
     * A left snap hangs up or rejects, using the same path as confirming the back dialog.
     */
    @Override
    public void onLeftSnapped() {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onSlideLeft");
        }

        finishCall(CallLogic.FINISH_CALL_REASON.UI_OPERATION);
    }

    /**
     * This callback ends the call with RECEIVE_FINISH.
     */
    @Override
    public void onFinish() {
        if (Log.isEnabled()) {
            Log.warn("CallActivity", "onFinish");
        }
        finishCall(CallLogic.FINISH_CALL_REASON.RECEIVE_FINISH);
    }

    /**
     * Redraws the microphone button and then copies callLogic.initialized into the capture's muted
     * flag, so the button and the capture read the same field.
     */
    @Override
    public void updateMuteButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateMicButton();

                final CallLogic callLogic = CallManager.getInstance().getCallLogic();
                if (callLogic == null) {
                    return;
                }
                // When initialized is true, the capture is marked muted.
                CameraAudioCapture.INSTANCE.muted = callLogic.initialized;
            }
        });
    }

    /**
     * Redraws the speaker button and then sets the speakerphone from callLogic.hasVideo, the same
     * field updateSpeakerButton2 reads.
     */
    @Override
    public void updateSpeakerButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSpeakerButton2();

                final CallLogic callLogic = CallManager.getInstance().getCallLogic();
                if (callLogic == null) {
                    return;
                }
                final boolean hasVideo = callLogic.hasVideo;
                // audioManager is dereferenced here without a null check.
                audioManager.setSpeakerphoneOn(hasVideo);
            }
        });
    }

    /**
     * Marks as updated the chat log rows whose content equals the message, whose post_type is 33
     * and whose as_whom is the current user, by setting updated_at to now. After that, findChatLog
     * no longer matches those rows.
     */
    @Override
    public void showStatusMessage(final String message) {
        final SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();

        SQLiteDatabase writableDatabase = sqliteWrapper.openWritableDatabase(getApplicationContext());
        if (null != writableDatabase) {
            long updatedAt = System.currentTimeMillis();
            // Single quotes are doubled to keep the message inside the SQL literal. A null message
            // becomes the text "null" through String.valueOf.
            final String sql = "UPDATE chat_log_table SET updated_at = " + updatedAt
                    + " WHERE content = '" + String.valueOf(message).replace("'", "''")
                    + "' AND post_type = " + 33
                    + " AND as_whom = " + MainUserData.getInstance().userId + ";";

            sqliteWrapper.execSql(writableDatabase, sql);
        }
    }

    /**
     * Returns the first matching chat log row as ChatLogData. It returns null when the database
     * does not open or when no row matches.
     */
    @Override
    public ChatLogData findChatLog(final String message) {
        long roomId = 0;
        int postId = 0;
        // A postType of -1 marks that no row was read.
        int postType = -1;
        long postBy = -1;
        String postName = "";
        long postAt = 0;
        String content = "";

        SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
        SQLiteDatabase readableDatabase = sqliteWrapper.openReadableDatabase(getApplicationContext());
        if (readableDatabase != null) {
            final StringBuilder sb = new StringBuilder();
            // The content is matched exactly, with single quotes doubled, the same way
            // showStatusMessage matches it.
            sb.append("SELECT room_id, post_id, post_type, post_by, post_name, post_at, content FROM chat_log_table WHERE (content = '").append(String.valueOf(message).replace("'", "''")).append("'");
            sb.append(" AND post_type = ").append(33);
            // created_at = updated_at restricts the search to rows not yet touched by
            // showStatusMessage, which moves updated_at forward.
            sb.append(" AND created_at = updated_at AND as_whom = ").append(MainUserData.getInstance().userId).append(")").append(" LIMIT 1;");

            Cursor cursor = readableDatabase.rawQuery(sb.toString(), null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    roomId = cursor.getLong(0);
                    postId = cursor.getInt(1);
                    postType = cursor.getInt(2);
                    postBy = cursor.getLong(3);
                    postName = cursor.getString(4);
                    postAt = cursor.getLong(5);
                    content = cursor.getString(6);
                }
                cursor.close();
            }

            // The -1 marker from above tells a found row from no row.
            if (postType != -1) {
                return ChatLogData.create(roomId, postId, postType, postBy, postName, postAt, content);
            }
        }
        return null;
    }

    /**
     * Stops whichever of the setup or ringback tone is marked playing. Both use the single
     * streamId, which is then cleared. The end tone is not touched.
     */
    public final void stopSounds() {
        // A streamId of zero means nothing was started, so there is nothing to stop and soundPool
        // is not used.
        if (streamId == 0) {
            return;
        }

        // soundPool is non-null whenever the setup or ringback tone has been started, because
        // those tones are only created together with it.
        if (setupSound != null && setupSound.playing) {
            soundPool.stop(streamId);
            setupSound.playing = false;
        }
        if (callSound != null && callSound.playing) {
            soundPool.stop(streamId);
            callSound.playing = false;
        }
        streamId = 0;
    }

    /**
     * Styles the microphone button from callLogic.initialized. When it is true, the button shows a
     * white mic-off icon on a red fill and outline with the mic-off label; otherwise a
     * theme-colored mic-on icon on white.
     */
    public final void updateMicButton() {
        // This is 2 dp converted to pixels with rounding. For example, a density of 2.75 gives 5.5
        // + 0.5 = 6.0, which is 6 px.
        int dp216 = (int) (2.0f * getResources().getDisplayMetrics().density + 0.5f);

        final CallLogic callLogic = CallManager.getInstance().getCallLogic();
        if (callLogic == null) {
            return;
        }
        // The mic state comes from the same field that updateMuteButton copies into the capture's
        // muted flag.
        boolean enabled = callLogic.initialized;
        Drawable drawable = getDrawable(enabled ? R.drawable.call_mic_off : R.drawable.call_mic_on);
        int white = ContextCompat.getColor(getApplicationContext(), R.color.white);
        int red = ContextCompat.getColor(getApplicationContext(), R.color.red);

        if (drawable != null) {
            drawable.setColorFilter((enabled ? white : themeColor), PorterDuff.Mode.SRC_ATOP);
        }
        micButton.setImageDrawable(drawable);

        // The casts rely on the button background being a layer list with GradientDrawable layers
        // whose ids are inside and outline. Another background would throw here.
        LayerDrawable micBg = (LayerDrawable) micButton.getBackground();
        GradientDrawable insideDrawable = (GradientDrawable) micBg.findDrawableByLayerId(R.id.inside);
        insideDrawable.setColor(enabled ? red : white);

        GradientDrawable outlineDrawable = (GradientDrawable) micBg.findDrawableByLayerId(R.id.outline);
        outlineDrawable.setStroke(dp216, enabled ? red : white);

        micText.setText(enabled ? R.string.call_mic_off : R.string.call_mic_on);
    }

    /**
     * Styles the speaker button from callLogic.hasVideo. When it is true, the button shows a
     * theme-colored speaker-on icon on a white fill; otherwise a white speaker-off icon on a
     * transparent fill.
     */
    public final void updateSpeakerButton2() {
        int dp216 = (int) (2.0f * getResources().getDisplayMetrics().density + 0.5f);

        final CallLogic callLogic = CallManager.getInstance().getCallLogic();
        if (callLogic == null) {
            return;
        }

        // This is the same field updateSpeakerButton uses to switch the speakerphone.
        final boolean enabled = callLogic.hasVideo;
        Drawable drawable = getDrawable((enabled ? R.drawable.room_speaker_on : R.drawable.room_speaker_off));

        int white = ContextCompat.getColor(getApplicationContext(), R.color.white);
        int transparent = ContextCompat.getColor(getApplicationContext(), R.color.transparent);

        if (drawable != null) {
            drawable.setColorFilter((enabled ? themeColor : white), PorterDuff.Mode.SRC_ATOP);
        }
        speakerButton.setImageDrawable(drawable);

        LayerDrawable speakerBg = (LayerDrawable) speakerButton.getBackground();
        GradientDrawable insideDrawable = (GradientDrawable) speakerBg.findDrawableByLayerId(R.id.inside);
        insideDrawable.setColor(enabled ? white : transparent);

        GradientDrawable outlineDrawable = (GradientDrawable) speakerBg.findDrawableByLayerId(R.id.outline);
        // Unlike the mic button, the outline is white in both states.
        outlineDrawable.setStroke(dp216, white);

        speakerText.setText(enabled ? R.string.call_speaker_on : R.string.call_speaker_off);
    }

    /**
     * Sets the status line from the call state ordinal: 1 is incoming, 2 is outgoing, 3 is in-call
     * and 4 is hung up. The action labels switch to answer and reject only for ordinal 1.
     */
    public final void updateStatusText() {
        final CallLogic callLogic = CallManager.getInstance().getCallLogic();
        if (callLogic == null) {
            return;
        }

        int status = -1;
        boolean incoming = false;

        // Any other ordinal leaves status at -1.
        switch (callLogic.callState.ordinal()) {
            case 1:
                status = R.string.call_incoming;
                incoming = true;
                break;
            case 2:
                status = R.string.call_outgoing;
                break;
            case 3:
                status = R.string.call_in_call;
                break;
            case 4:
                status = R.string.call_hung_up;
                break;
        }

        // Resource ids are positive, so -1 leaves the status text as it was.
        if (status > 0) {
            ((TextView) findViewById(R.id.status_text)).setText(status);
        }

        // Only ordinal 1 sets incoming, so every other state shows the call and hang-up labels.
        if (incoming) {
            ((TextView) findViewById(R.id.call_text)).setText(R.string.call_answer);
            ((TextView) findViewById(R.id.hung_up_text)).setText(R.string.call_reject);
        }
        else {
            ((TextView) findViewById(R.id.call_text)).setText(R.string.call_call);
            ((TextView) findViewById(R.id.hung_up_text)).setText(R.string.call_hung_up);
        }
    }

    /**
     * Ordinal 1 shows the dots and the slide hint and hides the mic and speaker controls. Ordinal
     * 2 shows the dots and the controls. Every other state swaps the dots for the timer and keeps
     * the controls.
     */
    public final void updateCallViews() {
        final CallLogic callLogic = CallManager.getInstance().getCallLogic();
        if (callLogic == null) {
            return;
        }

        // INVISIBLE rather than GONE keeps the layout from shifting between states.
        switch (callLogic.callState.ordinal()) {
            case 1:
                dotsView.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.INVISIBLE);

                micButton.setVisibility(View.INVISIBLE);
                micText.setVisibility(View.INVISIBLE);

                speakerButton.setVisibility(View.INVISIBLE);
                speakerText.setVisibility(View.INVISIBLE);

                descriptionText.setVisibility(View.VISIBLE);
                break;
            case 2:
                dotsView.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.INVISIBLE);

                micButton.setVisibility(View.VISIBLE);
                micText.setVisibility(View.VISIBLE);

                speakerButton.setVisibility(View.VISIBLE);
                speakerText.setVisibility(View.VISIBLE);

                descriptionText.setVisibility(View.INVISIBLE);
                break;
            default:
                dotsView.setVisibility(View.INVISIBLE);
                timeText.setVisibility(View.VISIBLE);

                micButton.setVisibility(View.VISIBLE);
                micText.setVisibility(View.VISIBLE);

                speakerButton.setVisibility(View.VISIBLE);
                speakerText.setVisibility(View.VISIBLE);

                descriptionText.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Volume keys on the call screen always step the voice-call stream and open the volume dialog.
     * The key is reported handled even when the volume change fails.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The superclass sees the event first. Its result is overridden only for volume key
        // presses.
        boolean result = super.dispatchKeyEvent(event);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // The press is consumed so the system does not also change its default stream.
                    result = true;

                    try {
                        // One step per press, clamped from 0 to the stream maximum. For example,
                        // the maximum 7 with volume up gives 8, which becomes 7.
                        int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
                        if (volume < 0) {
                            volume = 0;
                        }
                        if (volume > audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)) {
                            volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                        }

                        int flags = (audioManager.isWiredHeadsetOn() ? 1024 : 0);
                        audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, flags);

                        final CallLogic callLogic = CallManager.getInstance().getCallLogic();
                        if (callLogic == null) {
                            return result;
                        }
                        // The dialog is opened through the callbacks held by CallManager, reached
                        // by casting callWindow. This assumes callWindow is a CallManager.
                        if (callLogic.callWindow != null) {
                            final CallViewCallbacks viewCallbacks = ((CallManager) callLogic.callWindow).viewCallbacks;
                            if (viewCallbacks != null) {
                                viewCallbacks.showVolumeControl();
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Plays the end tone if it has loaded, tells the call logic to finish with the given reason,
     * and then closes the screen on a later message.
     */
    public final void finishCall(CallLogic.FINISH_CALL_REASON reason) {

        // The end tone plays in the shared pool, so releasing this activity's private pool in
        // onDestroy does not cut it off.
        if ((null != endSound) && (endSound.loaded)) {
            AppUtils.playSound(
                    CommonVariable.getInstance().soundPool,
                    endSound.soundId
            );
            endSound.playing = true;
        }

        CallLogic callLogic = CallManager.getInstance().getCallLogic();
        if (null != callLogic) {
            callLogic.finishCall(reason);
        }

        // A zero delay still defers closing until after the current message, so the finishCall
        // work above completes first.
        handler.postDelayed(new FinishActivityRunnable(this), 0);
    }
}
