/*
 * Runs the app's startup screen. It settles the push-token state and secures storage permission.
 * On Android 10 and later it also moves files out of the legacy storage directory. It then either
 * logs in automatically with the saved credentials or only checks the version when none are saved.
 * Navigation to the PIN lock, main tab or welcome screen is wrapped in a Runnable and passed to
 * runWhenReady, which parks it until authReady is true. saveMainUserAndStart and markAuthReady set
 * mainUserSaved and authReady inside blocks synchronized on loginLogic, and each calls
 * tryLoginIfReady, so device registration starts once the later of the two is set. The other
 * interface methods read and write users, rooms and chat logs through SqliteWrapper and
 * CommonVariable on behalf of the login loader.
 */
package com.veldevo.welvorix.android.task.splash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.chat.ChatEventHandler;
import app.shared.lib.core.callback.DataStoreListener;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.StartupDataLoader;
import app.model.ConnectionListener;
import app.model.PresentListener;
import app.model.VersionCheckListenerManager;
import app.storage.Log;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.ui.common.file.CopyFileVisitor;
import app.ui.common.file.DeleteFileVisitor;
import app.contacts.ContactSync;
import app.db.SqliteWrapper;
import app.friend.invite.dialog.FileDataManager;
import app.friend.list.adapter.FriendListAdapter;
import app.splash.startup.DeletedFileRecorder;
import app.splash.startup.FcmTokenReceiver;
import app.splash.startup.SplashStateListener;
import app.splash.startup.StoragePermissionClickListener;
import app.util.AppUtils;


