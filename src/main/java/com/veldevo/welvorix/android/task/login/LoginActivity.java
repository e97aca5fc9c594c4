/*
 * Drives the sign-up, sign-in, password reissue and account moving screens. onCreate takes a
 * LoginLogic handed over through a LogicManager key and installs this activity as its
 * screenListener; showScreen, the screen callback, swaps the layout for each SCREEN ordinal and
 * wires that layout's listeners. What the user types is kept in public fields such as
 * registLoginId, registPassword, userName and phoneNumber, so a rebuilt layout refills itself and
 * the static request helpers build their JSON bodies from them. Server results come back through
 * overridden callbacks such as onRegistSuccess or onLoginIdAuthThrowable, which either request
 * another screen or raise a dialog that errorDialog or networkErrorDialog guards. On the last step
 * the same LoginLogic is registered again and passed on to MainTabActivity.
 */
package com.veldevo.welvorix.android.task.login;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.analytics.EventLogger;
import app.callback.ScreenListener;
import app.db.SqliteWrapper;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.LoginResponseCallback;
import app.welvorix.callback.RegistNameCallback;
import app.welvorix.callback.LoginResponseHandler;
import app.login.listener.AgreementCheckListener;
import app.login.listener.AlphanumericCodeFilter;
import app.login.listener.AlphanumericFilter;
import app.login.listener.BackClickListener;
import app.login.listener.CheckToggleClickListener;
import app.login.listener.ConfirmClickListener;
import app.login.listener.ConfirmCounterWatcher;
import app.login.listener.DismissClickListener;
import app.login.listener.FaqSelectListener;
import app.login.listener.IdCharacterFilter;
import app.login.listener.LoginFlowCallback;
import app.login.listener.LoginIdCounterWatcher;
import app.login.listener.LoginSubmitClickListener;
import app.login.listener.MovingIdLoginClickListener;
import app.login.listener.NameCounterWatcher;
import app.login.listener.PasswordConfirmClickListener;
import app.login.listener.PasswordCounterWatcher;
import app.login.listener.PasswordLengthWatcher;
import app.login.listener.PermissionRequestClickListener;
import app.login.listener.PhoneErrorCallback;
import app.login.listener.PhoneVerifyClickListener;
import app.login.listener.RegisterClickListener;
import app.login.listener.RegistModeClickListener;
import app.login.listener.RequestIdClickListener;
import app.login.listener.ResendCodeClickListener;
import app.login.listener.ScreenActionClickListener;
import app.login.listener.SignInCompleteListener;
import app.login.listener.SmsCallClickListener;
import app.login.listener.SmsLoginClickListener;
import app.login.listener.StoredLoginClickListener;
import app.login.listener.TermsClickListener;
import app.login.listener.TermsResultListener;
import app.login.listener.VerifyCodeClickListener;
import app.login.listener.WelcomeResultListener;
import app.model.ConnectionListener;
import app.model.EventListener;
import app.model.GameEventListener;
import app.model.VersionCheckListenerManager;
import app.model.TickListener;
import app.model.ViewListener;
import app.net.ApiEndpoints;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;
import app.ui.common.ClickableLinkSpan;
import app.ui.common.CodePointLengthFilter;
import app.ui.common.LinkTouchMethod;
import app.ui.common.SpanClickListener;
import app.ui.country.CountryAdapter;
import app.util.AppUtils;
import crypto.text.TextUtils2;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.tab.others.help.FAQActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.MovingLogic;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AllBaseActivity implements ScreenListener, ConnectionListener, ViewListener, EventListener {
    /** 画面遷移 */
    public LoginLogic.SCREEN screen = LoginLogic.SCREEN.WELCOME;

    /**
     * Read by showScreen when it builds the terms layout (ordinal 1), to restore the checkbox and
     * enable the phone-auth button to match, so a rebuilt layout keeps the earlier choice.
     */
    public boolean termsAccepted = false;
    /** ログインID */
    public String loginId = "";
    /**
     * Set together with loginId by the onFailure callback in setupLoginHereLink. The layouts for
     * ordinals 7, 10 and 11 show it or use it to prefill their fields.
     */
    public String newPassword = "";
    /** 新規登録 ログインID */
    public String registLoginId = "";
    /** 新規登録 名前 */
    public String userName = "";
    /** 新規登録　パスワード */
    public String registPassword = "";
    /** 電話番号 */
    public String phoneNumber = "";
    /** パスワード確認用 */
    public String registSecondPassword = "";
    /**
     * Milliseconds from System.currentTimeMillis, stamped by showScreen when it builds the SMS
     * code layout. startResendCountdown counts 15 seconds from this value. With the starting -1
     * the elapsed time would be huge, so the countdown would end at once.
     */
    public long lastSmsSentTime = -1;
    /**
     * The login ID prefix last sent to the server's check (LoginIdCounterWatcher), so the same
     * prefix is not asked again. Not read by any code in this class.
     */
    public String inputText = "";
    /** アクティビティインスタンス */
    public Activity activityContext = this;
    /** ネットワークエラーダイアログ */
    public AlertDialog networkErrorDialog = null;
    /** エラーダイアログ */
    public AlertDialog errorDialog = null;
    /** ログイン処理インスタンス */
    public LoginLogic loginLogic3 = null;
    /** 移行処理インスタンス */
    public final MovingLogic movingLogic = new MovingLogic();
    public PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneVerificationCallbacks = null;

    /**
     * Hides the soft keyboard. Every refreshLoginScreen* helper in this class does exactly this
     * and nothing more.
     */
    public static void refreshLoginScreen(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    /**
     * Stores the number, then asks loginLogic3 to authenticate it and sends the result to
     * LoginFlowCallback. The token is the Firebase user id only when isLoginId is true and a
     * Firebase user is signed in; in every other case it is null.
     */
    public static void requestPhoneAuth(final LoginActivity loginActivity, String phoneNumber, boolean isLoginId) {
        loginActivity.phoneNumber = phoneNumber;

        String token = null;
        if (isLoginId) {
            final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                token = firebaseUser.getUid();
            }
        }

        loginActivity.loginLogic3.authPhoneNumber(token, loginActivity.phoneNumber, new LoginFlowCallback(loginActivity));
    }

    /**
     * Sends the same request as requestPhoneAuth, built the same way, but its result goes to
     * PhoneErrorCallback instead of LoginFlowCallback.
     */
    public static void requestPhoneVerification(final LoginActivity loginActivity, String phoneNumber, boolean isLoginId) {
        loginActivity.phoneNumber = phoneNumber;

        String token = null;
        if (isLoginId) {
            final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                token = firebaseUser.getUid();
            }
        }

        loginActivity.loginLogic3.authPhoneNumber(token, loginActivity.phoneNumber, new PhoneErrorCallback(loginActivity));
    }

    public static void refreshLoginScreenAfterAuth(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    /**
     * Sends the chosen user name for the login ID held in loginLogic3.loginInfo, and
     * RegistNameCallback receives the response. If the body cannot be turned into its sent form,
     * onRegistThrowable offers a retry. That retry calls this method again, which reads userName
     * and the FCM token as they are at that moment.
     */
    public static void requestRegistration(final LoginActivity loginActivity) {
        final LoginLogic logic = loginActivity.loginLogic3;
        final String token = CommonVariable.getFcmToken(loginActivity.getApplicationContext());
        final String name = loginActivity.userName;

        final PostRequest request = RequestFactory.createPostRequest(new RegistNameCallback(logic, loginActivity));
        final JSONObject object = new JSONObject();
        try {
            object.put("login_id", logic.loginInfo.getLoginId());
            // reg_id is left out of the body when no FCM token is stored, rather than sent as an
            // empty value.
            if (token != null && !token.isEmpty()) {
                object.put("reg_id", token);
            }
            object.put("name", name);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            // A JSONException from any put is rethrown as an unchecked RuntimeException, so a
            // half-built body is never sent.
            throw new RuntimeException(e);
        }
        if (Log.isEnabled()) {
            Log.log("LoginLogic", object.toString());
        }

        // The JSON text goes through TextUtils2.decodeText before sending. A null result counts as
        // a request failure: nothing is sent and the retry dialog appears.
        final String encrypted = TextUtils2.decodeText(object.toString());
        if (encrypted == null) {
            loginActivity.onRegistThrowable();
        } else {
            request.execute(ApiEndpoints.REGIST_NAME, encrypted);
        }
    }

    /**
     * Sends the login ID, password and phone number chosen during sign-up. Nothing is sent unless
     * registLoginId is non-empty and passes LoginLogic.isValidLoginId. In any other case
     * onLoginIdAuthFailure runs, and it only logs, so the user sees no change.
     */
    public static void requestLoginIdAuth(final LoginActivity loginActivity) {
        final LoginLogic logic = loginActivity.loginLogic3;
        final String registLoginId = loginActivity.registLoginId;
        final String phoneNumber = loginActivity.phoneNumber;
        final String password = loginActivity.registPassword;
        final int versionCode = BaseApplication.getVersionCode(loginActivity.getApplicationContext());
        final String token = CommonVariable.getFcmToken(loginActivity.getApplicationContext());

        if (registLoginId != null && !registLoginId.isEmpty() && LoginLogic.isValidLoginId(registLoginId)) {
            final PostRequest request = RequestFactory.createPostRequest(
                    new LoginResponseCallback(logic, registLoginId, phoneNumber, password, loginActivity));
            final JSONObject object = new JSONObject();
            try {
                object.put("login_id", registLoginId);
                // The password is sent as TextUtils2.md5 of the typed value. The phone number is
                // sent after it has passed through welvorixNative.getHashedTextEncrypter.
                object.put("password", TextUtils2.md5(password));
                object.put("os", ApplicationBuildManager.buildOs.getIndex());
                object.put("phone_number", AppUtils.welvorixNative.getHashedTextEncrypter(phoneNumber));
                object.put("uuid", logic.loginInfo.getUuid());
                object.put("version_code", versionCode);
                // The locale comes from MainUserData. onResume refreshes it from the device
                // default each time the activity resumes, so a language change made while the app
                // was away is sent here.
                object.put("locale", MainUserData.getInstance().locale.toString());
                if (token != null && !token.isEmpty()) {
                    object.put("reg_id", token);
                }
                object.put("encrypt_type", 1);
                object.put("res_code", 1);
                object.put("welvorix_session_key_type", 2);
                VersionCheckListenerManager.addCommonParams(object);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            // A null transform goes to onLoginIdAuthThrowable. Its retry button calls this method
            // again, which re-reads registLoginId, registPassword and phoneNumber at that point.
            final String encrypted = TextUtils2.decodeText(object.toString());
            if (encrypted == null) {
                loginActivity.onLoginIdAuthThrowable();
            } else {
                request.execute(ApiEndpoints.LOGIN_ID_AUTH, encrypted);
            }
        } else {
            loginActivity.onLoginIdAuthFailure();
        }
    }

    public static void refreshLoginScreenOnRegist(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    public static void refreshLoginScreenOnRetry(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    public static void refreshLoginScreenOnError(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    public static void refreshLoginScreenOnCancel(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    public static void refreshLoginScreenOnResult(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    public static void refreshLoginScreenOnTimeout(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    public static void refreshLoginScreenOnSuccess(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    public static void refreshLoginScreenOnFailure(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    public static void refreshLoginScreenOnNext(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    public static void refreshLoginScreenOnBack(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    /**
     * Shows the SMS code error only when no errorDialog is held. The new dialog is stored in
     * errorDialog, so other error dialogs stay blocked until something clears that field, for
     * example onPause.
     */
    public static void showSmsCodeErrorDialog(final LoginActivity loginActivity) {
        if (loginActivity.errorDialog == null) {
            loginActivity.errorDialog = CommonVariable.getInstance().showConfirmDialog(loginActivity,
                    R.string.login_sms_code_error_title,
                    R.string.login_sms_code_error_message,
                    new DismissClickListener(loginActivity));
            loginActivity.errorDialog.show();
        }
    }

    public static void refreshLoginScreenOnPermission(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }


    /**
     * Static wrapper around saveMainUserData for code that holds only the activity reference.
     */
    public static void persistMainUserData(final LoginActivity loginActivity) {
        loginActivity.saveMainUserData();
    }


    /**
     * Called when the terms or privacy text arrives empty; see setTitleText and setSubText. It
     * does nothing while such a dialog is already showing or while the activity is finishing, so
     * no dialog is attached to a window that is going away.
     */
    public static void showNetworkErrorDialog(final LoginActivity loginActivity) {
        if (loginActivity.networkErrorDialog != null && loginActivity.networkErrorDialog.isShowing()) {
            return;
        }

        if (loginActivity.isFinishing()) {
            return;
        }

        loginActivity.networkErrorDialog = CommonVariable.getInstance().buildNormalDialog(loginActivity,
                R.string.connection_error_dialog_title,
                R.string.login_get_legal_documents_error,
                R.string.decision_retry,
                new ScreenActionClickListener(loginActivity),
                R.string.decision_cancel,
                new BackClickListener(loginActivity),
                null);
        loginActivity.networkErrorDialog.show();
    }

    public static void refreshLoginScreenOnAuth(final LoginActivity loginActivity) {
        loginActivity.hideKeyboard();
    }

    /**
     * Signs in to Firebase with the phone credential. The addOnCompleteListener overload that
     * takes an Activity removes SignInCompleteListener when the activity stops.
     */
    public static void signInWithPhoneCredential(final LoginActivity loginActivity, PhoneAuthCredential phoneAuthCredential) {
        final FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signInWithCredential(phoneAuthCredential)
                .addOnCompleteListener(loginActivity, new SignInCompleteListener(loginActivity));
    }

    /**
     * Offers a retry after the name registration could not be sent. The dialog work is posted with
     * runOnUiThread, so this method may be called from any thread. No dialog appears while the
     * activity is finishing or another errorDialog is held; that check is the single-dialog lock
     * that the other error handlers also use.
     */
    @Override
    public void onRegistThrowable() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onRegistThrowable");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (errorDialog != null) {
                    return;
                }
                errorDialog = CommonVariable.getInstance().buildNormalDialog(LoginActivity.this,
                        R.string.connection_error_dialog_title,
                        R.string.network_error,
                        R.string.decision_retry,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Cleared before the retry, so if the retried request fails again
                                // it can raise a new dialog instead of being blocked by this one.
                                errorDialog = null;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestRegistration(LoginActivity.this);
                                    }
                                });
                            }
                        },
                        R.string.decision_cancel,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog = null;
                            }
                        },
                        null);
                errorDialog.show();
            }
        });
    }

    /**
     * Shows the phone-number error with a single button that clears errorDialog. It uses the same
     * finishing and single-dialog guards as the other error handlers.
     */
    @Override
    public void onLoginIdPhoneNumberError() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onLoginIdPhoneNumberError");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (errorDialog != null) {
                    return;
                }
                errorDialog = CommonVariable.getInstance().showConfirmDialog(activityContext,
                        R.string.login_regist_phone_number_error_title,
                        R.string.login_regist_phone_number_error_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog = null;
                            }
                        });
                errorDialog.show();
            }
        });
    }

    /**
     * Retry dialog for requestLoginIdAuth, built like the one in onRegistThrowable. The retry
     * button clears errorDialog first and then sends the request again on the UI thread.
     */
    @Override
    public void onLoginIdAuthThrowable() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onLoginIdAuthThrowable");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (errorDialog != null) {
                    return;
                }
                errorDialog = CommonVariable.getInstance().buildNormalDialog(LoginActivity.this,
                        R.string.connection_error_dialog_title,
                        R.string.network_error,
                        R.string.decision_retry,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog = null;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        requestLoginIdAuth(LoginActivity.this);
                                    }
                                });
                            }
                        },
                        R.string.decision_cancel,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog = null;
                            }
                        },
                        null);
                errorDialog.show();
            }
        });
    }

    /**
     * Login ID already taken. It shows the same title and message as onRegistOverlapError, behind
     * the same guards.
     */
    @Override
    public void onLoginIdOverlapError() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onLoginIdOverlapError");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (errorDialog != null) {
                    return;
                }
                errorDialog = CommonVariable.getInstance().showConfirmDialog(activityContext,
                        R.string.login_regist_login_id_error_title,
                        R.string.login_regist_login_id_error_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog = null;
                            }
                        });
                errorDialog.show();
            }
        });
    }

    /**
     * Logging only. requestLoginIdAuth calls this when the stored login ID is empty or invalid, so
     * the current screen stays as it is and no message is shown.
     */
    @Override
    public void onLoginIdAuthFailure() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onLoginIdAuthFailure");
        }
    }

    @Override
    public void onRegistOverlapError() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onRegistOverlapError");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (errorDialog != null) {
                    return;
                }
                errorDialog = CommonVariable.getInstance().showConfirmDialog(activityContext,
                        R.string.login_regist_login_id_error_title,
                        R.string.login_regist_login_id_error_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog = null;
                            }
                        });
                errorDialog.show();
            }
        });
    }

    /**
     * Shows the same phone-number dialog as onLoginIdPhoneNumberError.
     */
    @Override
    public void onRegistPhoneNumberError() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onRegistPhoneNumberError");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                if (errorDialog != null) {
                    return;
                }
                errorDialog = CommonVariable.getInstance().showConfirmDialog(activityContext,
                        R.string.login_regist_phone_number_error_title,
                        R.string.login_regist_phone_number_error_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog = null;
                            }
                        });
                errorDialog.show();
            }
        });
    }

    /**
     * After the name is registered, the flow goes to the invite screen when
     * loginLogic3.inviteEnabled is set and to registration complete otherwise. The user row is
     * saved after the screen change has been requested.
     */
    @Override
    public void onRegistSuccess() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onRegistSuccess");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // 招待経由の場合は招待画面へ
                if (loginLogic3.inviteEnabled) {
                    loginLogic3.notifyScreen(LoginLogic.SCREEN.INVITE);
                } else {
                    loginLogic3.notifyScreen(LoginLogic.SCREEN.REGIST_COMPLETE);
                }
                saveMainUserData();
            }
        });
    }

    /**
     * After the login ID is accepted, the user row is saved first and the name-input screen is
     * requested afterwards.
     */
    @Override
    public void onLoginIdRegistSuccess() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onRegistSuccess");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginActivity.persistMainUserData(LoginActivity.this);

                loginLogic3.notifyScreen(LoginLogic.SCREEN.REGIST_USER_NAME);
            }
        });
    }

    /**
     * Both force-update callbacks pass the server text to the inherited showForceUpdateDialog and
     * do nothing else.
     */
    @Override
    public void onLoginIdForceVersionUp(String text) {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onLoginIdForceVersionUp");
        }

        showForceUpdateDialog(text);
    }

    /**
     * The cases are SCREEN ordinals and use the same numbering as showScreen. Ordinal 0 (welcome)
     * leaves through the default back handling. Ordinal 2 (terms and privacy text) returns to
     * TERMS_OF_USE_AGREEMENT, 5 (name input) to REGIST_USER_INFO and 9 (login failure) to
     * LOGIN_INPUT_USER_INFO. Ordinal 6 (registration complete) ignores back. Every other ordinal
     * goes to WELCOME, so reordering the enum changes where back leads.
     */
    @Override
    public void onBackPressed() {
        switch (screen.ordinal()) {
            case 0:
                super.onBackPressed();
                break;

            case 2:
                loginLogic3.notifyScreen(LoginLogic.SCREEN.TERMS_OF_USE_AGREEMENT);
                break;

            case 5:
                loginLogic3.notifyScreen(LoginLogic.SCREEN.REGIST_USER_INFO);
                break;

            case 6:
                // 登録完了画面からは戻らない
                break;

            case 9:
                loginLogic3.notifyScreen(LoginLogic.SCREEN.LOGIN_INPUT_USER_INFO);
                break;

            default:
                loginLogic3.notifyScreen(LoginLogic.SCREEN.WELCOME);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. The LoginLogic must be fetched and made the screenListener before
     * notifyScreen draws the first screen. Without a logic the activity resets the application and
     * returns before any layout is set, so the other methods assume loginLogic3 is non-null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onCreate");
        }
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        // The extra is a LogicManager key, and -1 means the launcher passed none.
        final int logicKey = intent.getIntExtra("login_logic", -1);
        if (logicKey != -1) {
            loginLogic3 = (LoginLogic) LogicManager.instance.getLogic(logicKey);
            // Once the logic is fetched, its key is dropped from LogicManager, and this activity's
            // loginLogic3 field keeps the reference.
            LogicManager.instance.unregisterLogic(logicKey);
        }
        if (loginLogic3 == null) {
            resetApplication();
            return;
        }

        ++loginLogic3.statusFlag;

        loginLogic3.screenListener = this;
        // screen still holds its initial WELCOME value at this point, so a fresh launch starts on
        // the welcome layout.
        loginLogic3.notifyScreen(screen);

        ++movingLogic.stateFlag;

        // A launcher that sets network_error to true gets an extra notice on top of the first
        // screen. The early returns below skip only this notice; the screen has already been
        // drawn.
        if (intent.getBooleanExtra("network_error", false)) {
            if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
                return;
            }
            if (isFinishing()) {
                return;
            }

            networkErrorDialog = CommonVariable.getInstance().showConfirmDialog(this,
                    0,
                    R.string.network_error,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });
            networkErrorDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onDestroy");
        }
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls see the newest launch data. The invite-link checks in
     * showRegistComplete and onRequestPermissionsResult depend on this.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onNewIntent");
        }
        super.onNewIntent(intent);

        setIntent(intent);
    }

    /**
     * The toolbar's up arrow behaves like the back key, and the superclass still supplies the
     * return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both dialogs are dismissed and set to null. This releases the errorDialog lock so errors
     * that arrive after the pause can show again. Any version check running in WelvorixLogic is
     * also cancelled.
     */
    @Override
    public void onPause() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onPause");
        }

        super.onPause();

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }

        if (networkErrorDialog != null) {
            networkErrorDialog.dismiss();
            networkErrorDialog = null;
        }

        WelvorixLogic.getInstance().cancelVersionCheck();
    }

    /**
     * Code 9 tries to fill the phone field, and fillPhoneNumberFromSim checks the permission again
     * itself. Code 3 continues the registration-complete flow. Any other code goes to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 9: {
                fillPhoneNumberFromSim();
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                boolean permit = !((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED));
                // permit is true when the permission was not granted, or when the request was
                // cancelled and the arrays are empty. That value is saved as the phone deny flag.
                loginLogic3.savePhoneDenyFlag(permit);

                final String intentdata = getIntent().getDataString();
                // This is the same invite-link branch as the start button in showRegistComplete. A
                // valid link submits the invite code and moves to MAIN on its tick; anything else
                // moves to MAIN at once.
                final String[] parts = parseInviteParts(intentdata);

                if (parts != null) {

                    loginLogic3.submitInviteCode(parts[0], parts[1], new TickListener() {
                        @Override
                        public void onTick() {
                            loginLogic3.notifyScreen(LoginLogic.SCREEN.MAIN);
                        }
                    });
                } else {
                    if (Log.isEnabled())
                        Log.log(LoginActivity.class.getSimpleName(), "intentdata = " + intentdata);
                    loginLogic3.notifyScreen(LoginLogic.SCREEN.MAIN);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    /**
     * Refreshes MainUserData.locale from the device locale on every resume. requestLoginIdAuth
     * later sends this value.
     */
    @Override
    public void onResume() {
        super.onResume();

        final Locale locale = Locale.getDefault();
        MainUserData.getInstance().locale = MainUserData.Locale.codeOf(locale.toString());
    }

    @Override
    public void onMaintenance() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onMaintenance");
        }

        showMaintenanceDialog();
    }

    /**
     * Saves the user row, registers the device with the stored FCM token, an empty string and
     * false, and then requests the MAIN screen.
     */
    @Override
    public void onAuthSuccess() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onAuthSuccess");
        }

        saveMainUserData();
        LoginLogic.registerDevice(CommonVariable.getFcmToken(getApplicationContext()), "", false);

        loginLogic3.notifyScreen(LoginLogic.SCREEN.MAIN);
    }

    @Override
    public void onRegistFailure() {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onRegistFailure");
        }
    }

    /**
     * Shows a network error with a single button that clears errorDialog. The exception is not
     * shown, and the log holds only the method name.
     */
    @Override
    public void onError(Exception e) {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onError");
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }

                if (errorDialog != null) {
                    return;
                }

                errorDialog = CommonVariable.getInstance().showConfirmDialog(LoginActivity.this,
                        R.string.connection_error_dialog_title,
                        R.string.network_error,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                errorDialog = null;
                            }
                        });
                errorDialog.show();
            }
        });
    }

    /**
     * The received text is not used. Any call moves to LOGIN_FAILURE on the UI thread.
     */
    @Override
    public void onText(final String text) {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onText");
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loginLogic3.notifyScreen(LoginLogic.SCREEN.LOGIN_FAILURE);
            }
        });
    }

    @Override
    public void onForceVersionUp(String msg) {
        if (Log.isEnabled()) {
            Log.log(LoginActivity.class.getSimpleName(), "onForceVersionUp");
        }

        showForceUpdateDialog(msg);
    }

    /**
     * Stores the screen first, so onBackPressed and fillPhoneNumberFromSim see it even for cases
     * that only start another activity. The switch uses the enum's ordinal, so each case number
     * must stay in step with the declaration order of LoginLogic.SCREEN. An ordinal without a case
     * draws nothing but still updates screen.
     */
    @Override
    public void showScreen(final LoginLogic.SCREEN screen) {
        this.screen = screen;

        switch (screen.ordinal()) {
            case 0: {
                setContentView(R.layout.activity_login_welcome);

                // 初めての方はこちら
                final Button btnCreateNew = (Button) findViewById(R.id.login_create_new_button);
                btnCreateNew.setOnClickListener(new TermsClickListener(LoginActivity.this));

                // ログインはこちら
                final Button btnLogin = (Button) findViewById(R.id.login_login_button);
                btnLogin.setOnClickListener(new SmsLoginClickListener(LoginActivity.this));
                break;
            }

            case 1: {
                setContentView(R.layout.activity_login_terms_of_use_agreement);

                setupToolbarWithNavigation(getString(R.string.login_registration));

                // 以下の利用規約に同意しました
                final TextView btnTermsPermit = (TextView) findViewById(R.id.btn_login_terms_of_use_permit);
                {
                    // The SparseArray maps link key 0 to the login_terms_of_use_under text.
                    // createLinkText receives it together with TermsResultListener and the two
                    // theme colours.
                    final SparseArray<String> links = new SparseArray<>();
                    links.append(0, getString(R.string.login_terms_of_use_under));

                    final TermsResultListener listenerForLinkToAppClose = new TermsResultListener(LoginActivity.this);
                    final int[] attrs = AppUtils.resolveThemeColors(getTheme(), new int[]{
                            R.attr.colorPrimary,
                            R.attr.colorAccent
                    });
                    btnTermsPermit.setText(AppUtils.createLinkText(btnTermsPermit.getText().toString(),
                            links,
                            listenerForLinkToAppClose,
                            attrs[1],
                            attrs[0],
                            attrs[0],
                            attrs[1]
                    ));
                    btnTermsPermit.setMovementMethod(new LinkTouchMethod());
                }

                // デバッグ用
                final Button btnStart = (Button) findViewById(R.id.login_start);
                // The start shortcut is wired only in DEBUG builds. Other builds hide it with
                // GONE, so it takes up no space.
                if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
                    btnStart.setOnClickListener(new RequestIdClickListener(LoginActivity.this));
                } else {
                    btnStart.setVisibility(View.GONE);
                }

                // 電話番号認証の開始
                final Button authButton = (Button) findViewById(R.id.auth_button);
                authButton.setOnClickListener(new RegistModeClickListener(LoginActivity.this));

                //　以下の利用規約に同意してますのチェックボックス
                final CheckBox checkBoxPermit = (CheckBox) findViewById(R.id.login_check_box_terms_of_use_permit);
                // The checkbox is restored before its listener is attached, so restoring does not
                // fire AgreementCheckListener. The auth button is then enabled to match the
                // restored state.
                checkBoxPermit.setChecked(termsAccepted);
                checkBoxPermit.setOnCheckedChangeListener(new AgreementCheckListener(LoginActivity.this, authButton));
                authButton.setEnabled(termsAccepted);

                // 以下の利用規約に同意してますのText
                final TextView btnTermsAgreement = (TextView) findViewById(R.id.login_terms_of_use_permit);
                btnTermsAgreement.setOnClickListener(new CheckToggleClickListener(LoginActivity.this, checkBoxPermit));

                break;
            }

            case 2: {
                // This layout holds textViewTermsOfUse and textViewPrivacyPolicy, which
                // setTitleText and setSubText fill after loadScreenTexts has been called.
                setContentView(R.layout.activity_login_terms_of_use_and_privacy_policy);

                setupToolbarWithNavigation(getString(R.string.login_terms_of_use));

                // load template strings
                loginLogic3.loadScreenTexts();
                break;
            }

            case 3: {
                setContentView(R.layout.activity_login_sms_failure);

                setupToolbarWithNavigation(getString(R.string.login_sms_failure));
                break;
            }

            case 4: {
                setContentView(R.layout.activity_login_regist_user_info);

                setupToolbar(getString(R.string.login_input_login_id_and_password), false);

                // ログインIDを入力してください
                final EditText inputLoginId = (EditText) findViewById(R.id.login_regist_login_id);
                final TextView txtLoginId = (TextView) findViewById(R.id.login_regist_login_id_count);
                // The watchers and filters are attached before the saved value is put back, so
                // setText also passes the restored text through them.
                inputLoginId.addTextChangedListener(new LoginIdCounterWatcher(LoginActivity.this, txtLoginId));
                inputLoginId.setFilters(new InputFilter[]{
                        new CodePointLengthFilter(20),
                        new IdCharacterFilter(LoginActivity.this)
                });
                if (!registLoginId.isEmpty()) {
                    inputLoginId.setText(registLoginId);
                }
                // The counter reads the stored field's length over 20. For example, an 8-character
                // registLoginId shows 8/20.
                StringBuilder builder = new StringBuilder();
                builder.append(registLoginId.length());
                builder.append("/");
                builder.append(20);
                txtLoginId.setText(builder.toString());

                // パスワードを入力してください
                final EditText inputPassword = (EditText) findViewById(R.id.login_regist_password);
                final TextView txtPassword = (TextView) findViewById(R.id.login_regist_password_count);
                inputPassword.addTextChangedListener(new PasswordCounterWatcher(LoginActivity.this, txtPassword));
                inputPassword.setFilters(new InputFilter[]{
                        new CodePointLengthFilter(20),
                        new AlphanumericCodeFilter(LoginActivity.this),
                });
                if (!registPassword.isEmpty()) {
                    inputPassword.setText(registPassword);
                }

                builder = new StringBuilder();
                builder.append(registPassword.length());
                builder.append("/");
                builder.append(20);
                txtPassword.setText(builder.toString());


                // パスワードを再度入力してください
                final EditText inputConfirmPassword = (EditText) findViewById(R.id.login_regist_second_password);
                final TextView txtConfirmPassword = (TextView) findViewById(R.id.login_regist_second_password_count);
                inputConfirmPassword.addTextChangedListener(new ConfirmCounterWatcher(LoginActivity.this, txtConfirmPassword));
                inputConfirmPassword.setFilters(new InputFilter[]{
                        new CodePointLengthFilter(20),
                        new AlphanumericFilter(LoginActivity.this),
                });
                if (!registSecondPassword.isEmpty()) {
                    inputConfirmPassword.setText(registSecondPassword);
                }

                builder = new StringBuilder();
                builder.append(registSecondPassword.length());
                builder.append("/");
                builder.append(20);
                txtConfirmPassword.setText(builder.toString());

                // エラーメッセージ
                updateLoginInputState();

                // 決定
                final Button btnComplete = (Button) findViewById(R.id.login_input_complete);
                btnComplete.setOnClickListener(new PasswordConfirmClickListener(LoginActivity.this, inputPassword, inputConfirmPassword));
                break;
            }

            case 5: {
                setContentView(R.layout.activity_login_regist_user_name);

                setupToolbar(getString(R.string.login_input_name), false);

                // 名前を記入してください
                final EditText inputUserName = (EditText) findViewById(R.id.login_regist_name);
                final TextView txtRegistName = (TextView) findViewById(R.id.login_regist_name_count);
                inputUserName.addTextChangedListener(new NameCounterWatcher(LoginActivity.this, txtRegistName));
                // Only the length filter applies to the name. Its content is checked in
                // updateNameInputState.
                inputUserName.setFilters(new InputFilter[]{
                        new CodePointLengthFilter(20),
                });
                if (!userName.isEmpty()) {
                    inputUserName.setText(userName);
                }

                StringBuilder builder = new StringBuilder();
                builder.append(userName.length());
                builder.append("/");
                builder.append(20);
                txtRegistName.setText(builder.toString());

                // エラーメッセージ
                updateNameInputState();

                // 決定
                final Button btnNameComplete = (Button) findViewById(R.id.login_input_complete);
                btnNameComplete.setOnClickListener(new ConfirmClickListener(LoginActivity.this));
                break;
            }

            case 6:
                setContentView(R.layout.activity_login_regist_complete);

                // showRegistComplete fills this layout. Case 14 reuses it after opening the
                // browser.
                showRegistComplete();
                break;

            case 7: {
                setContentView(R.layout.activity_login_user_info);
                setupToolbarWithNavigation(getString(R.string.login_input_user_info));

                // ログインID
                final TextView login_id = (TextView) findViewById(R.id.login_login_id);
                login_id.setText(loginId);

                // パスワードを入力してください
                final EditText inputLoginPassword = (EditText) findViewById(R.id.login_password);
                inputLoginPassword.addTextChangedListener(new PasswordLengthWatcher(LoginActivity.this));

                // ログイン
                final Button btnLoginConfirm = (Button) findViewById(R.id.login_login_button);
                btnLoginConfirm.setOnClickListener(new LoginSubmitClickListener(LoginActivity.this));
                // Starts disabled. PasswordLengthWatcher turns it on when the input is acceptable,
                // also for a password restored here.
                btnLoginConfirm.setEnabled(false);
                if (!newPassword.isEmpty()) {
                    inputLoginPassword.setText(newPassword);
                }

                // 忘れた場合はこちら
                final TextView btnForgetTmpPassword = (TextView) findViewById(R.id.login_forget);
                // The forgot link runs the password reissue built in setupLoginHereLink.
                setupLoginHereLink(btnForgetTmpPassword);

                // On a new device the account is moved with the moving ID from the old one.
                final Button btnMoving = (Button) findViewById(R.id.login_moving_button);
                btnMoving.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loginLogic3.notifyScreen(LoginLogic.SCREEN.MOVING);
                    }
                });
                break;
            }

            case 8: {
                setContentView(R.layout.activity_login_error_phone_number);

                setupToolbarWithNavigation(getString(R.string.login_error_phone_number));

                // 入力された電話番号の案内
                final TextView errorPhoneNumber = (TextView) findViewById(R.id.login_error_phone_number_abstract);
                // The stored phoneNumber is the format argument of the explanatory string.
                errorPhoneNumber.setText(getString(R.string.login_error_phone_number_abstract, phoneNumber));

                // 新規登録
                final Button createNew = (Button) findViewById(R.id.login_create_new_button);
                createNew.setOnClickListener(new RegisterClickListener(LoginActivity.this));

                //登録済みの場合はログイン
                {
                    final SparseArray<String> links = new SparseArray<>();
                    links.append(0, getString(R.string.login_new_password_back_login));

                    final WelcomeResultListener listenerForLinkToAppClose = new WelcomeResultListener(LoginActivity.this);
                    final TextView btnToLogin = (TextView) findViewById(R.id.login_back_login);
                    final int colorPrimary = AppUtils.resolveThemeColor(getTheme(), R.attr.colorPrimary);
                    final int colorWhite = ContextCompat.getColor(getApplicationContext(), R.color.text_white);
                    btnToLogin.setText(AppUtils.createLinkText(btnToLogin.getText().toString(),
                            links,
                            listenerForLinkToAppClose,
                            colorWhite,
                            colorWhite,
                            colorPrimary,
                            colorPrimary
                    ));
                    btnToLogin.setMovementMethod(new LinkTouchMethod());
                }
                break;
            }

            case 9: {
                setContentView(R.layout.activity_login_login_failure);
                setupToolbarWithNavigation(getString(R.string.login_dose_not_match));

                // 忘れた場合はこちら
                final TextView txtLoginFronted = (TextView) findViewById(R.id.login_forget);
                setupLoginHereLink(txtLoginFronted);
                break;
            }

            case 10: {
                setContentView(R.layout.activity_login_new_password);
                setupToolbarWithNavigation(getString(R.string.login_new_password_title));
                // ログイン
                final Button loginFrom = (Button) findViewById(R.id.login_login_button);
                loginFrom.setOnClickListener(new StoredLoginClickListener(LoginActivity.this));

                //ID
                final TextView storedLoginId = (TextView) findViewById(R.id.loginId);
                // loginId and newPassword are the values that onFailure in setupLoginHereLink set,
                // shown read-only here.
                storedLoginId.setText(loginId);
                //パスワード
                final TextView storedLoginPassword = (TextView) findViewById(R.id.newPassword);
                storedLoginPassword.setText(newPassword);
                break;
            }

            case 11: {
                setContentView(R.layout.activity_login_moving);
                setupToolbarWithNavigation(getString(R.string.login_moving_title));
                // MOVING
                final EditText movingId = (EditText) findViewById(R.id.moving_id);
                // ログインID
                final EditText movingLoginId = (EditText) findViewById(R.id.login_id);
                // Login ID and password are prefilled from the stored fields, while the moving ID
                // starts empty. MovingIdLoginClickListener gets all three fields.
                movingLoginId.setText(loginId);
                // パスワード
                final EditText movingPassword = (EditText) findViewById(R.id.password);
                movingPassword.setText(newPassword);
                // ログイン
                final Button movingLogin = (Button) findViewById(R.id.login_back_login);
                movingLogin.setOnClickListener(new MovingIdLoginClickListener(LoginActivity.this, movingId, movingLoginId, movingPassword));

                // 注意文はアクセントカラーで表示する
                final TextView txtMovingCaution = (TextView) findViewById(R.id.login_moving_caution);
                final int colorAccent = AppUtils.resolveThemeColor(getTheme(), R.attr.colorAccent);
                // Drops the alpha byte and formats the accent colour as six hex digits. For
                // 0xFF3F51B5, masking with 0xFFFFFF keeps 0x3F51B5 and gives #3F51B5, which is the
                // format argument of login_moving_caution before Html.fromHtml parses the result.
                String link = String.format("#%06X", 0xFFFFFF & colorAccent);
                txtMovingCaution.setText(Html.fromHtml(getString(R.string.login_moving_caution, link)));

                {
                    SparseArray<String> links = new SparseArray<>();
                    links.append(0, getString(R.string.login_moving_caution_link_prefix));

                    final FaqSelectListener listenerForLinkToAppClose = new FaqSelectListener(LoginActivity.this);

                    final TextView txtMovingLink = (TextView) findViewById(R.id.login_moving_link);
                    final String text = getString(R.string.login_moving_caution_link);
                    final SpannableString spannableText = new SpannableString(text);
                    final int size = links.size();
                    for (int i = 0; i < size; i++) {
                        final int key = links.keyAt(i);
                        final String regex = links.get(key);
                        // Each link text is compiled as a regular expression, so characters such
                        // as . or ( in that string change what matches. Every match gets its own
                        // ClickableLinkSpan carrying the link key and FaqSelectListener.
                        final Pattern regexPattern = Pattern.compile(regex);
                        final Matcher regexMatcher = regexPattern.matcher(text);
                        while (regexMatcher.find()) {
                            final ClickableLinkSpan spanDone = new ClickableLinkSpan(key, listenerForLinkToAppClose);
                            spannableText.setSpan(spanDone, regexMatcher.start(), regexMatcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }

                    txtMovingLink.setText(spannableText);
                    txtMovingLink.setMovementMethod(new LinkTouchMethod());
                }
                break;
            }

            case 12:
                // Opens the FAQ on top without changing this layout. screen already holds this
                // ordinal, so pressing back here afterwards falls to the WELCOME default.
                startActivity(new Intent(getApplicationContext(), FAQActivity.class));
                break;

            case 13: {
                final Intent mainIntent = new Intent(getApplicationContext(), MainTabActivity.class);
                // loginLogic3 is registered again, and the key that registerLogic returns goes to
                // MainTabActivity in the same extra that onCreate reads. This activity then
                // finishes, so back does not return to the login screens.
                mainIntent.putExtra("login_logic", LogicManager.instance.registerLogic(loginLogic3));
                startActivity(mainIntent);

                finish();
                break;
            }

            case 14: {
                // Opens the ACCOUNT_HELP URL in a browser, then draws the registration-complete
                // layout here so that returning shows it.
                final Uri accountHelpUri = Uri.parse(ApiEndpoints.ACCOUNT_HELP.url);
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW, accountHelpUri);
                startActivity(browserIntent);
                // ブラウザを開いた後は登録完了画面を表示する

                setContentView(R.layout.activity_login_regist_complete);
                showRegistComplete();
                break;
            }

            case 15: {
                setContentView(R.layout.activity_login_input_phone_number);
                setupToolbarWithNavigation(getString(R.string.login_sms_title));

                final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                CountryAdapter.CountryItem item = null;
                // The SIM country ISO code is lowercased so it can be compared with the
                // CountryAdapter item codes.
                final String countryCodeValue = (tm == null ? null : tm.getSimCountryIso().toLowerCase());
                final CountryAdapter countryAdapter = new CountryAdapter(LoginActivity.this);
                final Spinner spinner = (Spinner) findViewById(R.id.countrySpinner);
                spinner.setAdapter(countryAdapter);
                for (CountryAdapter.CountryItem element : countryAdapter.items) {
                    if (countryCodeValue.equals(element.code)) {
                        item = element;
                        break;
                    }
                }
                // A country that is not found gives -1, and the clamp turns it into 0, so the
                // first item is selected in that case as well.
                int index = (item == null ? -1 : countryAdapter.items.indexOf(item));
                if (index <= 0) {
                    index = 0;
                }
                spinner.setSelection(index);

                // If the phone permission is already held, the field is filled now. Otherwise the
                // permission is requested first.
                if (PermissionManager.hasPermission(this, PermissionManager.PERMISSION.PHONE)) {
                    fillPhoneNumberFromSim();
                } else {
                    PermissionManager.requestPermission(this, PermissionManager.PERMISSION.PHONE);
                }

                final Button authButton = (Button) findViewById(R.id.auth_button);
                authButton.setOnClickListener(new PhoneVerifyClickListener(LoginActivity.this, spinner));
                break;
            }

            case 16: {
                setContentView(R.layout.activity_login_input_sms_verify_code);
                setupToolbarWithNavigation(getString(R.string.login_sms_title));

                final TextView phoneTxt = (TextView) findViewById(R.id.sms_send_phone_number);
                phoneTxt.setText(phoneNumber);

                final TextView tvSmsCountdown = (TextView) findViewById(R.id.count_down_text);

                final Button authButton = (Button) findViewById(R.id.auth_button);
                authButton.setOnClickListener(new VerifyCodeClickListener(LoginActivity.this));

                final Button resendButton = (Button) findViewById(R.id.resend_button);
                final Button callButton = (Button) findViewById(R.id.call_button);
                // Both listeners get the countdown view and the resend and call buttons, the same
                // three views that startResendCountdown updates.
                resendButton.setOnClickListener(new ResendCodeClickListener(LoginActivity.this, tvSmsCountdown, resendButton, callButton));
                callButton.setOnClickListener(new SmsCallClickListener(LoginActivity.this, resendButton, callButton, tvSmsCountdown));

                // The time is stamped before the countdown starts, so every build of this layout
                // starts a fresh 15-second wait.
                lastSmsSentTime = System.currentTimeMillis();

                startResendCountdown(tvSmsCountdown, resendButton, callButton);
                break;
            }

            default:
                break;
        }
    }


    @Override
    public void setTitleText(final String text) {
        // The view is looked up before anything is posted. If the current layout has no
        // textViewTermsOfUse, the text is dropped.
        final TextView textView = (TextView) findViewById(R.id.textViewTermsOfUse);
        if (textView == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Empty text counts as a failed load and opens the network dialog instead of
                // clearing the field. Otherwise the text is set and loadingBar2 is hidden.
                if (text.isEmpty()) {
                    showNetworkErrorDialog(LoginActivity.this);
                } else {
                    textView.setText(text);

                    final ProgressBar pb = (ProgressBar) findViewById(R.id.loadingBar2);
                    if (pb != null) {
                        pb.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void setSubText(final String text) {
        // Handles the privacy text the same way, using textViewPrivacyPolicy and hiding
        // loadingBar1.
        final TextView textView = (TextView) findViewById(R.id.textViewPrivacyPolicy);
        if (textView == null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (text.isEmpty()) {
                    showNetworkErrorDialog(LoginActivity.this);
                } else {
                    textView.setText(text);

                    final ProgressBar pb = (ProgressBar) findViewById(R.id.loadingBar1);
                    if (pb != null) {
                        pb.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * 入力中のログインID・パスワードを検証し、決定ボタンとエラー表示を更新する
     */
    public final void updateLoginInputState() {
        // Returns when the current layout has no login_input_complete button.
        final Button btnComplete = (Button) findViewById(R.id.login_input_complete);
        if (btnComplete == null) {
            return;
        }

        // [0]:全体 [1]:ID文字種 [2]:ID文字数 [3]:ID重複 [4]:パスワード [5]:確認用パスワード [6]:パスワード一致
        final boolean[] valid = {true, true, true, true, true, true, true};
        // An empty field disables the button without marking an error, so a blank form shows no
        // messages. A login ID that fails isValidLoginId or is longer than 20 characters sets the
        // character-type flag. A valid ID shorter than 8 characters sets the length flag: 7
        // characters leave valid[0] and valid[2] false.
        if (registLoginId.isEmpty()) {
            valid[0] = false;
        } else if (LoginLogic.isValidLoginId(registLoginId) && registLoginId.length() <= 20) {
            if (registLoginId.length() < 8) {
                valid[0] = false;
                valid[2] = false;
            } else if (loginLogic3.forbiddenLoginIds.contains(registLoginId.toUpperCase())) {
                // Forbidden IDs are compared in upper case, so abcdefgh is rejected when ABCDEFGH
                // is in loginLogic3.forbiddenLoginIds.
                valid[0] = false;
                valid[3] = false;
            }
        } else {
            valid[0] = false;
            valid[1] = false;
        }
        if (registPassword.isEmpty()) {
            valid[0] = false;
        } else if (!LoginLogic.isNumeric(registPassword) || registPassword.length() < 8 || registPassword.length() > 20) {
            // The password must pass LoginLogic.isNumeric and be 8 to 20 characters long. A
            // password of 7 or 21 characters clears valid[4].
            valid[0] = false;
            valid[4] = false;
        }
        // The confirmation is compared with the password only after it passes the same format
        // check. A malformed confirmation clears valid[5] instead of reporting a mismatch.
        if (registSecondPassword.isEmpty()) {
            valid[0] = false;
        } else if (LoginLogic.isNumeric(registSecondPassword) && registSecondPassword.length() >= 8 && registSecondPassword.length() <= 20) {
            if (!registPassword.equals(registSecondPassword)) {
                valid[0] = false;
                valid[6] = false;
            }
        } else {
            valid[0] = false;
            valid[5] = false;
        }
        btnComplete.setEnabled(valid[0]);

        final ImageView imgLoginIdError = (ImageView) findViewById(R.id.login_regist_login_id_error_img);
        final TextView txtLoginIdError = (TextView) findViewById(R.id.login_regist_login_id_error);
        if ((imgLoginIdError != null) && (txtLoginIdError != null)) {
            // Only one login ID message is shown, checked in the order character type, length,
            // duplicate. The icon uses GONE and the text uses INVISIBLE, so the text keeps its
            // space in the layout.
            if (valid[1] && valid[2] && valid[3]) {

                imgLoginIdError.setVisibility(View.GONE);
                txtLoginIdError.setVisibility(View.INVISIBLE);

            } else {
                imgLoginIdError.setVisibility(View.VISIBLE);
                if (!valid[1]) {
                    txtLoginIdError.setText(R.string.login_auth_failure_abstract);
                } else {
                    if (!valid[2]) {
                        txtLoginIdError.setText(R.string.login_login_id_not_enough_abstract);
                    } else {
                        txtLoginIdError.setText(R.string.login_login_id_duplicate_abstract);
                    }
                }
                txtLoginIdError.setVisibility(View.VISIBLE);
            }
        }

        final ImageView imgPasswordError = (ImageView) findViewById(R.id.login_regist_password_error_img);
        final TextView txtPasswordError = (TextView) findViewById(R.id.login_regist_password_error);
        if ((imgPasswordError != null) && (txtPasswordError != null)) {
            if (valid[4]) {
                imgPasswordError.setVisibility(View.GONE);
                txtPasswordError.setVisibility(View.INVISIBLE);
            } else {
                imgPasswordError.setVisibility(View.VISIBLE);
                txtPasswordError.setText(R.string.login_auth_failure_abstract);
                txtPasswordError.setVisibility(View.VISIBLE);
            }
        }

        final ImageView imgSecondPasswordError = (ImageView) findViewById(R.id.login_regist_second_password_error_img);
        final TextView txtSecondPasswordError = (TextView) findViewById(R.id.login_regist_second_password_error);
        if ((imgSecondPasswordError != null) && (txtSecondPasswordError != null)) {
            if (valid[5] && valid[6]) {
                imgSecondPasswordError.setVisibility(View.GONE);
                txtSecondPasswordError.setVisibility(View.INVISIBLE);
            } else {
                imgSecondPasswordError.setVisibility(View.VISIBLE);
                // A format error takes priority over a mismatch in the confirmation message.
                if (!valid[5]) {
                    txtSecondPasswordError.setText(R.string.login_auth_failure_abstract);
                } else {
                    txtSecondPasswordError.setText(R.string.login_password_not_equal);
                }
                txtSecondPasswordError.setVisibility(View.VISIBLE);
            }
        }
    }

    public final void updateNameInputState() {
        final Button btnComplete = (Button) findViewById(R.id.login_input_complete);
        if (btnComplete == null) {
            return;
        }

        // [0]:全体 [1]:名前
        final boolean[] valid = {true, true};
        // The name follows the same pattern. Empty disables the button with no error. More than 20
        // characters, or only ASCII and ideographic (U+3000) spaces, shows the error: two
        // ideographic spaces become empty after the two replaceAll calls.
        if (userName.isEmpty()) {
            valid[0] = false;
        } else if (userName.length() > 20 || userName.replaceAll(" ", "").replaceAll("\u3000", "").isEmpty()) {
            valid[0] = false;
            valid[1] = false;
        }
        btnComplete.setEnabled(valid[0]);

        final ImageView imgNameError = (ImageView) findViewById(R.id.login_regist_name_error_img);
        final TextView txtNameError = (TextView) findViewById(R.id.login_regist_name_error);
        if ((imgNameError != null) && (txtNameError != null)) {
            if (valid[1]) {
                imgNameError.setVisibility(View.GONE);
                txtNameError.setVisibility(View.INVISIBLE);
            } else {
                imgNameError.setVisibility(View.VISIBLE);
                txtNameError.setVisibility(View.VISIBLE);
                txtNameError.setText(R.string.login_auth_failure_abstract);
            }
        }
    }

    /**
     * Does nothing unless the phone-number input layout is current and its field exists, so a
     * permission result that arrives on another screen leaves the UI alone.
     */
    public final void fillPhoneNumberFromSim() {
        if (screen != LoginLogic.SCREEN.INPUT_PHONE_NUMBER) {
            return;
        }

        final EditText editPhoneNumber = (EditText) findViewById(R.id.login_input_phone_number);
        if (editPhoneNumber == null) {
            return;
        }

        // 端末の電話番号をE.164形式で取得する
        String inputPhoneNumber;
        // The permission is checked again here, so a call after a refusal leaves the field
        // unchanged.
        if (PermissionManager.hasPermission(this, PermissionManager.PERMISSION.PHONE)) {
            try {
                final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (tm != null) {
                    final String country = getResources().getConfiguration().locale.getCountry();
                    // PhoneNumberUtils.formatNumberToE164 returns null when the line number cannot
                    // be put into E.164 form for the locale's country. That null, and any
                    // exception, leave the field unchanged.
                    inputPhoneNumber = PhoneNumberUtils.formatNumberToE164(tm.getLine1Number(), country);
                    if (Log.isEnabled()) {
                        Log.warn(LoginActivity.class.getSimpleName(),
                                "getInternationalPhoneNumber: locale:" + country + " e164:" + inputPhoneNumber);
                    }
                } else {
                    inputPhoneNumber = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                inputPhoneNumber = null;
            }
        } else {
            inputPhoneNumber = null;
        }
        if (inputPhoneNumber == null) {
            return;
        }

        editPhoneNumber.setText(inputPhoneNumber);
    }

    /**
     * Copies the current user's id, name and nickname from MainUserData into a UserData row and
     * stores it through SqliteWrapper.addFriendData. The nickname goes in as the self-introduction
     * and the third field is empty.
     */
    public final void saveMainUserData() {
        final long userId = MainUserData.getInstance().userId;
        final String name = MainUserData.getInstance().name;
        final String selfIntro = MainUserData.getInstance().nickname;
        if (Log.isEnabled()) {
            Log.warn(LoginActivity.class.getSimpleName(), "saveMainUserData userId:" + userId + " name:" + name + " selfIntro:" + selfIntro);
        }
        final UserData mainUserData = new UserData(userId, name, "", selfIntro, 2);
        final SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();

        sqliteWrapper.addFriendData(activityContext, mainUserData);
    }

    /**
     * Fills the registration-complete layout with registLoginId and userName and wires its start
     * button. That layout must already be set, as cases 6 and 14 of showScreen do before calling
     * this.
     */
    public final void showRegistComplete() {
        setupToolbar(getString(R.string.login_registration_complete), false);

        // ログインID
        final TextView login_id = (TextView) findViewById(R.id.login_login_id);
        login_id.setText(registLoginId);

        // ユーザ名
        final TextView txtName = (TextView) findViewById(R.id.login_name);
        txtName.setText(userName);

        final Button btnRegistStart = (Button) findViewById(R.id.login_start);
        btnRegistStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent(FACustomEvent.START_WELVORIX);

                CheckBox checkPermit = (CheckBox) findViewById(R.id.login_phone_book_permit);
                // If the phone-book box is ticked but CONTACTS is not granted, the flow stops
                // here. Only a dialog with PermissionRequestClickListener is shown, and only when
                // no other dialog is up and the activity is not finishing. Otherwise the box's
                // value is inverted and saved as the deny flag.
                boolean permitteSet = checkPermit.isChecked();

                if (permitteSet && !PermissionManager.hasPermission(LoginActivity.this, PermissionManager.PERMISSION.CONTACTS)) {
                    final PermissionManager.PERMISSION permission = PermissionManager.PERMISSION.CONTACTS;
                    if ((errorDialog == null || !errorDialog.isShowing()) && !isFinishing()) {
                        errorDialog = CommonVariable.getInstance().showConfirmDialog(LoginActivity.this,
                                R.string.request_permission_title,
                                R.string.request_permission_contacts_force,
                                new PermissionRequestClickListener(LoginActivity.this, permission));
                        errorDialog.show();
                    }
                    return;
                }

                // 電話帳を許可しない場合
                loginLogic3.savePhoneDenyFlag(!permitteSet);

                // getIntent reflects onNewIntent, so an invite link delivered to the running
                // activity is used here.
                final String intentdata = getIntent().getDataString();
                final String[] parts = parseInviteParts(intentdata);

                if (parts != null) {

                    loginLogic3.submitInviteCode(parts[0], parts[1], new TickListener() {
                        @Override
                        public void onTick() {
                            loginLogic3.notifyScreen(LoginLogic.SCREEN.MAIN);
                        }
                    });
                } else {
                    // 招待リンクから起動していない場合
                    if (Log.isEnabled())
                        Log.log(LoginActivity.class.getSimpleName(), "intentdata = " + intentdata);
                    loginLogic3.notifyScreen(LoginLogic.SCREEN.MAIN);
                }
            }
        });
    }

    /**
     * Updates the resend countdown and reschedules itself until the wait is over. Returns at once
     * when any of the three views is null.
     */
    public final void startResendCountdown(TextView textCountdown, Button resendButton, Button callButton) {
        if ((textCountdown == null) || (resendButton == null) || (callButton == null)) {
            return;
        }

        // Seconds left are 15 minus the whole seconds since lastSmsSentTime; for example, 3.4 s
        // elapsed gives 15 - 3 = 12. While the value is positive, both buttons stay disabled and a
        // CountdownTask is scheduled 1 s later on a new Timer. It runs through the UI thread and
        // comes back here, so the number drops once per second.
        final int currentSeconds = 15 - (int) Math.floor((System.currentTimeMillis() - lastSmsSentTime) / 1000.0);
        if (currentSeconds > 0) {
            textCountdown.setVisibility(View.VISIBLE);
            textCountdown.setText("" + currentSeconds);

            resendButton.setEnabled(false);
            callButton.setEnabled(false);

            final Timer timer = new Timer();
            timer.schedule(new CountdownTask(this, textCountdown, resendButton, callButton), 1000);
        } else {
            // At 0 or below, the countdown is hidden and resend is enabled. The call button is
            // enabled only when loginLogic3.smsVerifyCode is non-empty.
            textCountdown.setVisibility(View.INVISIBLE);
            resendButton.setEnabled(true);
            if (!loginLogic3.smsVerifyCode.isEmpty()) {
                callButton.setEnabled(true);
            } else {
                callButton.setEnabled(false);
            }
        }
    }

    /**
     * Turns the login_here text inside the given label into a link. A tap sends an UPDATE_PASSWORD
     * request that carries a new random password for the stored phoneNumber.
     */
    public final void setupLoginHereLink(TextView btnForgetTmpPassword) {
        final SparseArray<String> links = new SparseArray<>();
        links.append(0, getString(R.string.login_here));

        final SpanClickListener listenerForLinkToAppClose = new SpanClickListener() {
            @Override
            public void onSpanClicked(int i) {
                if (i == 0) {
                    // Hides the keyboard before the request is built.
                    refreshLoginScreenOnError(LoginActivity.this);

                    // The Firebase uid goes into the body as digits_id only when a user is signed
                    // in. Without one, that field is left out.
                    final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
                    final String token;
                    if (firebaseUser != null) {
                        token = firebaseUser.getUid();
                    } else {
                        token = null;
                    }
                    final LoginLogic logic = loginLogic3;
                    final String phone = phoneNumber;
                    // LoginResponseHandler reports the new login with onFailure, a phone number
                    // without an account with onSuccess and a failed request with onCancel.
                    final GameEventListener listener = new GameEventListener() {
                        @Override
                        public void onFailure(String loginId, String newPassword) {
                            LoginActivity.this.loginId = loginId;
                            LoginActivity.this.newPassword = newPassword;

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginLogic3.notifyScreen(LoginLogic.SCREEN.CREATE_NEW_PASSWORD);
                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    if (errorDialog != null) {
                                        return;
                                    }

                                    errorDialog = CommonVariable.getInstance().showConfirmDialog(LoginActivity.this,
                                            R.string.connection_error_dialog_title,
                                            R.string.network_error,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    errorDialog = null;
                                                }
                                            });
                                    errorDialog.show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loginLogic3.notifyScreen(LoginLogic.SCREEN.ERROR_PHONE_NUMBER);
                                }
                            });
                        }
                    };

                    // 10桁の数字で新しいパスワードを生成する
                    final SecureRandom random = new SecureRandom();
                    // The plain digits are kept for LoginResponseHandler, while the body carries
                    // only their TextUtils2.md5 value.
                    final StringBuffer buffer = new StringBuffer();
                    for (int count = 0; count < 10; count++) {
                        buffer.append("0123456789".charAt(random.nextInt(10)));
                    }
                    final String password = buffer.toString();

                    final PostRequest request = RequestFactory.createPostRequest(new LoginResponseHandler(logic, phone, password, listener));
                    final JSONObject object = new JSONObject();
                    try {
                        if (token != null) {
                            object.put("digits_id", token);
                        }
                        object.put("phone_number", AppUtils.welvorixNative.getHashedTextEncrypter(phone));
                        object.put("new_password", TextUtils2.md5(password));
                        object.put("encrypt_type", 1);
                        VersionCheckListenerManager.addCommonParams(object);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    // A null transform reports through onCancel, so the user sees the same network
                    // error dialog as for a failed request.
                    final String encrypted = TextUtils2.decodeText(object.toString());
                    if (encrypted == null) {
                        listener.onCancel();
                    } else {
                        request.execute(ApiEndpoints.UPDATE_PASSWORD, encrypted);
                    }
                }
            }
        };

        final int[] attrs = AppUtils.resolveThemeColors(getTheme(), new int[]{
                R.attr.colorPrimary,
                R.attr.colorAccent
        });
        final int colorWhite = ContextCompat.getColor(getApplicationContext(), R.color.text_white);

        btnForgetTmpPassword.setText(AppUtils.createLinkText(btnForgetTmpPassword.getText().toString(),
                links,
                listenerForLinkToAppClose,
                attrs[1],
                colorWhite,
                attrs[0],
                attrs[1]
        ));
        btnForgetTmpPassword.setMovementMethod(new LinkTouchMethod());
    }

    private static String[] parseInviteParts(String intentdata) {
        final String prefix = "welvorix://inviteaccount?invid=";
        if (intentdata == null || !intentdata.startsWith(prefix)) {
            return null;
        }
        // split drops trailing empty strings, so ...invid=ab12&sid= yields a single part and is
        // rejected by the check below.
        final String[] parts = intentdata.substring(prefix.length()).split("&sid=");
        if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return null;
        }
        return parts;
    }

    /**
     * Static entry that CountdownTaskRunnable calls on the UI thread to continue the countdown.
     */
    public static void bindCountdownView(LoginActivity activity, TextView countdownTextView, Button resendButton, Button callButton) {
        activity.startResendCountdown(countdownTextView, resendButton, callButton);
    }

}
