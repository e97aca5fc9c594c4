/*
 * Lets the signed-in user edit a profile name, a self-introduction, two on/off settings and a
 * circular icon, then sends the changes as a JSON POST. onCreate takes a LoginLogic handed over
 * through LogicManager, links it to an EditProfileLogic and registers this activity as that
 * logic's listener. Button handlers and callbacks then reach the screen back through
 * editLogic.profileView, checking it for null on most calls. The flags mBtnEdit and pictureChanged
 * on editLogic track unsaved edits and decide whether leaving asks for confirmation. Picking an
 * icon is a chain: a chooser (request 0), then TrimActivity (request 1), then a circle mask, and
 * the shared dialog field keeps most dialogs to one at a time.
 */
package com.veldevo.welvorix.android.task.main.profile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import app.ui.common.CodePointLengthFilter;
import app.ui.common.ShapeMaskRenderer;
import app.ui.common.SimpleTextWatcher;
import app.contacts.ContactSync;
import app.db.SqliteWrapper;
import app.base.AppBaseActivity;
import ui.profile.edit.EditProfileBackRunnable;
import app.callback.EditProfileListener;
import app.storage.Log;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.ProfileSaveCallback;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.model.VersionCheckListenerManager;
import app.util.AppUtils;
import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.EditProfileLogic;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.userdata.LoginInfo;
import com.veldevo.welvorix.core.userdata.UserInfo;
import com.squareup.picasso.Picasso;

import crypto.text.TextUtils2;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

public class EditProfileActivity extends AppBaseActivity implements EditProfileListener {
    /** カメラ撮影時のURI */
    public Uri captureUri;
    /**
     * Created with the activity and holds the edit flags read by the save, back and permission
     * paths; onCreate links it to loginLogic and to this listener, and onDestroy removes the
     * listener.
     */
    public final EditProfileLogic editLogic = new EditProfileLogic();

    /** プロフィール編集ユーザ処理 */
    public LoginLogic loginLogic = null;
    /** ユーザアイコンデータ */
    public Bitmap iconBitmap = null;
    /** フレンド自動追加設定 及び 連絡先アクセス権変更フラグ */
    public boolean contactsPermissionNeeded = false;
    /** アイコン初期文字 */
    public String initialChar = "";
    /** 処理フラグ(Pending) */
    public boolean pickingImage = false;
    /** 処理フラグ(カメラ・ギャラリー選択Dlg) */
    public boolean cameraPermissionRequested = false;
    /** ボタンの高さ合わせ済み */
    public boolean buttonHeightSet = false;
    /** 表示中のダイアログ */
    public AlertDialog dialog = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        //プロフィール編集Activity生成
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        {
            //渡されたユーザ処理を取得
            Intent intent = getIntent();
            // The LoginLogic arrives as an integer key rather than as a parcel; -1 is the default
            // when the extra is absent, which skips the lookup and leaves loginLogic null.
            int loginLogicHashCode = intent.getIntExtra("login_logic", -1);
            if (loginLogicHashCode != -1) {
                //ユーザ処理を外部バッファからクエリ
                loginLogic = (LoginLogic) LogicManager.instance.getLogic(loginLogicHashCode);
                // Removed from LogicManager right after being read; from here on the activity
                // holds it only in loginLogic.
                LogicManager.instance.unregisterLogic(loginLogicHashCode);
            }
            // The save and reset paths call loginLogic directly, so without it resetApplication
            // runs and onCreate returns before any view is wired.
            if (loginLogic == null) {
                resetApplication();
                return;
            }
        }
        //ユーザ処理をプロフィール編集処理に設定
        editLogic.loginLogic = loginLogic;

        //プロフィール編集処理にVIEWを設定
        editLogic.setListener(this);
        //タイトルを設定
        setupToolbarWithNavigation(getString(R.string.edit_profile_title));

        //ユーザアイコン
        ImageView userIcon = findViewById(R.id.userIcon);
        // A tap on the icon goes through the listener's moveToScene with GALLERY, which lands in
        // pickProfileImage.
        userIcon.setOnClickListener(v -> {
            EditProfileListener listener = editLogic.profileView;
            if (listener != null) {
                listener.moveToScene(EditProfileLogic.NEXT_SCENE.GALLERY);
            }
        });

