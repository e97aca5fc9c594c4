/*
 * Hosts the password-setting flow and acts as the SettingPasswordListener that
 * SettingPasswordLogic calls back into. onCreate takes a LoginLogic handed over through
 * LogicManager by index, links it to the logic, registers itself as listener and posts the first
 * screen. The activity keeps the three typed passwords. Watchers and filters created by
 * ScreenUpdater read these strings, and updateDecisionButton checks them to enable the submit
 * button and show per-field error icons. Logic callbacks are moved onto the UI thread, and a
 * single dialog field makes sure at most one confirm dialog is open at a time. A request-code-1
 * activity result builds a random ten-digit password and posts it to the update endpoint.
 */
package com.veldevo.welvorix.android.task.main.tab.others.account.password;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.auth.phone.BackCheckDialogTask;
import app.auth.phone.PasswordCallbackImpl;
import app.util.AppUtils;

import crypto.text.TextUtils2;

import com.firebase.ui.auth.IdpResponse;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.widget.popup.ErrorPopup;
import com.veldevo.welvorix.core.MainUserData;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.LoginPasswordCallback;
import app.storage.Log;
import app.callback.SettingPasswordListener;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.SettingPasswordLogic;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import com.veldevo.welvorix.core.userdata.LoginInfo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

/**
 * 認証パスワード設定画面.
 */
public class SettingPasswordActivity extends AllBaseActivity implements SettingPasswordListener {

    /**
     * Owned by this activity; onCreate links it to the login logic, and back, home and dialog
     * actions end the flow through logic.release().
     */
    public final SettingPasswordLogic logic = new SettingPasswordLogic();
    /**
     * Stays null unless onCreate finds it in LogicManager under the index passed in the intent.
     */
    public LoginLogic loginLogic = null;
    /**
     * Rewritten by ScreenUpdater on every switch, so it always names the last screen that was
     * built.
     */
    public SettingPasswordLogic.SCREEN screen = SettingPasswordLogic.SCREEN.UPDATE_PASS;
    /**
     * The three password strings start empty rather than null; updateDecisionButton,
     * onPasswordBack and ScreenUpdater call isEmpty() and length() on them without null checks.
     */
    public String currentPassword = "";
    public String newPassword = "";
    public String confirmPassword = "";

    /**
     * Holds the one confirm dialog that is open. The reset, cancel, close and permission paths all
     * refuse to open another while it is set, and each dialog's button clears it.
     */
    public AlertDialog dialog = null;
    /**
     * Set when a permission dialog is shown and cleared only by its button, so onResume shows it
     * again after the activity returns.
     */
    public PermissionManager.PERMISSION pendingPermission = null;
    /**
     * Replaced each time an error icon is tapped, so a popup's close button dismisses whichever
     * popup was created last.
     */
    public ErrorPopup popup;

    /**
     * Both static helpers forward to the same instance hideKeyboard().
     */
    public static void hideKeyboard(SettingPasswordActivity activity) {
        activity.hideKeyboard();
    }

