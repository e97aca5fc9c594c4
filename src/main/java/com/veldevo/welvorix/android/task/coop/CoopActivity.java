/*
 * Screen that lets another installed app link itself to the signed-in user. A request is accepted
 * only when the intent carries package_name and app_user_id and the package equals the caller
 * returned by getCallingPackage. The screen then shows the user's name and icon beside the
 * requesting app's label and icon. The register button posts the package name, login id, MD5 hex
 * of the password, app user id and common parameters to COOP_REGIST, and CoopRegistCallback routes
 * the response into registLogic. The logic answers through the CoopRegistListener methods: a token
 * opens the completion dialog, a result type opens an error dialog, and onCoopRegistDone finishes.
 * dialog2 holds the one dialog open at a time.
 */
package com.veldevo.welvorix.android.task.coop;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;


import app.base.AppBaseActivity;
import app.db.SqliteWrapper;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.welvorix.callback.CoopRegistCallback;
import app.callback.CoopRegistListener;
import app.net.ImageRequest;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.CoopRegistLogic;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.userdata.LoginInfo;
import com.squareup.picasso.Picasso;

import crypto.text.TextUtils2;

import java.io.File;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Callback;

/**
 * パッケージ連携画面
 */
public class CoopActivity extends AppBaseActivity implements CoopRegistListener {
    //************************************************************************************
    // フィールド
    //************************************************************************************
    /**
     * パッケージ登録ロジック
     */
    public final CoopRegistLogic registLogic = new CoopRegistLogic();

    /**
     * ログインロジック
     */
    public final LoginLogic loginLogic2 = new LoginLogic(new EmptyPlaceholder(),
            new LoginDataExceptionListener());

    /**
     * パッケージ名
     */
    public String packageName = "";

    /**
     * アプリ内でのユーザーID
     */
    public String appUserId = "";

    /**
     * 共通のダイアログ。
     */
    public AlertDialog dialog2 = null;

    //************************************************************************************
    // メソッド
    //************************************************************************************

