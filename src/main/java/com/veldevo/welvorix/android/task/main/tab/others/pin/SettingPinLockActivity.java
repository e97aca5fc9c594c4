/*
 * Lets the user turn the PIN lock on or off and set a new PIN typed twice, using a LoginLogic
 * passed by id in the launching Intent. onCreate copies the stored lock state and code into
 * pinLockEnabled, password and confirmPassword. It then wires text watchers, digit filters and
 * click listeners, and calls validatePasswords, which enables or disables the save button and
 * shows the error icons. The back key and toolbar home both go through onMarkerEDone, which closes
 * at once when nothing changed and otherwise hands off to PinLockBackCheckRunnable. onMarkerE
 * shows a completion dialog whose button finishes the screen.
 */
package com.veldevo.welvorix.android.task.main.tab.others.pin;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.base.AppBaseActivity;
import com.veldevo.welvorix.android.widget.popup.ErrorPopup;
import app.settings.pin.ConfirmPinCodeTextWatcher;
import app.settings.pin.ConfirmPinDigitInputFilter;
import app.settings.pin.PinCodeTextWatcher;
import app.settings.pin.PinDigitInputFilter;
import app.settings.pin.PinLockBackCheckRunnable;
import app.settings.pin.PinLockSwitchClickListener;
import app.settings.pin.PinSaveClickListener;
import app.ui.common.CodePointLengthFilter;
import app.util.AppUtils;
import app.welvorix.callback.LoginLogicHolder;
import app.welvorix.callback.LogicManager;
import app.callback.MarkerE;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.userdata.UserInfo;

import java.util.regex.Pattern;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

public class SettingPinLockActivity extends AppBaseActivity implements MarkerE {

    // 実際に処理を行うLogicの参照ホルダー
    public final LoginLogicHolder pinValidator = new LoginLogicHolder();

    // ロジックの参照
    public LoginLogic loginLogic = null;

    // PIN ロック状態
    public boolean pinLockEnabled = false;

    /**
     * Non-null only while the completion dialog is up; onMarkerE checks it so a second dialog is
     * never stacked. pinLockEnabled above is the lock state as edited here, compared with the
     * stored one in onMarkerEDone.
     */
    public AlertDialog completeDialog;

    // パスワード
    public String password = "";
    /**
     * Both start as the stored code, so a freshly opened screen counts as matching, and as
     * unchanged as long as the lock state also still matches what is stored.
     */
    public String confirmPassword = "";

    /**
     * Set after the first window-focus change so the button height is copied only once.
     */
    public boolean buttonHeightSet = false;

    /**
     * Most recently opened error popup; its close button dismisses whichever popup this field
     * holds at that moment.
     */
    public ErrorPopup errorPopup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 means no logic was passed. The entry is unregistered right after lookup, so each id
        // serves a single lookup.
        int loginLogicId = intent.getIntExtra( "login_logic", -1 );
        if ( loginLogicId != -1 ) {
            loginLogic = (LoginLogic) LogicManager.instance.getLogic( loginLogicId );
            LogicManager.instance.unregisterLogic( loginLogicId );
        }

        // Without a logic the screen cannot read or save user data, so the app is reset and
        // onCreate returns before any layout is set.
        if ( loginLogic == null ) {
            this.resetApplication();
            return;
        }

        pinValidator.loginLogic = loginLogic;

        // Loads user data only when it is not already present, so getUserInfo below has something
        // to return.
        if(!loginLogic.hasUserInfo()) {
            pinValidator.loginLogic.load();
        }
        UserInfo uInfo = loginLogic.getUserInfo();
        pinLockEnabled = uInfo.isPinLock();
        password = uInfo.getPinLockCode();
        confirmPassword = password;

        pinValidator.setLogicRef(this);

        setContentView(R.layout.activity_setting_pin_lock);

        setupToolbarWithNavigation(getString(R.string.setting_pin_lock_title));