    public static void closeKeyboard(SettingPasswordActivity activity) {
        activity.hideKeyboard();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The intent carries an index into LogicManager, and -1 means none was given. The entry is
        // removed right after it is read, so the handoff happens only once.
        final int loginLogicIndex = intent.getIntExtra("login_logic", -1);
        if (-1 != loginLogicIndex) {
            loginLogic = (LoginLogic) LogicManager.instance.getLogic(loginLogicIndex);
            LogicManager.instance.unregisterLogic(loginLogicIndex);
        }
        // With no LoginLogic the screen cannot work, so the app is reset and the rest of setup is
        // skipped.
        if (null == loginLogic) {
            resetApplication();
            return;
        }
        logic.loginLogic = loginLogic;
        // Login info is loaded only when it is missing, so info already held by the handed-over
        // logic is kept.
        if (!loginLogic.hasLoginInfo()) {
            logic.loginLogic.load();
        }

        // The listener is registered before the first screen is posted, so logic callbacks that
        // follow can reach this activity.
        logic.setScreenListener(this);
        runOnUiThread(new ScreenUpdater(this, SettingPasswordLogic.SCREEN.UPDATE_PASS));
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Back is consumed on key-down and passed to logic.release() instead of the default back
        // handling. Key-up and other keys go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            logic.release();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow takes the same path as the hardware back key.
        if (item.getItemId() == android.R.id.home) {
            logic.release();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The listener is cleared before destruction, so later logic callbacks do not call into a
        // destroyed activity.
        logic.setScreenListener(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog and any confirm dialog are dismissed on pause. Setting dialog to
        // null lets the reset, cancel, close and permission guards show a new one later.
        CommonVariable.getInstance().dismissProgressDialog(this);
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        // Results for request code 9 are dropped here and never reach the superclass.
        if (9 == requestCode) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Shows again a permission prompt that was shown but never answered, for example after the
        // app went to the background.
        if (null != pendingPermission) {
            showPermissionDialog(pendingPermission);
        }
    }

    @Override
    public void onPasswordBack() {
        // On the first screen (ordinal 0), back asks for confirmation if any of the three fields
        // holds text and finishes at once if all are empty. On any other screen it returns to
        // UPDATE_PASS through the logic.
        switch (screen.ordinal()) {
            case 0:
                if (!currentPassword.isEmpty() || !newPassword.isEmpty() || !confirmPassword.isEmpty()) {
                    runOnUiThread(new BackCheckDialogTask(this));
                } else {
                    finish();
                }
                break;
            default:
                logic.showScreen(SettingPasswordLogic.SCREEN.UPDATE_PASS);
                break;
        }
    }

    @Override
    public void onPasswordDone() {
        // Shows the shared progress dialog; it is posted because the logic may call this from
        // another thread.
        final Runnable showProgressDialogRunnable = new Runnable() {
            @Override
            public void run() {
                CommonVariable.getInstance().showProgressDialog(SettingPasswordActivity.this);
            }
        };
        runOnUiThread(showProgressDialogRunnable);
    }

    @Override
    public void onPasswordError() {
        // Dismisses the shared progress dialog; the reset, cancel and close paths call it before
        // opening their own dialogs.
        final Runnable showProgressDialogRunnable = new Runnable() {
            @Override
            public void run() {
                CommonVariable.getInstance().dismissProgressDialog(SettingPasswordActivity.this);
            }
        };
        runOnUiThread(showProgressDialogRunnable);
    }

    @Override
    public void onPasswordReset() {
        final Runnable resetRunnable = new Runnable() {
            @Override
            public void run() {
                // Both guards return early: when a dialog is already open, or when the activity is
                // finishing and a new dialog must not be attached to it.
                if (null != dialog) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                // Already running on the UI thread here, so the progress dialog is dismissed
                // before the confirm dialog appears.
                onPasswordError();
                dialog = CommonVariable.getInstance().showConfirmDialog(SettingPasswordActivity.this,
                        R.string.setting_password_invalid_password_title,
                        R.string.setting_password_invalid_password_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                                // Clears both the stored current password and the visible field,
                                // which makes the user enter it again.
                                currentPassword = "";
                                ((EditText) findViewById(R.id.nowPasswordEdit)).setText(currentPassword);
                            }
                        });
                dialog.show();
            }
        };
        runOnUiThread(resetRunnable);
    }