    /**
     * CommonVariableのダイアログを閉じる。
     */
    public static void attachActivity(final CoopActivity coopActivity) {
        // Called at the start of both dialog-showing runnables, so any progress dialog is closed
        // before a result or completion dialog appears.
        CommonVariable.getInstance().dismissProgressDialog(coopActivity);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // バックキーは終了通知に置き換える
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Returning true skips the default back handling, so this key never finishes the
            // activity directly; it only calls notifyDone.
            registLogic.notifyDone();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void showCoopRegistMessage(final String token) {
        // The listener may be called off the UI thread, so the completion dialog work is posted
        // with runOnUiThread.
        runOnUiThread(new RegistCompleteTask(this, token));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coop_regist);

        // Registered first so the logic can report back to this activity; onDestroy sets it to
        // null again.
        registLogic.setListener(this);

        // リクエストデータの取得
        final Intent intent = getIntent();
        // Either extra may be null, and both are checked before use.
        packageName = intent.getStringExtra("package_name");
        appUserId = intent.getStringExtra("app_user_id");

        if (packageName == null || appUserId == null) {
            // アプリの設定値が間違っているので、キャンセル通知を送信し、処理を終了する
            showCoopRegistResult(CoopRegistLogic.REGIST_RESULT_TYPE.APP_DATA_ERROR);
            return;
        }

        // 呼び出し元アプリのパッケージ名と一致しなければ、処理を終了する
        final String callingPackage = getCallingPackage();
        // getCallingPackage returns null unless the activity was started for a result, so such
        // launches are rejected as APP_DATA_ERROR too.
        if (callingPackage == null || !callingPackage.equals(packageName)) {
            showCoopRegistResult(CoopRegistLogic.REGIST_RESULT_TYPE.APP_DATA_ERROR);
            return;
        }

        PackageManager pm = getPackageManager();
        ApplicationInfo info = null;
        Drawable icon = null;
        // A package that cannot be found leaves info and icon null, and the check below turns that
        // into APP_DATA_ERROR.
        try {
            // パッケージ登録を行ってきたアプリ情報を取得する。
            info = pm.getApplicationInfo(packageName, 0);

            // アプリのアイコン画像を取得する。
            icon = pm.getApplicationIcon(packageName);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (info == null || icon == null) {
            // パッケージ連携を求めてきたアプリの設定が不正なので、処理を終了する。
            showCoopRegistResult(CoopRegistLogic.REGIST_RESULT_TYPE.APP_DATA_ERROR);
            return;
        }

        // Reads the stored login data. A missing login id or password is reported as LOGIN_ERROR
        // before anything is shown.
        loginLogic2.load();
        final LoginInfo loginInfo = loginLogic2.getLoginInfo();
        if (loginInfo == null || loginInfo.getLoginId() == null || loginInfo.getPassword() == null) {
            // ログイン情報が不正なので、処理を終了する
            showCoopRegistResult(CoopRegistLogic.REGIST_RESULT_TYPE.LOGIN_ERROR);
            return;
        }

        final long userId;
        final String userName;
        // When MainUserData holds -1, the id and name come from the paired user row for the login
        // info's user id instead.
        if(MainUserData.getInstance().userId == -1){
            final SqliteWrapper dbWrapper = SqliteWrapper.getInstance();
            final UserData userData = dbWrapper.getPairedUserData(getApplicationContext(), loginInfo.getUserId());
            if (userData == null) {
                // ログイン情報が不正なので、処理を終了する
                showCoopRegistResult(CoopRegistLogic.REGIST_RESULT_TYPE.LOGIN_ERROR);
                return;
            }
            userId = userData.getId();
            userName = userData.getName();
        }else{
            userId = MainUserData.getInstance().userId;
            userName = MainUserData.getInstance().name;
        }

        // ユーザー名とアイコン情報を取得する。
        final TextView userNameView = (TextView) findViewById(R.id.userName);
        userNameView.setText(userName);
        final ImageView userIconView = (ImageView) findViewById(R.id.userIcon);
        final File iconFile = new File(CommonVariable.getInstance().getUtilPath(userId));
        // The saved icon file is loaded with Picasso and fitted to the view. A load error and a
        // missing file both fall back to a color icon built from the user id and name.
        if (iconFile.exists()) {
            RequestCreator imageRequest = Picasso.get().load(iconFile);
            imageRequest.fit();

            imageRequest.into(userIconView, new Callback() {
                @Override
                public void onSuccess() {
                    //成功
                }
                @Override
                public void onError(Exception e) {
                    //読み込みエラー時はカラーアイコンを設定する
                    Bitmap colorIcon = CommonVariable.getInstance().createColorIcon(userId, userName);
                    userIconView.setImageBitmap(colorIcon);
                }
            });
        } else {
            Bitmap colorIcon = CommonVariable.getInstance().createColorIcon(userId, userName);
            userIconView.setImageBitmap(colorIcon);
        }

        // アプリ名を取得し、メッセージと合体させる。
        final String appName = info.loadLabel(pm).toString();
        final TextView registText = (TextView) findViewById(R.id.registText);
        // The prompt is the app's label followed directly by the localized message.
        registText.setText(appName + getString(R.string.coop_regist_check_regist));
        
        // アプリアイコンを変更する
        final ImageView appIconView = (ImageView)findViewById(R.id.appIcon);
        appIconView.setImageDrawable(icon);

        // キャンセルボタンを設定する
        final Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //キャンセル通知を送信し、処理を終了する
                registLogic.notifyDone();
            }
        });

        // 実行ボタンを設定する
        final Button registButton = (Button) findViewById(R.id.registButton);
        registButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Login info is read again at click time; onCreate already checked it, so a null
                // here throws.
                final LoginInfo loginInfo = loginLogic2.getLoginInfo();
                if (loginInfo == null) {
                    throw new RuntimeException("loginInfo is null");
                }

                // パッケージ登録リクエストを送信する
                final CoopRegistLogic logic = registLogic;
                final String loginId = loginInfo.getLoginId();
                final String password = loginInfo.getPassword();
                // No request is sent once onDestroy has cleared the listener.
                if (logic.listener != null) {
                    final PostRequest request = RequestFactory.createPostRequest(new CoopRegistCallback(logic));
                    final JSONObject object = new JSONObject();
                    try {
                        object.put("pkg_name", packageName);
                        object.put("login_id", loginId);
                        String hashedPassword;
                        try {
                            // If MD5 is unavailable, hashedPassword becomes null and is still
                            // passed to put.
                            hashedPassword = TextUtils2.md5Hex(password);
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                            hashedPassword = null;
                        }
                        object.put("password", hashedPassword);
                        object.put("app_user_id", appUserId);
                        // res_code is always sent as 1.
                        object.put("res_code", 1);
                        VersionCheckListenerManager.addCommonParams(object);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    final ImageRequest api = ApiEndpoints.COOP_REGIST;
                    ((AsyncPostRequest) request).execute(api, object.toString());
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Detaching the listener keeps late callbacks away from a destroyed activity and stops the
        // register button from sending.
        registLogic.setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // The action-bar home button acts like the back key: it sends notifyDone instead of
        // finishing.
        if (id == android.R.id.home) {
            // バックボタンがクリックされたので、キャンセル通知を送信する
            registLogic.notifyDone();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Both the progress dialog and dialog2 are dismissed on pause. Clearing dialog2 lets the
        // next result open a new dialog.
        CommonVariable.getInstance().dismissProgressDialog(this);
        if (dialog2 != null) {
            dialog2.dismiss();
            dialog2 = null;
        }
    }

    @Override
    public void showCoopRegistResult(final CoopRegistLogic.REGIST_RESULT_TYPE resultType) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                attachActivity(CoopActivity.this);
                // A finishing activity shows nothing. An existing dialog2 means a dialog is
                // already open, so later results are dropped until it is dismissed.
                if(isFinishing())
                    return;

                if(dialog2 != null)
                    return;

                View.OnClickListener listener = null;
                int titleRes = 0;
                int msgRes = 0;

                switch (resultType) {
                    // A connection error only clears dialog2 and leaves the screen open, so the
                    // user can press register again. The other error types also call notifyDone.
                    case CONNECT_ERROR:
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2 = null;
                                //エラーになっているので、finishしない
                            }
                        };
                        titleRes = R.string.coop_regist_error_title;
                        msgRes = R.string.connection_error_dialog_message;
                        break;
                    case NOT_REGISTERED_PACKAGE:
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2 = null;
                                registLogic.notifyDone();
                            }
                        };
                        titleRes = R.string.coop_regist_error_title;
                        msgRes = R.string.coop_regist_error_not_registered_package;
                        break;
                    case LOGIN_ERROR:
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2 = null;
                                registLogic.notifyDone();
                            }
                        };
                        titleRes = R.string.coop_regist_error_title;
                        msgRes = R.string.coop_regist_error_failed_login;
                        break;
                    case APP_DATA_ERROR:
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2 = null;
                                registLogic.notifyDone();
                            }
                        };
                        titleRes = R.string.coop_regist_error_title;
                        msgRes = R.string.coop_regist_error_no_app_data;
                        break;
                    // Other result types leave listener null and titleRes and msgRes at 0, and
                    // still reach showConfirmDialog below.
                    default:
                        break;
                }

                // The dialog is stored in dialog2 before show, so the guard above sees it on the
                // next call.
                dialog2 = CommonVariable.getInstance().showConfirmDialog(CoopActivity.this, titleRes, msgRes, listener);
                dialog2.show();
            }
        });
    }

    @Override
    public void onCoopRegistDone() {
        // Ends the screen without setting a result; in this code a RESULT_OK result is set only by
        // CompleteClickListener.
        finish();
    }
}
