/*
 * Acts as a PIN gate before the main tab screen, or on its own when started with "from_back".
 * onCreate reads the launch extras and loads login state through LoginLogic. If PIN lock is off it
 * goes straight to onPinUnlocked. Otherwise it builds a keypad backed by LoginRefHolder, which
 * calls back into this activity through PinInputView: onInputChanged echoes the typed text,
 * onPinUnlocked continues, and onInputCancelled sends the app to the background. The back key
 * deletes the last character or cancels. On unlock the activity either just finishes or starts
 * MainTabActivity with the original extras.
 */
package com.veldevo.welvorix.android.task.pin;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.TextView;

import app.base.AppBaseActivity;
import app.callback.PinInputView;
import app.welvorix.callback.LoginRefHolder;
import app.pin.keypad.PinKey;
import app.pin.keypad.PinKeypadAdapter;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.core.logic.LoginLogic;

import java.util.ArrayList;
import androidx.appcompat.app.AlertDialog;

public class PinLockActivity extends AppBaseActivity implements PinInputView {

    /**
     * Holds the typed characters in name and the listener in ref. The keypad adapter and
     * dispatchKeyEvent both change it.
     */
    public final LoginRefHolder inputLogic = new LoginRefHolder();
    public final LoginLogic loginLogic;
    public AlertDialog dialog;
    public PinKeypadAdapter numpadAdapter = null;
    /**
     * When true, the other extras are not read, and unlocking only finishes this activity.
     */
    public boolean fromBack = false;
    public long roomId = -1L;
    public boolean fromGcm = false;
    public boolean fromShare = false;

    /**
     * The -1 defaults are passed on to MainTabActivity unchanged when the extras are absent.
     */
    public int loginLogicType = -1;
    public int startCheckLogic = -1;

    public PinLockActivity() {
        super();
        // LoginLogic is created in the constructor so the field can be final. The placeholder and
        // listener are passed to its constructor.
        loginLogic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        fromBack = intent.getBooleanExtra("from_back", false);
        // Launch extras are read only for a normal start. With from_back they would be unused
        // anyway, because onPinUnlocked finishes early.
        if (!fromBack) {
            loginLogicType = intent.getIntExtra("login_logic", -1);
            startCheckLogic = intent.getIntExtra("start_check_logic", -1);
            fromGcm = intent.getBooleanExtra("from_gcm", false);
            fromShare = intent.getBooleanExtra("from_share", false);
            roomId = intent.getLongExtra("room_id", -1L);
        }

        loginLogic.load();
        inputLogic.loginLogic = loginLogic;

        // The load is repeated when the first one did not yield user info.
        if (!inputLogic.loginLogic.hasUserInfo()) {
            inputLogic.loginLogic.load();
        }

        //PINロックが設定されていなければそのまま次へ進む
        if (!loginLogic.getUserInfo().isPinLock()) {
            onPinUnlocked();
            return;
        }

        // The ref is registered before the keypad exists, so every key press can reach this
        // activity.
        inputLogic.setRef(this);

        setContentView(R.layout.activity_pin_lock);

        final TextView inputPin = (TextView) findViewById(R.id.pinLockInput);
        inputPin.setText("");

        // Twelve keys in grid order: digits 1 to 9, then a key built with no value, then 0, then a
        // key with value 10.
        ArrayList<PinKey> input = new ArrayList<>();
        for (int i = 1; i <= 9; i++) {
            input.add(new PinKey(i));
        }
        input.add(new PinKey());
        input.add(new PinKey(0));
        input.add(new PinKey(10));

        final GridView gridView = (GridView) findViewById(R.id.inputGridView);
        numpadAdapter = new PinKeypadAdapter(getApplicationContext(), 0, input, inputLogic);
        gridView.setAdapter(numpadAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Any open dialog is dismissed when the activity pauses. The field is then cleared so
        // later checks see that no dialog is open.
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onInputCancelled() {
        //バックキーでの動き
        //バックグラウンドに追いやる
        moveTaskToBack(true);
    }

    @Override
    public void onPinUnlocked() {
        // In the from_back case, finishing is enough to show the screen beneath.
        if (fromBack) {
            finish();
            return;
        }

        // The launch extras are forwarded so MainTabActivity starts with the same context, and
        // finish removes the lock screen from the back stack.
        Intent intent = new Intent(getApplicationContext(), MainTabActivity.class);
        intent.putExtra("login_logic", loginLogicType);
        intent.putExtra("start_check_logic", startCheckLogic);
        intent.putExtra("room_id", roomId);
        intent.putExtra("from_gcm", fromGcm);
        intent.putExtra("from_share", fromShare);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the key-down of back is consumed here; every other event goes to the default
            // handling.
            if ((event.getKeyCode()) == KeyEvent.KEYCODE_BACK) {
                if (inputLogic.name.isEmpty()) {
                    final PinInputView listener = inputLogic.ref;
                    if (listener != null) {
                        listener.onInputCancelled();
                    }
                } else {
                    final String target = inputLogic.name;
                    // Drops the last character, e.g. "1234" becomes "123", and passes the result
                    // to the listener.
                    inputLogic.name = target.substring(0, target.length() - 1);
                    final PinInputView listener = inputLogic.ref;
                    if (listener != null) {
                        listener.onInputChanged(inputLogic.name);
                    }
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onInputChanged(final String text) {
        // Posting to the UI thread lets this callback be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final TextView textView = (TextView) findViewById(R.id.pinLockInput);
                textView.setText(text);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Clears the ref so the holder no longer points at the destroyed activity.
        inputLogic.setRef(null);

        super.onDestroy();
    }
}