    @Override
    public void onPasswordCancel() {
        final Runnable cancelRunnable = new Runnable() {
            @Override
            public void run() {
                if (null != dialog) {
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                onPasswordError();
                dialog = CommonVariable.getInstance().showConfirmDialog(SettingPasswordActivity.this,
                        R.string.setting_password_complete_update_password_title,
                        R.string.setting_password_complete_update_password_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                                // After the completion dialog is confirmed, the activity finishes.
                                finish();
                            }
                        });
                dialog.show();
            }
        };
        runOnUiThread(cancelRunnable);
    }

    @Override
    public void onPasswordClose() {
        final Runnable closeRunnable = new Runnable() {
            @Override
            public void run() {
                // Same guards as the other dialogs, checked in the opposite order; either one
                // skips the dialog.
                if (isFinishing()) {
                    return;
                }
                if (null != dialog) {
                    return;
                }
                onPasswordError();
                dialog = CommonVariable.getInstance().showConfirmDialog(SettingPasswordActivity.this,
                        R.string.connection_error_dialog_title,
                        R.string.connection_error_dialog_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                                // On a connection error the OK button hands control back to
                                // logic.release().
                                logic.release();
                            }
                        });
                dialog.show();
            }
        };
        runOnUiThread(closeRunnable);
    }

    @Override
    public void showPasswordScreen(final SettingPasswordLogic.SCREEN screen) {
        // Switching screens goes through the same ScreenUpdater that onCreate uses, posted to the
        // UI thread.
        final Runnable showProgressDialogRunnable = new ScreenUpdater(this, screen);
        runOnUiThread(showProgressDialogRunnable);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Log.isEnabled()) {
            Log.warn("SettingPasswordActivity",
                    "onActivityResult requestCode:" + requestCode
                            + " resultCode:" + resultCode
                            + " data:" + (null != data ? data.toString() : "null"));
        }
        // Only request code 1 with RESULT_OK is handled. A null IdpResponse ends the method
        // without calling any listener.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    final IdpResponse loginResult = IdpResponse.fromResultIntent(data);
                    if (null == loginResult) {
                        return;
                    }
                    String phone = null;
                    // The phone number from the result and the uid of the FirebaseAuth current
                    // user are both optional. Each stays null when its source is absent.
                    if (null != loginResult.getUser()) {
                        phone = loginResult.getUser().getPhoneNumber();

                    }
                    String digitsId = null;
                    final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (null != user) {
                        digitsId = user.getUid();
                    }
                    final PasswordCallbackImpl callback = new PasswordCallbackImpl(this);
                    final LoginInfo info = logic.loginLogic.getLoginInfo();
                    // Continues when login info exists and the numbers do not conflict: no phone
                    // came back, the stored number is empty, or the two are equal. For example, a
                    // stored "+100" with a returned "+200" falls to the else branch.
                    if (null != info && (null == phone || info.getPhoneNumber().isEmpty()
                            || phone.equals(info.getPhoneNumber()))) {
                        // 10桁の数字で新しいパスワードを生成する.
                        Random random = new SecureRandom();
                        StringBuffer buffer = new StringBuffer();
                        for (int i = 0; i < 10; i++) {
                            buffer.append("0123456789".charAt(random.nextInt(10)));
                        }
                        String tempPassword = buffer.toString();
                        PostRequest request = RequestFactory.createPostRequest(
                                new LoginPasswordCallback(logic, info, tempPassword, callback));
                        JSONObject params = new JSONObject();
                        try {
                            // digits_id is added only when a Firebase user was found; the other
                            // fields are always set, with encrypt_type fixed at 1.
                            if (null != digitsId) {
                                params.put("digits_id", digitsId);
                            }
                            params.put("phone_number", AppUtils.welvorixNative.getHashedTextEncrypter(info.getPhoneNumber()));
                            params.put("new_password", SettingPasswordLogic.hashPassword(tempPassword));
                            params.put("user_id", MainUserData.getInstance().userId);
                            params.put("encrypt_type", 1);
                            VersionCheckListenerManager.addCommonParams(params);
                        } catch (JSONException e) {
                            // A JSONException is rethrown unchecked, which stops this method
                            // before any request is sent.
                            throw new RuntimeException(e);
                        }
                        String body = TextUtils2.decodeText(params.toString());
                        // When TextUtils2.decodeText returns null, nothing is posted. The progress
                        // dialog is dismissed through the listener and the callback's onCancel
                        // runs instead.
                        if (null == body) {
                            SettingPasswordListener listener = logic.screenListener;
                            if (null != listener) {
                                listener.onPasswordError();
                            }
                            callback.onCancel();
                        } else {
                            ((AsyncPostRequest) request).execute(ApiEndpoints.UPDATE_PASSWORD, body);
                        }
                    } else {
                        // On a phone mismatch or missing login info, the progress dialog is
                        // dismissed and callback.onSuccess() is called without any request.
                        SettingPasswordListener listener = logic.screenListener;
                        if (null != listener) {
                            listener.onPasswordError();
                        }
                        callback.onSuccess();
                    }
                }
                break;
        }
    }

    /**
     * Makes the error icon visible and arms it. The popup is built only on tap, using the message
     * captured here, and the icon's click listener is replaced on each call.
     */
    public final void showErrorPopup(ImageButton button, final String message){
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup = new ErrorPopup(SettingPasswordActivity.this);
                // The popup view is inflated with no parent, and its close button dismisses the
                // popup stored in the popup field.
                View popupView = getLayoutInflater().inflate(R.layout.popup_input_error, null);
                popup.show(v, popupView);
                ImageButton close = popupView.findViewById(R.id.close_button);
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
                TextView errorMessage = popupView.findViewById(R.id.error_message);
                errorMessage.setText(message);
            }
        });
    }

    public final void updateDecisionButton(){
        Button decisionButton = (Button)findViewById(R.id.decisionButton);
        // The method does nothing on the second screen, where decisionButton is absent.
        if(null != decisionButton) {
            // [0]:全体 [1]:現在のパスワード [2]:新しいパスワード [3]:確認用パスワード [4]:新旧一致
            final boolean[] result = {true, true, true, true, true};
            // An empty field only disables the button; the rule is all digits and 8 to 20
            // characters. For example, "1234" fails the length check, so result[0] and result[1]
            // are both false.
            if (currentPassword.isEmpty()) {
                result[0] = false;
            } else if (!SettingPasswordLogic.isNumeric(currentPassword)
                    || currentPassword.length() < 8 || currentPassword.length() > 20) {
                result[0] = false;
                result[1] = false;
            }
            if (newPassword.isEmpty()) {
                result[0] = false;
            } else if (!SettingPasswordLogic.isNumeric(newPassword)
                    || newPassword.length() < 8 || newPassword.length() > 20) {
                result[0] = false;
                result[2] = false;
            }
            // The confirmation is compared with newPassword only when it is valid by itself. A
            // valid "12345679" against "12345678" clears result[4], while an invalid value clears
            // result[3] instead.
            if (confirmPassword.isEmpty()) {
                result[0] = false;
            } else if (SettingPasswordLogic.isNumeric(confirmPassword)
                    && confirmPassword.length() >= 8 && confirmPassword.length() <= 20) {
                if (!newPassword.equals(confirmPassword)) {
                    result[0] = false;
                    result[4] = false;
                }
            } else {
                result[0] = false;
                result[3] = false;
            }
            // The button is enabled only when every entered field is non-empty and valid and the
            // confirmation matches.
            decisionButton.setEnabled(result[0]);
            ImageButton id1 = findViewById(R.id.nowPasswordErrorButton);
            if(null != id1) {
                if (result[1]) {
                    id1.setVisibility(View.GONE);
                } else {
                    String fail_message = getString(R.string.login_auth_failure_abstract);
                    showErrorPopup(id1,fail_message);
                }
            }
            ImageButton id2 = findViewById(R.id.newPasswordErrorButton);
            if(null != id2) {
                if (result[2]) {
                    id2.setVisibility(View.GONE);
                } else {
                    String fail_message = getString(R.string.login_auth_failure_abstract);
                    showErrorPopup(id2,fail_message);
                }
            }
            ImageButton id3 = findViewById(R.id.newSecondPasswordErrorButton);
            TextView textId1 = findViewById(R.id.newSecondPasswordError);
            if(null != id3) {
                // The confirmation icon has three states: hidden when valid and matching, the
                // generic failure message when invalid, and the not-equal message plus the visible
                // text when valid but different.
                if (result[3] && result[4]) {
                    id3.setVisibility(View.GONE);
                    textId1.setVisibility(View.INVISIBLE);
                } else if(!result[3]) {
                    String fail_message = getString(R.string.login_auth_failure_abstract);
                    showErrorPopup(id3,fail_message);
                    textId1.setVisibility(View.INVISIBLE);
                } else {
                    String fail_message = getString(R.string.login_password_not_equal);
                    showErrorPopup(id3,fail_message);
                    textId1.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * パーミッション不足通知
     */
    public final boolean showPermissionDialog(final PermissionManager.PERMISSION permission) {
        // Returns false without changing pendingPermission when a dialog is already showing or the
        // activity is finishing, so the request is not recorded.
        if (null != dialog && dialog.isShowing()) {
            return false;
        }
        if (isFinishing()) {
            return false;
        }
        // Recorded before the switch, so even ordinals with no dialog stay pending and are offered
        // again by onResume.
        pendingPermission = permission;
        switch (permission.ordinal()) {
            // Only ordinal 8 has a dialog. Its button clears both fields before requesting the
            // permission, so the prompt will not be shown again.
            case 8:
                dialog = CommonVariable.getInstance().showConfirmDialog(this,
                        R.string.request_permission_title,
                        R.string.request_permission_phone,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                                pendingPermission = null;
                                PermissionManager.requestPermission(SettingPasswordActivity.this, permission);
                            }
                        });
                dialog.show();
                return true;
            default:
                break;
        }
        return false;
    }

}