        //ユーザログインID
        TextView userId = findViewById(R.id.userLoginId);
        // With no LoginInfo the login ID row is hidden rather than shown empty.
        LoginInfo loginInfo = loginLogic.getLoginInfo();
        if (loginInfo != null) {
            userId.setText(loginInfo.getLoginId());
            userId.setVisibility(View.VISIBLE);
        } else {
            userId.setVisibility(View.GONE);
        }

        //編集アイコン
        Drawable iconDrawable = getDrawable(R.drawable.profile_set_icon);
        ((ImageView) findViewById(R.id.editIcon))
                .setImageDrawable(iconDrawable);

        //ユーザ名
        EditText userName = findViewById(R.id.userName);
        // Runs on every change to the name, including the setText in onProfileReset, which is why
        // that method clears mBtnEdit afterwards.
        userName.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                TextView userNameLimit = findViewById(R.id.userNameLimit);
                //入力文字数を表示
                String limitText = s.toString().codePointCount(0, s.length()) + "/20";
                userNameLimit.setText(limitText);
                //編集済みに設定
                editLogic.mBtnEdit = true;
                //デフォルトアイコン変更
                if (iconBitmap == null) {
                    String newChar;
                    if (!s.toString().isEmpty()) {
                        newChar = s.toString().substring(0, 1);
                    } else {
                        newChar = "";
                    }
                    // Redraws only when the first character changes: going from "Taro" to "Tom"
                    // keeps "T" and skips the redraw, while clearing the field gives "" and draws
                    // the icon with an empty initial.
                    if (!newChar.equals(initialChar)) {
                        Bitmap bitmap = CommonVariable.getInstance().createColorIcon(MainUserData
                                .getInstance().userId, newChar);
                        ((ImageView) findViewById(R.id.userIcon)).setImageBitmap(bitmap);
                    }
                    // Updated even when unchanged, keeping it in step with the field for the next
                    // comparison.
                    initialChar = newChar;
                }
            }
        });
        // Caps the name at 20 code points as it is entered, so the counter above stays within
        // "/20".
        userName.setFilters(new InputFilter[]{new CodePointLengthFilter(20)});

        //自己紹介
        EditText userSelfIntro = findViewById(R.id.userSelfIntro);
        // Same pattern as the name field without the icon logic; any change marks the profile as
        // edited.
        userSelfIntro.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                TextView userSelfIntroLimit = findViewById(R.id.userSelfIntroLimit);
                //入力文字数を表示
                String limitText = s.toString().codePointCount(0, s.length()) + "/170";
                userSelfIntroLimit.setText(limitText);
                //編集済みに設定
                editLogic.mBtnEdit = true;
            }
        });
        // A limit of 170 code points, matching the "/170" counter.
        userSelfIntro.setFilters(new InputFilter[]{new CodePointLengthFilter(170)});

        //設定(キーワード拒否)
        SwitchCompat keywordDenySwitch = findViewById(R.id.keywordDenySwitch);

        Button keywordDeny = findViewById(R.id.keywordDenyButton);
        // The row button toggles the switch and marks the edit; the switch itself gets no listener
        // here, so this toggle is the one place keyword changes are recorded.
        keywordDeny.setOnClickListener(v -> {
            keywordDenySwitch.setChecked(!keywordDenySwitch.isChecked());
            //編集済みに設定
            editLogic.mBtnEdit = true;
        });

        //設定(フレンド自動追加)
        SwitchCompat autoFriendAddition = findViewById(R.id.autoFriendAddition);
        Button autoFriendAdditionButton = findViewById(R.id.autoFriendAdditionButton);
        // Turning the setting on, or off while contacts permission is held, counts as an edit at
        // once. Turning it off without the permission shows the rationale dialog instead; the edit
        // is then marked only when the permission result arrives granted, and a denial switches it
        // back on.
        autoFriendAdditionButton.setOnClickListener(v -> {
            boolean isChecked = !autoFriendAddition.isChecked();
            autoFriendAddition.setChecked(isChecked);
            if (isChecked ||
                    PermissionManager.hasPermission(EditProfileActivity.this,
                            PermissionManager.PERMISSION.CONTACTS)) {
                //編集済みに設定
                editLogic.mBtnEdit = true;
            } else {
                showPermissionRationale(PermissionManager.PERMISSION.CONTACTS);
            }
        });

        //決定ボタン
        Button decisionButton = findViewById(R.id.decisionButton);
        // All four inputs are read from the views at tap time, so they include a switch that a
        // permission denial has turned back on.
        decisionButton.setOnClickListener(v -> {
            hideKeyboard();
            String name = ((EditText) findViewById(R.id.userName)).getText().toString();
            String selfIntro = ((EditText) findViewById(R.id.userSelfIntro)).
                    getText().toString();
            boolean keywordDenyChecked = ((SwitchCompat) findViewById(R.id.keywordDenySwitch)).isChecked();
            boolean friendAddition = ((SwitchCompat) findViewById(R.id.autoFriendAddition)).
                    isChecked();
            //連絡先変更フラグ
            UserInfo userInfo = loginLogic.getUserInfo();
            // contactsPermissionNeeded is set only here, when the stored setting is on and the
            // user saves with it off; it then stays true for the life of the activity and makes
            // onProfileClose reset the contacts sync flag.
            if (userInfo != null && userInfo.isDenyPhone()) {
                if (!friendAddition) {
                    contactsPermissionNeeded = true;
                }
            }
            // With no text or switch edits, the progress dialog is shown and saving is left to
            // editLogic.saveProfile; this test reads only mBtnEdit, so pictureChanged alone does
            // not lead to the request below.
            if (!editLogic.mBtnEdit) {
                //変更なし
                EditProfileListener listener = editLogic.profileView;
                if (listener != null) {
                    listener.onProfileSaved();
                }
                editLogic.saveProfile();
            } else {
                //ユーザ名未入力チェック(全角スペースも空白として扱う)
                boolean hasName;
                if (name.replaceAll("\u3000", " ").trim().isEmpty()) {
                    editLogic.profileView.onProfileRefresh();
                    hasName = false;
                } else {
                    hasName = true;
                }
                if (hasName) {
                    //空の自己紹介は空白1文字で送信
                    String sendSelfIntro = selfIntro.isEmpty() ? " " : selfIntro;
                    EditProfileListener listener = editLogic.profileView;
                    if (listener != null) {
                        // The progress dialog is shown before the request is built;
                        // onProfileCancel and onProfileClose both dismiss it through hideProgress.
                        listener.onProfileSaved();
                    }
                    // The callback receives editLogic and the entered values, so the response to
                    // this request is handled there rather than in this class.
                    PostRequest request = RequestFactory.createPostRequest(
                            new ProfileSaveCallback(editLogic, name, selfIntro, keywordDenyChecked, friendAddition));
                    // The body holds the user ID, the name, the intro, the keyword switch as
                    // "hidden" and a fixed res_code of 1, plus the common parameters from
                    // VersionCheckListenerManager; the friend-addition switch goes only to the
                    // callback.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("user_id", MainUserData.getInstance().userId);
                        object.put("user_name", name);
                        object.put("self_intro", sendSelfIntro);
                        object.put("hidden", keywordDenyChecked);
                        object.put("res_code", 1);
                        VersionCheckListenerManager.addCommonParams(object);
                    } catch (JSONException e) {
                        // put throws JSONException only for a null key or a non-finite number,
                        // which these literal keys and values do not produce; it is rethrown
                        // unchecked.
                        throw new RuntimeException(e);
                    }
                    // When the payload comes back null no request is sent, and onProfileCancel
                    // shows the connection-error dialog and clears the progress dialog opened
                    // above.
                    String payload = TextUtils2.decodeText(object.toString());
                    if (payload == null) {
                        EditProfileListener errorListener = editLogic.profileView;
                        if (errorListener != null) {
                            errorListener.onProfileCancel();
                        }
                    } else {
                        ((AsyncPostRequest) request).execute(ApiEndpoints.UPDATE_PROFILE, payload);
                    }
                }
            }
        });

        //プロフィール編集処理にプロファイル変更無しを通知
        editLogic.mBtnEdit = false;
        // Clears the edit flags before the first display; onProfileReset clears them again after
        // filling the fields, since its setText calls fire the text watchers.
        editLogic.pictureChanged = false;
        //各Viewにプロファイル表示要求
        EditProfileListener listener = editLogic.profileView;
        if (listener != null) {
            // onCreate runs on the UI thread, so the runOnUiThread inside onProfileReset runs its
            // body at once and the fields are filled before onCreate returns.
            listener.onProfileReset();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        //フォーカス変化時
        super.onWindowFocusChanged(hasFocus);

        // View heights are zero until layout has run, so the buttons are sized on the first focus
        // change rather than in onCreate; buttonHeightSet makes this happen once.
        if (!buttonHeightSet) {
            //ボタンの高さをLayoutの高さに合わせる
            RelativeLayout keywordDenyLayout = findViewById(R.id.keywordDenyLayout);
            Button keywordDenyButton = findViewById(R.id.keywordDenyButton);
            // Each row button is made as tall as its row layout.
            keywordDenyButton.setHeight(keywordDenyLayout.getHeight());

            RelativeLayout addFriendLayout = findViewById(R.id.addFriendLayout);
            Button addFriendButton = findViewById(R.id.autoFriendAdditionButton);
            addFriendButton.setHeight(addFriendLayout.getHeight());
            buttonHeightSet = true;
        }

        // Re-applies the custom icon on each focus change when one is set.
        if (iconBitmap != null) {
            ImageView userIcon = findViewById(R.id.userIcon);
            userIcon.setImageBitmap(iconBitmap);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        //Activity廃棄時

        //Bitmapを破棄
        if (iconBitmap != null) {
            // The bitmap is recycled before the listener is removed; a recycled bitmap cannot be
            // drawn, so iconBitmap must not be used after this.
            iconBitmap.recycle();
        }
        //プロフィール編集処理からVIEWを削除
        editLogic.setListener(null);

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        //一時停止時
        if (Log.isEnabled()) {
            Log.warn("EditProfileActivity", "onPause");
        }
        super.onPause();

        //プログレスダイアログ
        CommonVariable.getInstance().dismissProgressDialog(this);
        //ダイアログ
        if (dialog != null) {
            // Dismissing on pause and clearing the field stops the dialog outliving the window,
            // and lets the duplicate checks in the show methods open a new one later.
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        //アクセス許可設定変更時
        if (Log.isEnabled()) {
            Log.warn("EditProfileActivity", "onRequestPermissionsResult");
        }
        // These requests are made by PermissionManager.requestPermission when a rationale dialog
        // is confirmed.
        switch (requestCode) {
            // An empty grantResults array counts as a denial, which turns the friend-addition
            // switch back on.
            case 3:
                //連絡先へのアクセス許可変更時
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //許可された場合は保存
                    editLogic.mBtnEdit = true;
                } else {
                    //拒否された場合は元に戻す
                    ((SwitchCompat) findViewById(R.id.autoFriendAddition)).setChecked(true);
                }
                break;
            // Picking restarts after this result; cameraPermissionRequested is already true, so
            // pickProfileImage goes straight to the chooser and adds the camera option only if the
            // permission is now granted.
            case 4:
                //カメラ・ギャラリーpending済み画像取得開始
                pickProfileImage();
                break;
            default:
                // Any other request code goes to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //オプションメニュー選択時
        int id = item.getItemId();

        // The toolbar up arrow is handled like the back key, so both go through onProfileBack and
        // may ask to save.
        if (id == android.R.id.home) {
            //プロフィール編集処理に戻る通知
            EditProfileListener listener = editLogic.profileView;
            if (listener != null) {
                listener.onProfileBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //キー処理送出
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only ACTION_DOWN of the back key is consumed and routed to onProfileBack; other keys
            // and the matching ACTION_UP go on to the base dispatch.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    //戻るボタン押下時
                    EditProfileListener listener = editLogic.profileView;
                    if (listener != null) {
                        listener.onProfileBack();
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfileRefresh() {
        //ユーザ名未入力エラー

        //ダイアログ表示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped when finishing or when a dialog is already held in the field, so
                // repeated empty-name saves open at most one; the confirm button clears the field
                // so the next error can show.
                if (isFinishing()) {
                    return;
                }
                //重複表示チェック
                if (dialog != null) {
                    return;
                }
                dialog = CommonVariable.getInstance().showConfirmDialog(EditProfileActivity.this,
                        R.string.edit_profile_no_name_error_title,
                        R.string.edit_profile_no_name_error_message,
                        v -> {
                            //ダイアログ消去
                            dialog = null;
                        });
                dialog.show();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfileReset() {
        //プロファイルデータ再表示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //画像
                Bitmap bitmap = CommonVariable.getInstance().loadUtilBitmap(MainUserData.getInstance().userId);
                // A stored icon for the user ID becomes iconBitmap and counts as a custom icon;
                // without one, a letter icon is drawn from the name but iconBitmap stays null, so
                // the name watcher may redraw it later.
                if (bitmap != null) {
                    //iconData取り出し成功
                    iconBitmap = bitmap;
                } else {
                    //保存済みアイコンなし
                    bitmap = CommonVariable.getInstance().createColorIcon(MainUserData
                            .getInstance().userId, MainUserData.getInstance().name);
                }
                ImageView userIcon = findViewById(R.id.userIcon);
                userIcon.setImageBitmap(bitmap);

                //ユーザ名初期値
                if (MainUserData.getInstance().name != null && !MainUserData.getInstance().name.isEmpty()) {
                    // Kept in step with the name set below, so the watcher does not redraw the
                    // letter icon for an unchanged first character.
                    initialChar = MainUserData.getInstance().name.substring(0, 1);
                }
                //ユーザ名
                EditText userName = findViewById(R.id.userName);
                // This setText fires the name watcher, which marks the profile edited; the flags
                // are reset at the end of this run.
                userName.setText(MainUserData.getInstance().name);
                //自己紹介
                EditText userIntro = findViewById(R.id.userSelfIntro);
                userIntro.setText(MainUserData.getInstance().nickname);
                //キーワード拒否
                SwitchCompat keywordDeny = findViewById(R.id.keywordDenySwitch);
                keywordDeny.setChecked(MainUserData.getInstance().loggedIn);

                //フレンド自動追加
                UserInfo userInfo = loginLogic.getUserInfo();
                // With no UserInfo the friend-addition switch keeps its layout default.
                if (userInfo != null) {
                    SwitchCompat autoFriendAddition = findViewById(R.id.autoFriendAddition);
                    autoFriendAddition.setChecked(userInfo.isDenyPhone());
                }
                // Must come after the setText calls above; otherwise the watchers would leave the
                // screen marked as edited and back would ask to save unchanged data.
                editLogic.mBtnEdit = false;
                editLogic.pictureChanged = false;
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getIcon() {
        // Returns null when no custom icon is set, so a letter icon is never converted to bytes
        // here.
        byte[] iconData = null;
        //アイコンデータ取得

        if (iconBitmap != null) {
            //アイコン取得
            iconData = AppUtils.bitmapToBytes(iconBitmap);
        }
        return iconData;
    }

    /**
     * カメラ・ギャラリーから画像を選択
     */
    public final void pickProfileImage() {
        // pickingImage blocks a second chooser while one is pending; it is cleared in
        // onActivityResult for request 0, or when this method returns early for the rationale.
        if (pickingImage) {
            return;
        }
        pickingImage = true;

        final boolean granted = PermissionManager.hasPermission(this, PermissionManager.PERMISSION.CAMERA);
        // Only the first call checks the camera permission up front; without it the rationale is
        // shown and this pick is abandoned. Later calls go on regardless and leave the camera out
        // of the chooser while permission is still missing.
        if (!cameraPermissionRequested) {
            cameraPermissionRequested = true;
            if (!granted) {
                showPermissionRationale(PermissionManager.PERMISSION.CAMERA);
                pickingImage = false;
                return;
            }
        }

        //カメラ・ギャラリー呼び出し 画像選択
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The chooser is built and started on a new thread, using the granted value read
                // before the thread starts.
                final Intent galleryIntent = new Intent(Intent.ACTION_PICK);
                galleryIntent.setType("image/*");
                Intent chooser = Intent.createChooser(galleryIntent, "Pick Image");
                // With camera permission the chooser also offers a capture into a new file in the
                // camera directory, named from System.currentTimeMillis() plus ".jpg".
                if (granted) {
                    String fileName = System.currentTimeMillis() + ".jpg";
                    File imageDir = AppUtils.getCameraDir(EditProfileActivity.this);
                    File currentImageFile = new File(imageDir, fileName);
                    // captureUri is set on a worker thread and read in onActivityResult. Camera
                    // apps often return no data, so this stored URI is the fallback; it is the
                    // file's own URI, as only the app's trim screen reads it.
                    captureUri = Uri.fromFile(currentImageFile);
                    final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera app writes to the URI from AppUtils.getCameraOutputUri, while
                    // captureUri above keeps a file URI for the same file.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, AppUtils.getCameraOutputUri(EditProfileActivity.this, currentImageFile));
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
                }
                // Request code 0 routes the result to the image-selection branch of
                // onActivityResult.
                startActivityForResult(chooser, 0);
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent reData) {
        //Activity開始結果
        super.onActivityResult(requestCode, resultCode, reData);

        if (requestCode == 0) {
            //画像選択時

            pickingImage = false;
            // A cancelled pick clears captureUri so a stale capture path is not reused by a later
            // pick.
            if (resultCode != RESULT_OK) {
                if (captureUri != null) {
                    captureUri = null;
                }
                return;
            }
            Uri seletedImageUri = null;
            // Data returned by the picker wins over captureUri; captureUri is used when the result
            // carries no data, as with a capture written to EXTRA_OUTPUT.
            if (reData != null && reData.getData() != null) {
                seletedImageUri = reData.getData();
            } else if (captureUri != null) {
                seletedImageUri = captureUri;
            }
            // With neither source there is nothing to trim, and the pick ends with only a log
            // line.
            if (seletedImageUri == null) {
                if (Log.isEnabled()) {
                    Log.log("getdata", "null2");
                }
                return;
            }
            //画像トリミング開始
            Intent previousIntent = new Intent(getApplicationContext(), TrimActivity.class);
            // Asks TrimActivity for a 128 by 128 image with a 1:1 aspect and an oval outline;
            // request code 1 brings its result back to the branch below.
            final int size = 128;
            previousIntent.setData(seletedImageUri);
            previousIntent.putExtra("outputX", size);
            previousIntent.putExtra("outputY", size);
            previousIntent.putExtra("aspectX", 1);
            previousIntent.putExtra("aspectY", 1);
            previousIntent.putExtra("drawOval", true);
            previousIntent.putExtra("scale", true);
            previousIntent.putExtra("return-data", true);
            previousIntent.putExtra("savepath", "");
            startActivityForResult(previousIntent, 1);
        } else if (requestCode == 1) {
            //画像トリミング時

            if (resultCode != RESULT_OK) {
                return;
            }
            //アイコン変更
            Bitmap bitmap = ((BaseApplication) getApplication()).takePendingBitmap();
            final int bitmapWidth = bitmap.getWidth();
            final int bitmapHeight = bitmap.getHeight();
            // Draws the trimmed image through a circle mask centred on the bitmap: for 128 by 128
            // the centre is (64, 64) with radius 64, so the circle touches all four edges.
            ShapeMaskRenderer renderer = new ShapeMaskRenderer(bitmapWidth, bitmapHeight);
            renderer.paint.setAntiAlias(true); // 画像を滑らかに描画する
            renderer.setCircle(bitmapWidth / 2, bitmapHeight / 2, bitmapWidth / 2);
            renderer.canvas.drawBitmap(bitmap, 0, 0, null);
            // The masked result replaces iconBitmap, so getIcon and onProfileError now use the
            // circular image and the name watcher stops redrawing the letter icon.
            iconBitmap = renderer.createMaskedBitmap();
            ImageView userIcon = findViewById(R.id.userIcon);
            userIcon.setImageBitmap(iconBitmap);
            //アイコン変更の通知
            editLogic.pictureChanged = true;
        }
    }

    /**
     * アクセス許可の説明ダイアログを表示
     */
    public final void showPermissionRationale(final PermissionManager.PERMISSION permission) {
        // Does nothing while a dialog is showing or the activity is finishing, so repeated taps
        // cannot stack rationale dialogs.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        //必要な説明用メッセージ
        final int message;
        switch (permission) {
            case CONTACTS:
                message = R.string.request_permission_contacts_force;
                break;
            case CAMERA:
                message = R.string.request_permission_camera;
                break;
            // Only CONTACTS and CAMERA have a message; any other permission returns with no dialog
            // and no request.
            default:
                return;
        }

        // The system permission request is made only after the user confirms this dialog; the
        // field is cleared first so a later dialog is not blocked.
        dialog = CommonVariable.getInstance().showConfirmDialog(this,
                R.string.request_permission_title,
                message,
                v -> {
                    //ダイアログ消去
                    dialog = null;
                    //説明後アクセス許可設定依頼
                    PermissionManager.requestPermission(EditProfileActivity.this, permission);
                });
        dialog.show();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfileBack() {
        //プロフィール編集処理の戻る要求時

        //プロファイル変更の有無を取得
        final boolean changed = editLogic.mBtnEdit || editLogic.pictureChanged;
        if (changed) {
            //プロファイルが変更されていた場合は保存するかの確認
            runOnUiThread(new EditProfileBackRunnable(this));
        } else {
            //画面を終了
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void moveToScene(EditProfileLogic.NEXT_SCENE nextScene) {
        //プロフィール編集処理の次の処理要求時

        //次の処理通知
        switch (nextScene) {
            // MAIN_TAB closes this screen; the completion dialog's confirm button sends it.
            case MAIN_TAB:
                //画面を終了
                finish();
                break;
            // GALLERY is sent by the icon tap.
            case GALLERY:
                //カメラ・ギャラリー選択へ移行
                pickProfileImage();
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfileSaved() {
        //プログレスダイアログ表示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped once the activity is finishing.
                if (isFinishing()) {
                    return;
                }
                CommonVariable.getInstance().showProgressDialog(EditProfileActivity.this);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfileError() {
        //アイコンデータを保存しキャッシュを破棄
        CommonVariable.getInstance().saveUtilData(MainUserData.getInstance().userId,
                iconBitmap != null ? AppUtils.bitmapToBytes(iconBitmap) : null);
        // The icon bytes, or null with no custom icon, were stored under the user ID just before;
        // Picasso's cached copy of that file is then invalidated so later loads read the stored
        // data.
        File iconFile = new File(CommonVariable.getInstance()
                .getUtilPath(MainUserData.getInstance().userId));
        Picasso.get().invalidate(iconFile);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Deprecated
    public void showProfile(UserData user) {
        //アプリケーションコンテキストの取得
        Context context = getApplicationContext();
        // Writes the given user into the local database as friend data; the screen's views are not
        // touched.
        SqliteWrapper.getInstance().updateFriendData(context, user);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfileClose() {
        //プロファイル保存完了
        if (Log.isEnabled()) {
            Log.warn("EditProfileActivity", "saveMainUserData");
        }
        // データをDBに保存
        long userId = MainUserData.getInstance().userId;
        // Rebuilds the main user's record from MainUserData, whose nickname is what this screen
        // shows as the self-introduction, and stores it with addFriendData.
        String name = MainUserData.getInstance().name;
        String nickname = MainUserData.getInstance().nickname;
        UserData mainUserData = new UserData(userId, name, "", nickname, 2);
        if (Log.isEnabled()) {
            AppUtils.logDebugLong("saveMainUserData", userId, "EditProfileActivity");
        }
        SqliteWrapper.getInstance().addFriendData(getApplicationContext(), mainUserData);

        // Set when the user saved with friend addition turned off after it had been on; in that
        // case the contacts sync flag is reset.
        if (contactsPermissionNeeded) {
            //連絡先データ再同期
            ContactSync.resetSyncFlag();
        }

        //ダイアログ表示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //プログレスダイアログ消去
                hideProgress(EditProfileActivity.this);

                // The progress dialog is dismissed before the finishing check, so it is cleared
                // even when no completion dialog follows.
                if (isFinishing()) {
                    return;
                }
                //重複表示チェック
                if (dialog != null) {
                    return;
                }
                // Confirming the completion dialog asks the listener to move to MAIN_TAB, which
                // finishes the activity.
                dialog = CommonVariable.getInstance().showConfirmDialog(EditProfileActivity.this,
                        R.string.edit_profile_completed_dialog_title,
                        R.string.edit_profile_completed_dialog_message,
                        v -> {
                            //ダイアログ消去
                            dialog = null;
                            //画面を終了
                            EditProfileListener listener = editLogic.profileView;
                            if (listener != null) {
                                listener.moveToScene(EditProfileLogic.NEXT_SCENE.MAIN_TAB);
                            }
                        });
                dialog.show();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onProfileCancel() {
        //通信エラー

        //ダイアログ表示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //プログレスダイアログ消去
                hideProgress(EditProfileActivity.this);

                // Same guards as the completion dialog: no dialog while finishing or while another
                // is held.
                if (isFinishing()) {
                    return;
                }
                //重複表示チェック
                if (dialog != null) {
                    return;
                }
                // The connection-error dialog only clears the field; the screen stays open with
                // the entered values so the user can save again.
                dialog = CommonVariable.getInstance().showConfirmDialog(EditProfileActivity.this,
                        R.string.connection_error_dialog_title,
                        R.string.connection_error_dialog_message,
                        v -> {
                            //ダイアログ消去
                            dialog = null;
                        });
                dialog.show();
            }
        });
    }

    /**
     * プログレスダイアログを終了
     */
    public static void hideProgress(EditProfileActivity activity) {
        // Static so callers can dismiss the progress dialog for a given activity; onPause makes
        // the same CommonVariable call directly.
        CommonVariable.getInstance().dismissProgressDialog(activity);
    }
}