        ImageButton newPasswordErrorButton = (ImageButton) findViewById(R.id.newPasswordErrorButton);
        ImageButton newSecondPasswordErrorButton = (ImageButton) findViewById(R.id.newSecondPasswordErrorButton);
        // Tints both error icons black, with SRC_ATOP drawing the color only over the icon's own
        // pixels.
        final int mainColor = ContextCompat.getColor(getApplicationContext(), R.color.black);
        newPasswordErrorButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);
        newSecondPasswordErrorButton.setColorFilter(mainColor, PorterDuff.Mode.SRC_ATOP);

        EditText newPasswordEdit = (EditText) findViewById(R.id.newPasswordEdit);
        TextView newPasswordCount = (TextView) findViewById(R.id.newPasswordCount);
        // The watcher is attached before setText, so the stored code passes through it as well;
        // the 10 in the length filter is the same maximum that validatePasswords checks.
        newPasswordEdit.addTextChangedListener(new PinCodeTextWatcher(this, newPasswordCount));
        newPasswordEdit.setFilters(new InputFilter[]{new CodePointLengthFilter(10), new PinDigitInputFilter(this)});
        if(!password.isEmpty()) {
            newPasswordEdit.setText(password);
        }
        // The counter is filled directly from the stored code, whether or not the field text was
        // set.
        StringBuilder sb = new StringBuilder();
        AppUtils.showLengthText(password, sb, "/", 10, newPasswordCount);

        EditText newSecondPasswordEdit = (EditText) findViewById(R.id.newSecondPasswordEdit);
        TextView newSecondPasswordCount = (TextView) findViewById(R.id.newSecondPasswordCount);
        newSecondPasswordEdit.addTextChangedListener(new ConfirmPinCodeTextWatcher(this, newSecondPasswordCount));
        newSecondPasswordEdit.setFilters(new InputFilter[]{new CodePointLengthFilter(10), new ConfirmPinDigitInputFilter(this)});
        if(!confirmPassword.isEmpty()) {
            newSecondPasswordEdit.setText(confirmPassword);
        }
        StringBuilder sb2 = new StringBuilder();
        AppUtils.showLengthText(confirmPassword, sb2, "/", 10, newSecondPasswordCount);

        // Runs once now so the button state and error icons match the loaded values before any
        // typing.
        validatePasswords();

        SwitchCompat pinLockCheckBox = (SwitchCompat)findViewById(R.id.pinLockCheckBox);
        pinLockCheckBox.setChecked(pinLockEnabled);
        Button pinLockButton = (Button) findViewById(R.id.pinLockButton);
        // Clicks go to a separate button rather than to the switch itself; the listener gets both
        // this activity and the switch.
        pinLockButton.setOnClickListener(new PinLockSwitchClickListener(this, pinLockCheckBox));

        Button select = (Button) findViewById(R.id.decisionButton);
        select.setOnClickListener(new PinSaveClickListener(this, newPasswordEdit, newSecondPasswordEdit));


    }

    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {
        // Only BACK key-down is handled; returning true consumes it, so the default finish never
        // runs and leaving is decided by onMarkerEDone.
        if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
            switch ( event.getKeyCode() ) {
                case KeyEvent.KEYCODE_BACK:
                    MarkerE callback = pinValidator.logicRef;
                    if ( callback != null ) {
                        callback.onMarkerEDone();
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent( event );
    }

    // ツールバー戻るボタン押下時の処理
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Toolbar home takes the same path as the hardware back key.
        if (id == android.R.id.home) {
            MarkerE callback = pinValidator.logicRef;
            if ( callback != null ) {
                callback.onMarkerEDone();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // 参照解除
        pinValidator.setLogicRef(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // ダイアログが表示されている場合は閉じる
        if ( completeDialog != null ) {
            // Dismissed here so the dialog does not outlive the paused window; clearing the field
            // lets onMarkerE show it again later.
            completeDialog.dismiss();
            completeDialog = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Heights are only reliable after layout, which has happened by the first focus change;
        // for example, a layout 120 px tall gives the button a height of 120 px.
        if(!buttonHeightSet) {
            //レイアウト処理後のタイミングでサイズ取得が正確となる為
            RelativeLayout pinLockLayout = (RelativeLayout) findViewById(R.id.pinLockLayout);
            Button pinLockButton = (Button) findViewById(R.id.pinLockButton);
            int height = pinLockLayout.getHeight();
            pinLockButton.setHeight(height);
            buttonHeightSet = true;
        }
    }

    /**
     * Makes the icon visible and arms it; the popup is only built when the icon is tapped, showing
     * the message captured now. A later call replaces the listener, so the latest message wins.
     */
    public final void showErrorPopup(final ImageButton iconButton, final String message) {
        iconButton.setVisibility(View.VISIBLE);
        iconButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorPopup = new ErrorPopup(SettingPinLockActivity.this);
                View contentView = getLayoutInflater().inflate(R.layout.popup_input_error, null);
                errorPopup.show(v, contentView);

                ImageButton close = (ImageButton) contentView.findViewById(R.id.close_button);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        errorPopup.dismiss();
                    }
                });

                TextView errorMessage = (TextView) contentView.findViewById(R.id.error_message);
                errorMessage.setText(message);
            }
        });
    }

    public final void validatePasswords() {
        // With the lock off no checks run: the save button is enabled and every error marker is
        // hidden, but setInputsEnabled still disables and grays the fields because it reads
        // pinLockEnabled.
        if(!pinLockEnabled) {
                setInputsEnabled(true);
                findViewById(R.id.newPasswordErrorButton).setVisibility(View.GONE);
                findViewById(R.id.newSecondPasswordErrorButton).setVisibility(View.GONE);
                findViewById(R.id.newSecondPasswordError).setVisibility(View.GONE);
            } else {
                String oldPasswordToCheck = password;
                String confirmPasswordToCheck = confirmPassword;
            // [0]:全体 [1]:PIN文字数 [2]:確認用PIN文字数 [3]:PIN一致
            boolean[] validationResult = {true, true, true, true};
            // An empty PIN clears only the overall flag, so the save button is disabled with no
            // error icon. The anchored digit pattern passes with find() only for an all-digit
            // string.
            if (oldPasswordToCheck.isEmpty()) {
                validationResult[0] = false;
            } else if (!Pattern.compile("^[0-9]*$").matcher(oldPasswordToCheck).find()
                    || oldPasswordToCheck.length() < 4 || oldPasswordToCheck.length() > 10) {
                validationResult[0] = false;
                validationResult[1] = false;
            }
            // The confirmation gets the same format check, and the match test runs only once its
            // format is valid; e.g. "1234" and "1235" leave [1] and [2] true but clear [0] and
            // [3].
            if (confirmPasswordToCheck.isEmpty()) {
                validationResult[0] = false;
            } else if (Pattern.compile("^[0-9]*$").matcher(confirmPasswordToCheck).find()
                    && confirmPasswordToCheck.length() >= 4 && confirmPasswordToCheck.length() <= 10) {
                if (!oldPasswordToCheck.equals(confirmPasswordToCheck)) {
                    validationResult[0] = false;
                    validationResult[3] = false;
                }
            } else {
                validationResult[0] = false;
                validationResult[2] = false;
            }

            //ボタン使用可否チェック
                final boolean combinedFlag = validationResult[0];
            // Only the overall flag reaches setInputsEnabled, where it controls the save button
            // alone.
            setInputsEnabled(combinedFlag);

            //PIN 4~10文字チェック
            ImageButton newPasswordErrorButton = (ImageButton) findViewById(R.id.newPasswordErrorButton);
            // Example: PIN "123" is shorter than 4, so [1] is false and the too-short icon is
            // armed.
            if(newPasswordErrorButton != null){
                if(validationResult[1]) {
                    newPasswordErrorButton.setVisibility(View.GONE);
                } else {
                    showErrorPopup(newPasswordErrorButton, getString(R.string.setting_pin_lock_error_too_short));
                    }
                }

            //確認用PIN 4~10文字チェック & 確認用PIN一致チェック
            ImageButton newSecondPasswordErrorButton = (ImageButton) findViewById(R.id.newSecondPasswordErrorButton);
            TextView newSecondPasswordError = (TextView) findViewById(R.id.newSecondPasswordError);
            if(newSecondPasswordErrorButton != null) {
                // Format errors come before a mismatch: a confirmation of "12" shows the too-short
                // message with the inline text hidden, while a valid but different one shows the
                // mismatch message and makes the inline text visible.
                if(validationResult[2] && validationResult[3]) {
                    newSecondPasswordErrorButton.setVisibility(View.GONE);
                    newSecondPasswordError.setVisibility(View.INVISIBLE);
                } else if(!validationResult[2]) {
                        showErrorPopup(newSecondPasswordErrorButton, getString(R.string.setting_pin_lock_error_too_short));
                    newSecondPasswordError.setVisibility(View.INVISIBLE);
                } else {
                        showErrorPopup(newSecondPasswordErrorButton, getString(R.string.setting_pin_lock_error_message));
                    newSecondPasswordError.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public final void setInputsEnabled(final boolean enabled) {

        // Field state follows the lock setting, not the argument; enabled drives only the save
        // button.
        final boolean editEnabled = pinLockEnabled;

        Button button = (Button) findViewById(R.id.decisionButton);

        // If the button is not found, every view update below is skipped.
        if(button == null) {
            return;
        }

        button.setEnabled(enabled);

        TextView newPasswordText = (TextView) findViewById(R.id.newPassword);
        TextView newSecondPasswordText = (TextView) findViewById(R.id.newSecondPassword);
        EditText newPasswordEdit = (EditText) findViewById(R.id.newPasswordEdit);
        TextView newPasswordCount = (TextView) findViewById(R.id.newPasswordCount);
        EditText newSecondPasswordEdit = (EditText) findViewById(R.id.newSecondPasswordEdit);
        TextView newSecondPasswordCount = (TextView) findViewById(R.id.newSecondPasswordCount);

        final int color = editEnabled ? R.color.text_black : R.color.text_grayout;
        final int mainColor = ContextCompat.getColor(getApplicationContext().getApplicationContext(), color);
        newPasswordText.setTextColor(mainColor);
        newSecondPasswordText.setTextColor(mainColor);
        newPasswordEdit.setEnabled(editEnabled);
        newPasswordEdit.setTextColor(mainColor);
        newPasswordCount.setTextColor(mainColor);
        newSecondPasswordEdit.setEnabled(editEnabled);
        newSecondPasswordEdit.setTextColor(mainColor);
        newSecondPasswordCount.setTextColor(mainColor);
    }

    @Override
    public void onMarkerE() {

        // Posted to the UI thread so it can be called from another thread; the two checks keep it
        // to one dialog and avoid showing it on a closing activity.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {

                if ( completeDialog != null ) {
                    // 既にダイアログが表示されている場合は何もしない
                    return;
                }

                if ( isFinishing() ) {
                    // Activityが終了処理中の場合は何もしない
                    return;
                }

                completeDialog = CommonVariable.getInstance().showConfirmDialog(
                        SettingPinLockActivity.this,
                        R.string.setting_pin_lock_complete_update_password_title,
                        R.string.setting_pin_lock_complete_update_password_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cleared before finish so that onPause does not dismiss a dialog
                                // that is already closing.
                                completeDialog = null;
                                finish();
                            }
                        } );
                completeDialog.show();
            }
        });
    }

    @Override
    public void onMarkerEDone() {

        // Matching codes count as a change when the stored lock state differs or the stored code
        // differs from the current password; in every other matching case the screen closes
        // without asking.
        if (password.equals(confirmPassword)) {
            UserInfo userInfo = pinValidator.loginLogic.getUserInfo();
            if (userInfo == null) {
                throw new RuntimeException("userInfo is null");
            }
            // Example: the stored lock is on with "1234" and the user switches it off, keeping
            // "1234"; false ^ true is true, so the runnable runs instead of closing.
            boolean passwordChanged = (pinLockEnabled ^ userInfo.isPinLock())
                    || !userInfo.getPinLockCode().equals(password);

            if(!passwordChanged) {
                this.finish();
                return;
            }
        }

        // Reached when the two codes differ or when something changed; the runnable gets this
        // activity to decide what happens next.
        runOnUiThread(new PinLockBackCheckRunnable(this));

    }
}