import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.permission.PermissionManager.PERMISSION;
import com.veldevo.welvorix.android.task.main.MainTabActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.task.pin.PinLockActivity;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.userdata.LoginInfo;
import com.veldevo.welvorix.core.userdata.UserInfo;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.veldevo.welvorix.android.permission.PermissionManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class SplashActivity extends AllBaseActivity implements ConnectionListener, DataStoreListener, PresentListener {

    /**
     * Created in onCreate when a token is already stored or when no token of either kind exists;
     * it is registered for the "fcm_token_received" local broadcast and unregistered in onDestroy,
     * and stays null on the GCM-to-FCM path.
     */
    public BroadcastReceiver fcmTokenReceiver;
    public AlertDialog permissionDialog;
    /**
     * These four values are copied from the launching intent in onCreate and forwarded unchanged
     * as extras to the next screen; -1 and false mean the intent carried no such extra.
     */
    public long roomId = -1L;
    public int postType = -1;
    public boolean fromGcm = false;
    public boolean fromShare = false;
    /**
     * Set by saveMainUserAndStart after the signed-in user has been loaded, and read together with
     * authReady in tryLoginIfReady.
     */
    public boolean mainUserSaved = false;
    /**
     * True once a push token is available, either already stored at onCreate or delivered later
     * through markAuthReady; while it is false, runWhenReady parks navigation instead of running
     * it.
     */
    public boolean authReady = false;
    /**
     * Holds at most one deferred navigation; a later runWhenReady call made before authReady
     * replaces an earlier one.
     */
    public Runnable pendingRunnable = null;
    /**
     * Permission whose explanatory dialog was requested but not yet answered; it is set in
     * showPermissionDialog, cleared only by the dialog's button, and used by onResume to show the
     * dialog again after onPause dismissed it.
     */
    public PERMISSION pendingPermission = null;

    /**
     * Holds the saved login info and user info, and doubles as the lock object guarding the
     * readiness flags and pendingRunnable; it reaches the next screen through
     * LogicManager.registerLogic.
     */
    public final LoginLogic loginLogic = new LoginLogic(new EmptyPlaceholder(), new LoginDataExceptionListener());
    /**
     * Performs the automatic login; this activity is assigned as its cacheStore and passed twice
     * to its login call.
     */
    public final StartupDataLoader startCheck = new StartupDataLoader();

    /**
     * Reads the stored value through getReportDate; removeUser writes it through setReportDate.
     */
    @Override
    public long getSavedRoomId() {
        return SqliteWrapper.getInstance().getReportDate(getApplicationContext());
    }

    @Override
    public void onPresent() {
        // Posted to the UI thread because the camera check may show a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // カメラのアクセス許可をチェック
                if (!PermissionManager.hasPermission((Context) SplashActivity.this, PERMISSION.CAMERA2)) {
                    // Without the permission, the explanatory dialog is offered only when the
                    // system says a rationale should be shown; if showPermissionDialog declines,
                    // for example because another dialog is visible, startup continues at once
                    // without waiting for an answer.
                    if (PermissionManager.shouldShowRationale(SplashActivity.this, PERMISSION.CAMERA2)) {
                        if (!showPermissionDialog(PERMISSION.CAMERA2)) {
                            saveMainUserAndStart();
                        }
                    } else {
                        saveMainUserAndStart();
                    }
                } else {
                    // 許可されている
                    saveMainUserAndStart();
                }
            }
        });
    }

    /**
     * 外部ストレージのデータを移行してからログイン処理を始める
     */
    public final void migrateStorageAndLogin() {
        // The migration runs only on API level 29 and later; older devices go straight to the
        // common startup steps below. Any exception is printed and swallowed, and the finally
        // block dismisses the progress dialog, so a failed migration still continues into login.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Labelled block so that a failed mkdirs can break out of the try, skipping the copy
            // while still running finally and the rest of startup.
            migration:
            try {
                CommonVariable.getInstance().showProgressDialog(this);
                File oldDir = new File(AppUtils.getLegacyStorageDir());
                // A missing legacy directory means there is nothing to move.
                if (!oldDir.exists()) {
                    if (Log.isEnabled()) Log.warn("migrateExternalStorage", "migrated.");
                } else {
                    File newDir = new File(AppUtils.getStorageDir(getApplicationContext()));
                    if (Log.isEnabled()) Log.warn("migrateExternalStorage", "oldDir: " + oldDir);
                    if (Log.isEnabled()) Log.warn("migrateExternalStorage", "newDir: " + newDir);
                    Path newPath = newDir.toPath();
                    Path oldPath = oldDir.toPath();
                    DeleteFileVisitor deleteFileVisitor = new DeleteFileVisitor();
                    CopyFileVisitor copyFileVisitor = new CopyFileVisitor(oldPath, newPath);
                    // Order matters: the destination is emptied first so stale files cannot mix
                    // with the copy, then the legacy tree is copied and downloads are moved. Only
                    // after that is the legacy tree walked with the delete visitor, so if the copy
                    // throws, control jumps to catch and the originals are kept.
                    if (!newDir.exists()) {
                        if (!newDir.mkdirs()) {
                            if (Log.isEnabled()) Log.debug("migrateExternalStorage", "create newDir failure.");
                            break migration;
                        } else {
                            if (Log.isEnabled()) Log.warn("migrateExternalStorage", "create newDir success.");
                        }
                    } else {
                        if (Log.isEnabled()) Log.warn("migrateExternalStorage", "newDir is already exists.");
                    }
                    // 移行先のパスにあるファイルを全部消す
                    Files.walkFileTree(newPath, deleteFileVisitor);
                    // 移行先のパスにコピーする
                    Files.walkFileTree(oldPath, copyFileVisitor);
                    // ダウンロードフォルダに移動する
                    CommonVariable.getInstance().migrateDownloadDir(this);
                    // 今まで保存されていたパスのデータを全て消す
                    Files.walkFileTree(oldPath, deleteFileVisitor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CommonVariable.getInstance().dismissProgressDialog(this);
            }
        }
        // アイコンを保存しておく
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.welvorix_icon);
        // The app icon is stored as bytes under StartupDataLoader.systemUserId; decodeResource can
        // return null, in which case nothing is saved.
        if (bmp != null) {
            byte[] data = AppUtils.bitmapToBytes(bmp);
            CommonVariable.getInstance().saveUtilData(StartupDataLoader.systemUserId, data);
        }
        // ログイン情報を読み込み
        loginLogic.load();
        // フィルタフォルダの中身を消す
        String path = AppUtils.getBaseDir() + "Filter";
        // Clears the Filter folder under the base directory on every startup, then starts
        // DeletedFileRecorder on its own thread, which runs alongside the rest of startup.
        FileDataManager.deleteRecursively(new File(path));
        new Thread(new DeletedFileRecorder(this)).start();
        // グループルームでのファイル送信の可否を設定しておく
        ChatEventHandler contextProvider = WelvorixLogic.getInstance().eventHandler;
        // The group-room file-sending flag defaults to off. It becomes true only when
        // system_master holds a row named send_file_in_group_room whose value is 1. A missing
        // event handler, no readable database, no row, or any other value such as 0 or 2 leaves it
        // false.
        long sendFileSetting = 0L;
        if (contextProvider != null) {
            ChatEventHandler androidContextProvider = contextProvider;
            SQLiteDatabase database = SqliteWrapper.getInstance().openReadableDatabase(androidContextProvider.getContext());
            if (database != null) {
                Cursor cursor = database.rawQuery("SELECT value FROM system_master WHERE (name = '"
                        + "send_file_in_group_room" + "') LIMIT 1;", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        sendFileSetting = cursor.getLong(0);
                    }
                    cursor.close();
                }
            }
        }
        RoomLogic.sendFileInGroupRoomEnabled = (sendFileSetting == 1L);
        if (Log.isEnabled()) Log.warn("SplashActivity", "enabledSendFileInGroupRoom:" + RoomLogic.sendFileInGroupRoomEnabled);
        // ユーザーIDをセット
        try {
            // getLoginInfo can be null on a fresh install; the resulting exception, like any
            // failure from Crashlytics, is caught so startup continues.
            FirebaseCrashlytics.getInstance().setUserId(loginLogic.getLoginInfo().getUuid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // バージョンをセット
        LoginLogic.versionChecked = false;
        // Resets the version-check flag and publishes the build number through
        // VersionCheckListenerManager.version; the same number goes to checkVersion below when no
        // saved login exists.
        int version = VersionCheckListenerManager.version = BaseApplication.instance.getBuildNumber();
        // 自動ログイン処理へ
        LoginInfo loginInfo = loginLogic.getLoginInfo();
        // A saved, non-empty login ID selects automatic login; a null info, a null ID or an empty
        // string falls through to the version check.
        if (loginInfo != null && loginInfo.getLoginId() != null && !loginInfo.getLoginId().isEmpty()) {
            // 自身の情報をメモリに読み込み
            loadMainUserData(false);
            startCheck.cacheStore = this;
            UserInfo userInfo = loginLogic.getUserInfo();
            // Contacts are synced before login unless no user info is loaded or the user info
            // reports that the phone was denied.
            if (userInfo != null && !userInfo.isDenyPhone()) {
                if (!PermissionManager.hasPermission((Context) this, PERMISSION.CONTACTS)) {
                    showPermissionDialog(PERMISSION.CONTACTS);
                    // Login is postponed here and resumes from onRequestPermissionsResult after
                    // the user answers the contacts request.
                    return;
                }
                if (Log.isEnabled()) Log.log("SplashActivity", "savePhoneNumbers");
                ContactSync.syncContacts(getApplicationContext());
            }
            startCheck.login(loginInfo.getLoginId(), loginInfo.getPassword(), loginInfo.getUuid(), null, "", false, true, loginLogic, this, this);
        } else {
            // Without saved credentials only the version is checked, using the stored push token;
            // SplashStateListener receives the outcome.
            LoginLogic.checkVersion(version, CommonVariable.getFcmToken(getApplicationContext()), "", false, new SplashStateListener(this));
        }
    }

    @Override
    public void removeUser(long id) {
        Context appContext = getApplicationContext();
        // Stores the id through setReportDate, the same store that getSavedRoomId reads from.
        SqliteWrapper.getInstance().setReportDate(appContext, id);
    }

    @Override
    public ArrayList<ChatLogData> loadChatLogs(long roomId) {
        // Delegates to getMyChatLogs with the fixed arguments false, 100 and -1 plus the room id.
        return SqliteWrapper.getInstance().getMyChatLogs(getApplicationContext(),
                false, 100L, -1L, roomId);
    }

    /**
     * 利用者情報をメモリに読み込む
     */
    public final void loadMainUserData(boolean skipDbSync) {
        // 同期不要ならそのまま何もせず返る
        if (skipDbSync) {
            // When skipDbSync is true, MainUserData is left exactly as it is.
            return;
        }
        // Copies the signed-in user's row, looked up by the login info's user id, into the
        // MainUserData singleton. It sets the id, the name only when it is non-null so an existing
        // in-memory name survives, the nickname from the self-intro column, and the stamp list. A
        // missing login info or row leaves the singleton unchanged.
        if (Log.isEnabled()) Log.warn("SplashActivity", "getMainUserData");
        LoginInfo loginInfo = loginLogic.getLoginInfo();
        if (loginInfo != null) {
            UserData userData = SqliteWrapper.getInstance().getPairedUserData(getApplicationContext(), loginInfo.getUserId());
            if (userData != null) {
                MainUserData.getInstance().setUserId(userData.getId());
                MainUserData mainUserData = MainUserData.getInstance();
                String name = userData.getName();
                if (name != null) {
                    mainUserData.name = name;
                }
                MainUserData.getInstance().setNickname(userData.getSelfIntro());
                MainUserData.getInstance().stamps = SqliteWrapper.getInstance().getStampDataList(getApplicationContext());
            }
        }
    }

    /**
     * 自身の情報をSQLiteに保存する
     */
    public final void saveMainUserAndStart() {
        // 利用者データの読み込み完了を記録
        synchronized (SplashActivity.this.loginLogic) {
            // The flag is set and checked under the loginLogic lock before the database write, so
            // device registration can begin as soon as the push token is also ready.
            SplashActivity.this.mainUserSaved = true;
            tryLoginIfReady();
        }
        // 利用者データをDBに保存
        long userId = MainUserData.getInstance().userId;
        String name = MainUserData.getInstance().name;
        String nickname = MainUserData.getInstance().nickname;
        // Writes the in-memory user back as a friend row with type 2 and an empty second string,
        // then reloads the stamps from the database.
        UserData userData = new UserData(userId, name, "", nickname, 2);
        if (Log.isEnabled()) Log.warn("SplashActivity", "saveMainUserData:" + userId);
        Context appContext = getApplicationContext();
        SqliteWrapper.getInstance().addFriendData(appContext, userData);
        MainUserData.getInstance().stamps = SqliteWrapper.getInstance().getStampDataList(appContext);
        synchronized (SplashActivity.this.loginLogic) {
            // Builds the final navigation: the PIN lock screen when the loaded user info has PIN
            // lock on, otherwise the main tab. It is queued through runWhenReady, so it waits for
            // authReady.
            Runnable runWith = new Runnable() {
                @Override
                public void run() {
                    Intent intent;
                    UserInfo userInfo = SplashActivity.this.loginLogic.getUserInfo();
                    if (userInfo != null && userInfo.isPinLock()) {
                        intent = new Intent(getApplicationContext(), PinLockActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), MainTabActivity.class);
                    }
                    // Both loginLogic and startCheck are handed over through
                    // LogicManager.registerLogic, along with the deep-link values read in
                    // onCreate.
                    intent.putExtra("login_logic", LogicManager.instance.registerLogic(SplashActivity.this.loginLogic));
                    intent.putExtra("start_check_logic", LogicManager.instance.registerLogic(SplashActivity.this.startCheck));
                    intent.putExtra("room_id", SplashActivity.this.roomId);
                    intent.putExtra("post_type", SplashActivity.this.postType);
                    intent.putExtra("from_gcm", SplashActivity.this.fromGcm);
                    intent.putExtra("from_share", SplashActivity.this.fromShare);
                    startActivity(intent);
                    // finish removes the splash screen from the back stack, so Back from the next
                    // screen does not return here.
                    finish();
                }
            };
            runWhenReady(runWith);
        }
    }

    /**
     * FCMトークン取得後の処理
     */
    public final void markAuthReady() {
        // Called from the token success listener in onCreate. Setting authReady, trying
        // registration and replaying parked navigation all happen under one lock, so no other
        // locked runWhenReady call can slip in between the flag change and the replay. Example: if
        // saveMainUserAndStart already parked the main-tab Runnable, runWhenReady(null) now runs
        // it on the UI thread.
        synchronized (SplashActivity.this.loginLogic) {
            SplashActivity.this.authReady = true;
            tryLoginIfReady();
            // No replay happens once the activity is finishing.
            if (!isFinishing()) {
                runWhenReady(null);
            }
        }
    }

    /**
     * ウェルカム画面へ遷移する
     */
    public final void goToWelcome() {
        // Queues navigation to the welcome screen, passing only loginLogic; it waits for authReady
        // like every other destination.
        synchronized (SplashActivity.this.loginLogic) {
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                    intent.putExtra("login_logic", LogicManager.instance.registerLogic(SplashActivity.this.loginLogic));
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    /**
     * 利用者データの保存とトークン取得が両方済んだら端末を登録する
     */
    public final void tryLoginIfReady() {
        if (Log.isEnabled() && SplashActivity.this.mainUserSaved) {
            boolean ready = SplashActivity.this.authReady;
        }
        // Registration needs both the saved user and a push token; with only one flag set nothing
        // happens, and the later of saveMainUserAndStart and markAuthReady performs it.
        if (SplashActivity.this.mainUserSaved && SplashActivity.this.authReady) {
            LoginLogic.registerDevice(CommonVariable.getFcmToken(getApplicationContext()), "", false);
        }
    }

    @Override
    public int getRoomType(long roomId) {
        // Answers with the value of getLatestPostId for the same room id.
        return SqliteWrapper.getInstance().getLatestPostId(getApplicationContext(), roomId);
    }

    @Override
    public boolean hasRoomData(long roomId) {
        return SqliteWrapper.getInstance().hasRoomData(getApplicationContext(), roomId);
    }

    /**
     * onCreate first settles the push-token state, then reads the deep-link extras, then sets the
     * layout and starts the storage-permission flow, which eventually reaches
     * migrateStorageAndLogin.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FCMトークンの状態を確認する
        String fcmToken = CommonVariable.getFcmToken(getApplicationContext());
        // A stored FCM token counts as ready immediately, and the receiver is still created and
        // registered.
        if (fcmToken != null) {
            // 登録済みなので認証済み扱いにする
            if (Log.isEnabled()) Log.warn("SplashActivity", "onCreate: \u30c8\u30fc\u30af\u30f3\u767b\u9332\u6e08\u307f");
            this.authReady = true;
            this.fcmTokenReceiver = new FcmTokenReceiver(this);
        } else {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String gcmToken = prefs.getString("registration_id", null);
            // When only an old GCM registration id exists, a fresh FCM token is fetched, stored
            // under fcm_token and reported through markAuthReady, which also replays any parked
            // navigation.
            if (gcmToken != null) {
                // GCMトークンはある → FCMトークンを取得する
                if (Log.isEnabled()) Log.warn("SplashActivity", "onCreate: \u30de\u30a4\u30b0\u30ec\u30fc\u30c8 GCM -> FCM");
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        sharedPreferences.edit().putString("fcm_token", instanceIdResult.getToken()).apply();
                        markAuthReady();
                    }
                });
            } else {
                // 初回起動 → FCMトークンが来るまでreceiverで待つ
                if (Log.isEnabled()) Log.warn("SplashActivity", "onCreate: \u521d\u56de\u8d77\u52d5(\u518d\u30a4\u30f3\u30b9\u30c8\u30fc\u30eb\u542b\u3080)");
                // With no token of either kind, authReady stays false and the receiver waits for
                // the local broadcast.
                this.fcmTokenReceiver = new FcmTokenReceiver(this);
            }
        }
        if (fcmTokenReceiver != null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(fcmTokenReceiver,
                    new IntentFilter("fcm_token_received"));
        }
        // Missing extras fall back to -1 and false.
        Intent fromGcmIntent = getIntent();
        roomId = fromGcmIntent.getLongExtra("room_id", -1L);
        postType = fromGcmIntent.getIntExtra("post_type", -1);
        fromGcm = fromGcmIntent.getBooleanExtra("from_gcm", false);
        fromShare = fromGcmIntent.getBooleanExtra("from_share", false);

        // Storage permission has three paths. If it is granted, migration and login run now. If
        // the system says no rationale is needed, the app's own explanatory dialog is shown first.
        // If a rationale is expected, the system request is made directly. Both request paths
        // continue in onRequestPermissionsResult.
        setContentView(R.layout.splash);
        // ストレージアクセス許可をチェック
        if (PermissionManager.hasPermission((Context) this, PERMISSION.STORAGE)) {
            // アクセス許可があるので実行
            migrateStorageAndLogin();
        } else if (!PermissionManager.shouldShowRationale(this, PERMISSION.STORAGE)) {
            showPermissionDialog(PERMISSION.STORAGE);
        } else {
            PermissionManager.requestPermission(this, PERMISSION.STORAGE);
        }
        // Icon preloading starts whichever permission path was taken.
        FriendListAdapter.preloadIcons(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        if (Log.isEnabled()) Log.warn("SplashActivity", "onDestroy");
        // Unregisters only when a receiver was created, matching the conditional registration in
        // onCreate.
        if (fcmTokenReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(fcmTokenReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (Log.isEnabled()) Log.warn("SplashActivity", "onPause");
        super.onPause();
        // The dialog is dismissed and dropped when the activity pauses; pendingPermission is kept
        // so onResume can show it again.
        if (permissionDialog != null) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; an empty array counts as denied.
        boolean permitted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode) {
            // Login continues whether or not the permission was granted: a grant syncs contacts
            // first, a denial stores the deny flag. Login info must exist by now, otherwise a
            // RuntimeException is thrown.
            case 3:
                if (permitted) {
                    if (Log.isEnabled()) Log.log("SplashActivity", "savePhoneNumbers");
                    ContactSync.syncContacts(getApplicationContext());
                } else {
                    // 拒否したのでフラグを設定
                    loginLogic.savePhoneDenyFlag(true);
                }
                // 自動ログイン処理へ
                LoginInfo loginInfo = loginLogic.getLoginInfo();
                if (loginInfo != null) {
                    startCheck.login(loginInfo.getLoginId(), loginInfo.getPassword(), loginInfo.getUuid(), null, "", false, true, loginLogic, this, this);
                } else {
                    throw new RuntimeException("loginInfo is null");
                }
                break;
            case 2:
                // A grant resumes the normal path; a denial shows an error dialog unless one is
                // already visible or the activity is finishing.
                if (permitted) {
                    migrateStorageAndLogin();
                } else {
                    boolean firstError = PermissionManager.shouldShowRationale(SplashActivity.this, PERMISSION.STORAGE);
                    if (permissionDialog != null && permissionDialog.isShowing()) {
                        break;
                    }
                    if (isFinishing()) {
                        break;
                    }
                    // The rationale answer picks the wording: true selects the plain error
                    // message, false the variant pointing to settings, and the same flag is passed
                    // to StoragePermissionClickListener.
                    int message = firstError ?
                            R.string.request_permission_storage_error_message : R.string.request_permission_storage_error_message_to_settings;
                    permissionDialog = CommonVariable.getInstance().showConfirmDialog(this,
                            R.string.request_permission_storage_error_title,
                            message,
                            new StoragePermissionClickListener(this, firstError));
                    permissionDialog.show();
                }
                break;
            // Continues startup through saveMainUserAndStart whatever the outcome; the next case
            // likewise always goes to the welcome screen.
            case 6:
                saveMainUserAndStart();
                break;
            case 4:
                goToWelcome();
                break;
            default:
                // Any other request code is left to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 表示できなかった許可ダイアログを出し直す
        PERMISSION permission = this.pendingPermission;
        if (permission != null) {
            showPermissionDialog(permission);
        }
    }

    /**
     * ルームの情報を削除する
     */
    @Override
    public void deleteRoomData(long roomId) {
        // Clears the room's invited position, its chat logs and its root file. Image files are
        // removed too, unless the room position equals the HOMELESS index, in which case those
        // images are kept.
        if (Log.isEnabled()) Log.warn("SplashActivity", "deleteRoomData");
        SqliteWrapper.getInstance().setRoomPositionInvited(getApplicationContext(), roomId, false);
        SqliteWrapper.getInstance().deleteRoomChatLogs(getApplicationContext(), roomId);
        CommonVariable.deleteRootFile(roomId);
        if (SqliteWrapper.getInstance().getRoomPosition(getApplicationContext(), roomId) != SettingRoomLogic.CLIENT_TYPE.HOMELESS.getIndex()) {
            CommonVariable.deleteImageFiles(roomId);
        }
    }

    @Override
    public void onForceVersionUp(final String url) {
        if (Log.isEnabled()) Log.warn("SplashActivity", "onForceVersionUp url:" + url);
        // The dialog is created on the UI thread through runOnUiThread, whatever thread calls this
        // method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showForceUpdateDialog(url);
            }
        });
    }

    @Override
    public void onMaintenance() {
        if (Log.isEnabled()) Log.warn("SplashActivity", "onMaintenance");
        // Same thread hop for the maintenance dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMaintenanceDialog();
            }
        });
    }

    @Override
    public void onAuthSuccess() {
        // Only logs the user id; it does not navigate.
        if (Log.isEnabled()) Log.log("SplashActivity", "onAuthSuccess: " + MainUserData.getInstance().userId);
    }

    /**
     * Loads the user data even after a failed login. Example: with a non-empty saved password the
     * user lands on the main tab with network_error false; with no login info or an empty password
     * the error is recorded and the welcome screen opens with network_error true.
     */
    @Override
    public void onError(final Exception exception) {
        if (Log.isEnabled()) Log.log("SplashActivity", "onAuthThrowable");
        // ログイン情報を読み込み
        final LoginInfo loginInfo = loginLogic.getLoginInfo();
        loadMainUserData(false);
        synchronized (loginLogic) {
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    boolean error = loginInfo == null || loginInfo.getPassword() == null || loginInfo.getPassword().isEmpty();
                    if (error) {
                        CommonVariable.getInstance().saveExceptionString("onAuthThrowable login password is null or empty\n");
                        // A null exception is recorded as a fixed message instead of an exception
                        // trace.
                        if (exception == null) {
                            CommonVariable.getInstance().saveExceptionString("onAuthThrowable base64Encoding failure\n");
                        } else {
                            CommonVariable.getInstance().saveException(exception);
                        }
                    }
                    Intent intent;
                    if (error) {
                        intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                    } else {
                        intent = new Intent(getApplicationContext(), MainTabActivity.class);
                    }
                    intent.putExtra("network_error", error);
                    // Unlike saveMainUserAndStart, no start_check_logic extra is added here.
                    intent.putExtra("login_logic", LogicManager.instance.registerLogic(SplashActivity.this.loginLogic));
                    intent.putExtra("room_id", roomId);
                    intent.putExtra("post_type", postType);
                    intent.putExtra("from_gcm", SplashActivity.this.fromGcm);
                    intent.putExtra("from_share", SplashActivity.this.fromShare);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    /**
     * Returns true only when a dialog is actually shown; false means the caller must carry on by
     * itself, as onPresent does. It refuses when a dialog is already visible or the activity is
     * finishing.
     */
    public final boolean showPermissionDialog(final PERMISSION permission) {
        boolean showing = permissionDialog != null && permissionDialog.isShowing();
        if (showing) {
            return false;
        }
        if (isFinishing()) {
            return false;
        }
        // Recorded before the dialog is shown, so onResume can redo it if onPause dismisses the
        // dialog.
        pendingPermission = permission;
        int messageId;
        // 許可の種類ごとに説明文を選ぶ
        switch (permission.ordinal()) {
            case 1:
                messageId = R.string.request_permission_storage;
                break;
            case 2:
                messageId = R.string.request_permission_contacts;
                break;
            case 3:
            case 5:
                messageId = R.string.request_permission_camera;
                break;
            default: return false;
        }
        permissionDialog = CommonVariable.getInstance().showConfirmDialog(this,
                R.string.request_permission_title,
                messageId,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both fields are cleared before the system request, so onResume finds
                        // nothing pending.
                        permissionDialog = null;
                        pendingPermission = null;
                        PermissionManager.requestPermission(SplashActivity.this, permission);
                    }
                });
        permissionDialog.show();
        return true;
    }

    /**
     * ユーザーを保存
     * @param userData ユーザー情報
     */
    @Override
    public void saveUserData(UserData userData) {
        // Inserts the row with addFriendData; saveUserDataList does the same.
        SqliteWrapper.getInstance().addFriendData(getApplicationContext(), userData);
    }

    @Override
    public void saveFriends(final List<UserData> pairedUserDataList) {
        // Each listed user is set to relation 0 and has both request flags cleared through
        // setFriendRequest and setFriendRequested; an empty list does nothing, and a null list
        // throws NullPointerException.
        for(UserData pairedUserData : pairedUserDataList) {
            pairedUserData.setRelation(0);
            SqliteWrapper.getInstance().updateFriendData(getApplicationContext(), pairedUserData);
            SqliteWrapper.getInstance().setFriendRequest(getApplicationContext(), pairedUserData.getId(), false);
            SqliteWrapper.getInstance().setFriendRequested(getApplicationContext(), pairedUserData.getId(), false);
        }
    }

    @Override
    public void saveStringList(final ArrayList<String> phoneList) {
        // Passes the whole list to deactivatePhoneNumbers in one call.
        SqliteWrapper.getInstance().deactivatePhoneNumbers(getApplicationContext(), phoneList);
    }

    @Override
    public void onText(final String reason) {
        if (Log.isEnabled()) Log.log("SplashActivity", "onAuthFailure");
        // The failure reason is saved as text, and the user is sent to the welcome screen once
        // authReady allows.
        synchronized (SplashActivity.this.loginLogic) {
            runWhenReady(new Runnable() {
                @Override
                public void run() {
                    String message = "onAuthFailure auth failure\n reason : " + reason + "\n";
                    CommonVariable.getInstance().saveExceptionString(message);
                    Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                    intent.putExtra("login_logic", LogicManager.instance.registerLogic(SplashActivity.this.loginLogic));
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    /**
     * ブロックユーザーの情報反映
     */
    @Override
    public void saveBlockUser(long targetUserId) {
        if (Log.isEnabled()) Log.warn("SplashActivity", "saveBlockUser");
        UserData data = SqliteWrapper.getInstance().getUserData(getApplicationContext(), targetUserId, "");
        // An unknown user is ignored; a known user becomes relation 1 and its block flag is set to
        // false.
        if (data == null) {
            return;
        }
        data.setRelation(1);
        SqliteWrapper.getInstance().updateFriendData(getApplicationContext(), data);
        SqliteWrapper.getInstance().setBlockFlag(getApplicationContext(), data.getId(), false);
    }

    @Override
    public void saveBeastRooms(final List<Long> beastIds) {
        // Null ids in the list are skipped; every other id has setRoomPositionInvited called with
        // false.
        if (Log.isEnabled()) Log.warn("SplashActivity", "saveBeastRoom");
        for (Long beastId : beastIds) {
            if (beastId == null) {
                // null の場合はスキップ
                continue;
            }
            SqliteWrapper.getInstance().setRoomPositionInvited(getApplicationContext(), beastId, false);
        }
    }

    @Override
    public byte[] loadRoomIcon(long userId, int mode) {
        byte[] icon = null;
        // Any exception from loadParamData yields null; the stack trace is printed only when
        // logging is enabled.
        try {
            icon = CommonVariable.getInstance().loadParamData(userId, mode);
        } catch (Exception e) {
            if (Log.isEnabled()) e.printStackTrace();
        }
        return icon;
    }

    /**
     * ユーザー非表示判定
     * @param targetUserId ユーザーID
     */
    @Override
    public boolean isUserHidden(final long targetUserId) {
        Context appContext = getApplicationContext();
        // Delegates to isFriendHidden for the given id.
        return SqliteWrapper.getInstance().isFriendHidden(appContext, targetUserId);
    }

    @Override
    public void saveUserDataList(UserData userData) {
        SqliteWrapper.getInstance().addFriendData(getApplicationContext(), userData);
    }

    @Override
    public boolean isNameTaken(String name) {
        // Answers from hasEncryptedPhoneNumber with the given string.
        return SqliteWrapper.getInstance().hasEncryptedPhoneNumber(getApplicationContext(), name);
    }

    /**
     * ログイン準備が整っていれば実行し、整っていなければ保留する
     */
    public final void runWhenReady(Runnable runnable) {
        // Gate for every navigation, and each caller in this class holds the loginLogic lock while
        // calling it. Example: before authReady, the Runnable from goToWelcome is stored; later
        // markAuthReady calls runWhenReady(null) and the stored Runnable runs on the UI thread.
        // After authReady, a non-null Runnable runs at once, and null replays whatever is stored.
        if (authReady) {
            if (runnable != null) {
                runOnUiThread(runnable);
            } else {
                Runnable pending = this.pendingRunnable;
                if (pending != null) {
                    runOnUiThread(pending);
                }
            }
        } else if (runnable != null) {
            // Storing overwrites, so only the most recent destination survives; a null argument
            // before authReady does nothing.
            this.pendingRunnable = runnable;
        }
    }

    @Override
    public int getUnreadCount(long id) {
        // Delegates to getUnreadChatCount for the given id.
        return SqliteWrapper.getInstance().getUnreadChatCount(getApplicationContext(), id);
    }

    @Override
    public void updateUserStatus(long userId, boolean hasNewRequest) {
        Context appContext = getApplicationContext();
        String name = SqliteWrapper.getInstance().getFriendName(appContext, userId);
        // 名前が登録されていなければゲストとして保存する
        if (name == null || name.isEmpty()) {
            String deviceId = "";
            String selfIntro = "";
            UserData guestUserData = new UserData(userId, " ", deviceId, selfIntro, 4);
            SqliteWrapper.getInstance().addFriendData(appContext, guestUserData);
        }
        SqliteWrapper.getInstance().setFriendRequested(appContext, userId, hasNewRequest);
    }

    @Override
    public boolean saveRoomData(DetailRoomData room) {
        Context appContext = getApplicationContext();
        // Updates first and inserts only when no row was updated. The result of the insert is
        // returned as it is.
        if (!SqliteWrapper.getInstance().updateRoomData(appContext, room)) {
            return SqliteWrapper.getInstance().addRoomData(appContext, room);
        }
        return true;
    }

    @Override
    public int getRelationType(long userId) {
        Context appContext = getApplicationContext();
        // Answers with the room position stored for the user id.
        return SqliteWrapper.getInstance().getRoomPosition(appContext, userId);
    }

    @Override
    public int getFriendRelation(long userId) {
        return SqliteWrapper.getInstance().getFriendRelation(getApplicationContext(), userId);
    }

    @Override
    public boolean isKnownUser(long userId) {
        // Any relation other than -1 counts as known: a relation of 0 returns true, and -1 returns
        // false.
        return getFriendRelation(userId) != -1;
    }
}
