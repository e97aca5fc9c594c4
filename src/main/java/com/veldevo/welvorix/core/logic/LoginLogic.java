/*
 * Keeps the login and user records for the app, each behind its own lock, and runs the server
 * calls made during sign-up, sign-in and startup. load() reads both records from serialized files
 * in the app base directory. If either record cannot be read, both are recreated with defaults and
 * written back. Each save* method changes one field under the matching lock and rewrites the whole
 * file only when the new value differs. The network methods build a JSON body, post it
 * asynchronously, and handle the reply in a callback that URL-decodes the body, reads the "ret"
 * result block, and then either uses "data" or passes the error code on. Callers must run load(),
 * or the create methods, before any save or auth method, because those methods use loginInfo and
 * userInfo without null checks.
 */
package com.veldevo.welvorix.core.logic;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.Settings;

import app.chat.ChatEventHandler;
import app.db.SqliteWrapper;
import app.ui.common.EmptyPlaceholder;
import app.ui.common.LoginDataExceptionListener;
import app.callback.MarkerD;
import app.callback.ScreenListener;
import app.model.ConnectionListener;
import app.model.OpenListener;
import app.model.SubmitListener;
import app.model.TickListener;
import app.model.VersionCheckListener;
import app.model.VersionCheckListenerManager;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.LoginInfoLoader;
import app.welvorix.callback.LoginWithTokenCallback;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.SaveUserIconCallback;
import app.welvorix.callback.UserInfoReader;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.AsyncTextGetRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.net.TextRequest;
import app.storage.FileUtil;
import app.storage.Log;
import app.storage.cipher.StreamWriter;
import app.util.AppUtils;


import crypto.text.TextUtils2;

import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;
import com.veldevo.welvorix.core.userdata.LoginInfo;
import com.veldevo.welvorix.core.userdata.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance owns the loginInfo and userInfo objects for the process. Static members hold state
 * that lasts across instances: the version-check flag, and the static request helpers
 * registerDevice, uploadDefaultUserIcon and checkVersion.
 */
public class LoginLogic implements RefCountedHolder {
    /**
     * Static and shared by all instances. It starts false and is set only inside a successful
     * checkVersion reply. Once it is true, checkVersion calls listener.onFinish() at once and
     * sends no request.
     */
    public static boolean versionChecked;

    static {
        // reading the field makes ApiEndpoints initialize before this class is used
        String tag = ApiEndpoints.tag;
        versionChecked = false;
    }

    /**
     * Used here only as a null test: when it is null, load(), saveLoginInfo() and saveUserInfo()
     * return without touching any file.
     */
    public final EmptyPlaceholder storage;

    public byte statusFlag = 0x00;

    /**
     * Guarded by loginInfoLock in the getters and save methods. getLoginInfo() hands out the
     * result of clone(), not this field, so callers get their own object to read.
     */
    public LoginInfo loginInfo = null;
    public final Object loginInfoLock = new Object();
    /**
     * Guarded by userInfoLock in the same way as loginInfo is guarded by loginInfoLock, and read
     * through clone() in getUserInfo().
     */
    public UserInfo userInfo = null;
    public final Object userInfoLock = new Object();

    public List<String> phoneNumberHistory = new ArrayList<String>();

    /** Login IDs already in use (upper case), as the login ID check answered them. */
    public final Set<String> forbiddenLoginIds = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Defaults to OTHER, the fallback constant that SMS.valueOf(int) also returns for any index it
     * does not know.
     */
    public SMS smsType = SMS.OTHER;
    public SMS_AUTH_MODE smsAuthMode = SMS_AUTH_MODE.REGIST;
    /**
     * Starts empty. It is overwritten with the whole raw response body when the SMS request in
     * sendTwilioSms succeeds, and left as it was when that request fails.
     */
    public String smsVerifyCode = "";
    public String lastSmsResponse = null;

    /**
     * When false, submitInviteCode sends nothing and only ticks its listener.
     */
    public boolean inviteEnabled = true;

    /**
     * Reset to null at the start of each submitInviteCode request. It is filled only when the
     * server answers with flag 0, so a null value after the tick means no user came back.
     */
    public UserData invitedUserData = null;

    /**
     * May be null. load() then skips building and reporting its diagnostic exceptions, and the
     * save helpers get null passed through.
     */
    public final LoginDataExceptionListener errorHandler;

    /**
     * Optional. notifyScreen and loadScreenTexts check it, and each returns without doing anything
     * while it is null.
     */
    public ScreenListener screenListener;

    /**
     * Neither argument is checked. A null storage turns load() and both file-save methods into
     * no-ops for the life of this object.
     */
    public LoginLogic(final EmptyPlaceholder storage, final LoginDataExceptionListener errorHandler) {
        this.storage = storage;
        this.errorHandler = errorHandler;
    }

    /**
     * A screen change is dropped without notice when no listener is attached.
     */
    public void notifyScreen(final SCREEN value) {
        if (this.screenListener == null) {
            return;
        }
        this.screenListener.showScreen(value);
    }

    /**
     * Returns null before load() or createLoginInfo() has run. Otherwise it returns a clone made
     * while holding loginInfoLock, so the copy cannot see a half-done update from a save method.
     */
    public LoginInfo getLoginInfo() {
        synchronized (this.loginInfoLock) {
            if (this.loginInfo == null) {
                return null;
            }
            return this.loginInfo.clone();
        }
    }

    public UserInfo getUserInfo() {
        synchronized (this.userInfoLock) {
            if (this.userInfo == null) {
                return null;
            }
            return this.userInfo.clone();
        }
    }

    /**
     * Checks only whether the record exists, under the same lock the writers use. It gives no copy
     * and says nothing about the record's contents.
     */
    public boolean hasLoginInfo() {
        synchronized (this.loginInfoLock) {
            return (this.loginInfo != null);
        }
    }

    public boolean hasUserInfo() {
        synchronized (this.userInfoLock) {
            return (this.userInfo != null);
        }
    }

    /**
     * Replaces the current record with a freshly built default one. If the constructor throws, the
     * trace is printed, the assignment is skipped, and print() then runs on whatever value the
     * field already held.
     */
    public final void createLoginInfo() {
        synchronized (this.loginInfoLock) {
            try {
                this.loginInfo = new LoginInfo();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            this.loginInfo.print();
        }
    }

    /**
     * Works like createLoginInfo, but for userInfo under userInfoLock.
     */
    public final void createUserInfo() {
        synchronized (this.userInfoLock) {
            try {
                this.userInfo = new UserInfo();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            this.userInfo.print();
        }
    }

    /**
     * Runs two independent blocks, one per file, and each block sets its own success flag. Only
     * when both flags are true are the loaded objects kept. Example: loginInfo.bin loads but
     * userInfo.bin is missing, so loadLoginInfo is true and loadUserInfo is false; both records
     * are then rebuilt as defaults and both files are overwritten, which discards the login data
     * that did load.
     */
    public void load() {
        if (this.storage == null) {
            return;
        }

        // Stays false on every path except the one where AppUtils.loadObject returns true.
        boolean loadLoginInfo = false;
        {
            // Cleared first so that an object left over from an earlier call cannot count as
            // loaded. The loader gets this instance to work with. This assignment is made without
            // taking loginInfoLock.
            this.loginInfo = null;
            if (Log.isEnabled()) {
                Log.debug("LoginLogic", "loadLoginInfo: load from file");
            }

            // The event handler is needed for the error reports below. Without one, load() stops
            // here with an exception before touching any file.
            if (WelvorixLogic.getInstance().eventHandler == null) {
                throw new NullPointerException();
            }

            // A null base directory means no path can be built. An exception is reported and the
            // success flag stays false.
            final String externalStorageDirectoryPath = AppUtils.getBaseDir();
            if (externalStorageDirectoryPath == null) {
                if (this.errorHandler != null) {
                    try {
                        // The exception is thrown and caught at once so that the handler receives
                        // a real exception object with a stack trace. The userIds part of the
                        // message is always empty.
                        throw new Exception("[" + (new Date()).toString()
                                + "] loadLoginInfo: externalStorageDirectoryPath == null.\n userIds:" + "");
                    } catch (final Exception e) {
                        this.errorHandler.onLoadException(e);
                        SystemLogic.reportException(WelvorixLogic.getInstance().eventHandler, null);
                    }
                }
            } else {
                final String path = AppUtils.concatStrings(externalStorageDirectoryPath, "loginInfo.bin");
                final File file = new File(path);
                final boolean fileExists = file.exists();
                final boolean isFile = file.isFile();
                // Only a regular file counts as present. A directory with the same name fails
                // isFile() and falls through to the cleanup branch.
                if (fileExists && isFile) {
                    loadLoginInfo = AppUtils.loadObject(path, new LoginInfoLoader(this), this.errorHandler);
                } else {
                    // Whatever occupies the path is removed and the parent directory is ensured,
                    // so the save that follows a failed load can create the file there.
                    FileUtil.deleteRecursively(file);
                    FileUtil.ensureDir(file.getParentFile());

                    if (this.errorHandler != null) {
                        // The current call stack is turned into text and placed inside the
                        // message, together with the user id, name, device model, OS version and
                        // file state, so the report shows both where the load came from and what
                        // was found on disk.
                        final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
                        final StringBuilder stack = new StringBuilder();
                        for (final StackTraceElement element : elements) {
                            stack.append(element);
                            stack.append("\n");
                        }
                        try {
                            throw new FileNotFoundException(new StringBuilder()
                                    .append("[").append((new Date()).toString()).append("]")
                                    .append("LoginLogic").append(" loadLoginInfo SDCardUtil.fileExists() return false\n")
                                    .append(" userId:").append(MainUserData.getInstance().userId).append("\n")
                                    .append(" userName:").append(MainUserData.getInstance().name).append("\n")
                                    .append(" model:").append(MainUserData.getInstance().deviceModel).append("\n")
                                    .append(" os:").append(MainUserData.getInstance().osVersion).append("\n")
                                    .append(" userIds:").append("").append("\n")
                                    .append(" exists:").append(fileExists).append(" isFile:").append(isFile).append("\n")
                                    .append(" path:").append(path).append("\n")
                                    .append(" stackTrace:").append(stack.toString()).toString());
                        } catch (final FileNotFoundException e) {
                            this.errorHandler.onLoadException(e);
                            SystemLogic.reportException(WelvorixLogic.getInstance().eventHandler, null);
                        }
                    }
                }
            }
        }

        boolean loadUserInfo = false;
        {
            // Same sequence as the login block: clear the field, require the event handler, then
            // read userInfo.bin through UserInfoReader.
            this.userInfo = null;
            if (Log.isEnabled()) {
                Log.debug("LoginLogic", "loadUserInfo: load from file");
            }

            if (WelvorixLogic.getInstance().eventHandler == null) {
                throw new NullPointerException();
            }

            final String externalStorageDirectoryPath = AppUtils.getBaseDir();
            if (externalStorageDirectoryPath == null) {
                if (this.errorHandler != null) {
                    try {
                        throw new Exception("[" + (new Date()).toString()
                                + "] loadUserInfo: externalStorageDirectoryPath == null.\n userIds:");
                    } catch (final Exception e) {
                        this.errorHandler.onLoadException(e);
                        SystemLogic.reportException(WelvorixLogic.getInstance().eventHandler, null);
                    }
                }
            } else {
                final String path = AppUtils.concatStrings(externalStorageDirectoryPath, "userInfo.bin");
                final File file = new File(path);
                final boolean fileExists = file.exists();
                final boolean isFile = file.isFile();
                if (fileExists && isFile) {
                    loadUserInfo = AppUtils.loadObject(path, new UserInfoReader(this), this.errorHandler);

                    // Runs only after a successful read. MainUserData.muted then mirrors the
                    // stored pin-lock flag; on failure, muted keeps its previous value.
                    if (loadUserInfo) {
                        MainUserData.getInstance().muted = userInfo.isPinLock();
                    }
                } else {
                    FileUtil.deleteRecursively(file);
                    FileUtil.ensureDir(file.getParentFile());

                    if (this.errorHandler != null) {
                        try {
                            throw new FileNotFoundException(new StringBuilder()
                                    .append("[").append((new Date()).toString()).append("]")
                                    .append("LoginLogic").append(" loadUserInfo SDCardUtil.fileExists() return false\n")
                                    .append(" userId:").append(MainUserData.getInstance().userId).append("\n")
                                    .append(" userName:").append(MainUserData.getInstance().name).append("\n")
                                    .append(" model:").append(MainUserData.getInstance().deviceModel).append("\n")
                                    .append(" os:").append(MainUserData.getInstance().osVersion).append("\n")
                                    .append(" userIds:").append("").append("\n")
                                    .append(" exists:").append(fileExists).append(" isFile:").append(isFile).append("\n")
                                    .append(" path:").append(path).toString());
                        } catch (final FileNotFoundException e) {
                            this.errorHandler.onLoadException(e);
                            SystemLogic.reportException(WelvorixLogic.getInstance().eventHandler, null);
                        }
                    }
                }
            }
        }

        // Both flags must be true to keep the loaded data. A single failure resets both records.
        if (!loadLoginInfo || !loadUserInfo) {
            if (Log.isEnabled()) {
                Log.log("LoginLogic", "load: failure: loadLoginInfo:" + loadLoginInfo + " loadUserInfo:" + loadUserInfo);
            }

            // Each record is created before it is saved, so each write serializes the new default
            // object and replaces any file that was read above.
            this.createLoginInfo();
            this.saveLoginInfo();
            this.createUserInfo();
            this.saveUserInfo();
        } else {
            if (Log.isEnabled()) {
                Log.log("LoginLogic", "load: success");
            }
        }
    }

    /**
     * Writes the current loginInfo, including a null value, to loginInfo.bin in the base directory
     * using Java object serialization. The lock is held for the whole write. The save* methods
     * call this while they already hold loginInfoLock; that works because Java monitors are
     * reentrant.
     */
    public final void saveLoginInfo() {
        synchronized (this.loginInfoLock) {
            if (this.storage == null) {
                return;
            }
            if (Log.isEnabled()) {
                Log.debug("LoginLogic", "saveLoginInfo failure. save by old-type.");
            }
            // AppUtils.saveObject receives the path, a writer callback and the error handler, so
            // any failure reporting is left to that helper.
            AppUtils.saveObject(AppUtils.concatStrings(AppUtils.getBaseDir(), "loginInfo.bin"), new StreamWriter() {
                @Override
                public void writeTo(final OutputStream os) throws IOException {
                    // The anonymous writer reads the field when the stream is written, which is
                    // still inside the lock taken above.
                    ObjectOutputStream oos = new ObjectOutputStream(os);
                    oos.writeObject(loginInfo);
                }
            }, this.errorHandler);

            if (this.loginInfo != null) {
                this.loginInfo.print();
            }
        }
    }

    /**
     * Mirrors saveLoginInfo for userInfo, writing userInfo.bin while holding userInfoLock.
     */
    public final void saveUserInfo() {
        synchronized (this.userInfoLock) {
            if (this.storage == null) {
                return;
            }
            if (Log.isEnabled()) {
                Log.debug("LoginLogic", "saveUserInfo failure. save by old-type.");
            }
            AppUtils.saveObject(AppUtils.concatStrings(AppUtils.getBaseDir(), "userInfo.bin"), new StreamWriter() {
                @Override
                public void writeTo(final OutputStream os) throws IOException {
                    ObjectOutputStream oos = new ObjectOutputStream(os);
                    oos.writeObject(userInfo);
                }
            }, this.errorHandler);

            if (this.userInfo != null) {
                this.userInfo.print();
            }
        }
    }

    /**
     * 認証情報（ログインID・電話番号・パスワード）の保存
     */
    public void saveLoginCredentials(final String loginId, final String phoneNumber, final String password, final long userId) {
        // setLogin receives the id and password on every call, before the comparison, so it gets
        // them even when the file is not rewritten. loginInfo and all three strings must be
        // non-null, because equals is called on them.
        synchronized (this.loginInfoLock) {
            VersionCheckListenerManager.setLogin(loginId, password);

            // All four values must match for the write to be skipped. For example, the same id,
            // phone and password but a new userId still updates the record and rewrites the file.
            if (userId == this.loginInfo.getUserId()
                && loginId.equals(this.loginInfo.getLoginId())
                && phoneNumber.equals(this.loginInfo.getPhoneNumber())
                && password.equals(this.loginInfo.getPassword())) {

                if (Log.isEnabled()) {
                    Log.log("LoginLogic", "saveLoginInfo: no difference. save skip.");
                }
                return;
            }

            // All four fields are set together, then saved once, so the file never holds a mix of
            // old and new credentials from this call.
            this.loginInfo.setLoginId(loginId);
            this.loginInfo.setPhoneNumber(phoneNumber);
            this.loginInfo.setPassword(password);
            this.loginInfo.setUserId(userId);

            if (Log.isEnabled()) {
                Log.warn("LoginLogic", "saveSqlitePassword: loginId:" + loginId + " phoneNum:" + phoneNumber + " pass:***" + " userId:" + userId);
            }
            this.saveLoginInfo();
        }
    }

    /**
     * The pattern is anchored at both ends and uses *, so the whole string must consist of ASCII
     * letters, digits, underscore, hyphen, dot or apostrophe. The empty string also matches, which
     * is why authPassword checks emptiness separately. Example: "ab-1.x" passes and "a b" fails.
     * The pattern is compiled anew on each call.
     */
    public static boolean isValidLoginId(final String pass) {
        return Pattern.compile("^[0-9a-zA-Z_\\-\\.']*$").matcher(pass).find();
    }
    /**
     * Accepts only ASCII digits, and the empty string also matches. Example: "12345678" passes and
     * "1234a678" fails.
     */
    public static boolean isNumeric(final String pass) {
        return Pattern.compile("^[0-9]*$").matcher(pass).find();
    }

    /**
     * loginInfo and pass must be non-null. The file is rewritten only when the value actually
     * changes.
     */
    public void saveSqlitePassword(final String pass) {
        synchronized (this.loginInfoLock) {
            if (pass.equals(this.loginInfo.getSqlitePassword())) {
                if (Log.isEnabled()) {
                    Log.log("LoginLogic", "savePinLockData: no difference. save skip.");
                }
                return;
            }

            if (Log.isEnabled()) {
                Log.warn("LoginLogic", "saveSqlitePassword: pass:***");
            }
            this.loginInfo.setSqlitePassword(pass);
            this.saveLoginInfo();
        }
    }

    /**
     * Posts the phone number and the current locale code to the SMS endpoint. The reply arrives
     * later on the request's callback, so smsVerifyCode has not yet changed when this method
     * returns.
     */
    public void sendTwilioSms(final String number) {

        final PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String body) throws Exception {
                if (Log.isEnabled()) {
                    Log.warn("LoginLogic", "twilioSendSMS complete. " + body);
                }
                // The body is stored exactly as received, with no decoding or JSON parsing, unlike
                // the other replies in this class.
                smsVerifyCode = body;
            }
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
            }
        });

        // When the factory returns no request, nothing is sent and neither callback runs.
        if(request == null) {
            return;
        }

        // The JSON body is built only after the request object exists, and the cast to
        // AsyncPostRequest below relies on the factory returning that type.
        final JSONObject json = new JSONObject();
        try {
            json.put("to_number", number);
            json.put("locale_code", MainUserData.getInstance().locale.getCode());
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.sendSms, json.toString());
    }

    /**
     * userInfo and value must be non-null. An equal path skips the write.
     */
    public void saveIconPath(final String value) {
        synchronized (this.userInfoLock) {
            if (value.equals(this.userInfo.getIconPath())) {
                if (Log.isEnabled()) {
                    Log.log("LoginLogic", "saveIconPathData: no difference. save skip.");
                }
                return;
            }

            if (Log.isEnabled()) {
                Log.warn("LoginLogic", "saveIconPathData: path:" + value);
            }
            this.userInfo.setIconPath(value);
            this.saveUserInfo();
        }
    }

    /**
     * The file is rewritten only when the flag actually flips.
     */
    public void savePhoneDenyFlag(final boolean value) {

        synchronized (this.userInfoLock) {
            if (value == this.userInfo.isDenyPhone()) {
                if (Log.isEnabled()) {
                    Log.log("LoginLogic", "savePhoneFlag: no difference. save skip.");
                }
                return;
            }

            if (Log.isEnabled()) {
                Log.warn("LoginLogic", "savePhoneFlag: flag:" + value);
            }
            this.userInfo.setDenyPhoneFlag(value);
            this.saveUserInfo();
        }
    }

    /**
     * Both the flag and the code must match for the write to be skipped. A change in either one
     * stores both. Example: the flag stays true but the code changes, so both setters run and
     * userInfo.bin is rewritten.
     */
    public void savePinLock(final boolean _pinLock, final String _pinLockCode) {
        synchronized (this.userInfoLock) {
            if (_pinLock == this.userInfo.isPinLock() && _pinLockCode.equals(this.userInfo.getPinLockCode())) {
                if (Log.isEnabled()) {
                    Log.log("LoginLogic", "savePinLockData: no difference. save skip.");
                }
                return;
            }

            if (Log.isEnabled()) {
                Log.warn("LoginLogic", "savePinLockData: flag:" + _pinLock + " code:***");
            }
            this.userInfo.setPinLockFlag(_pinLock);
            this.userInfo.setPinLockCode(_pinLockCode);
            this.saveUserInfo();
        }
    }

    /**
     * The comparison is a plain int equality, so saving the current index costs no disk write.
     */
    public void saveThemeIndex(final int index) {
        synchronized (this.userInfoLock) {
            if (index == this.userInfo.getThemeIndex()) {
                if (Log.isEnabled()) {
                    Log.log("LoginLogic", "saveThemeIndex: no difference. save skip.");
                }
                return;
            }

            if (Log.isEnabled()) {
                Log.warn("LoginLogic", "saveThemeIndex: index:" + index);
            }
            this.userInfo.setThemeIndex(index);
            this.saveUserInfo();
        }
    }

    /**
     * Checks the login id, then the password, before any network work. A failure is reported as
     * text through listener.onText and the method returns.
     */
    public void authPassword(final String loginId, final String password, final boolean encryptFlag, final ConnectionListener listener) {

        // A null or empty id is caught by the first two tests. Anything else must pass
        // isValidLoginId.
        if (loginId == null || loginId.isEmpty() || !LoginLogic.isValidLoginId(loginId)) {
            listener.onText("LoginLogic auth login_id error:"
                + (loginId == null ? "null" : (loginId.isEmpty() ? "empty" : AppUtils.concatStrings("regix error : ", loginId))));
            return;
        }
        // The password must be non-empty, digits only, and at least 8 characters long. The message
        // tests length before pattern, while the condition tests pattern first. Example: "12ab"
        // fails the digits test, yet the message reads "length error : 4". "abcdefgh" has length 8
        // and reports a regix error.
        if (password == null || password.isEmpty() || !LoginLogic.isNumeric(password) || password.length() < 8) {
            listener.onText("LoginLogic auth password error:"
                    + (password == null ? "null" : (password.isEmpty() ? "empty" : (password.length() < 8 ? AppUtils.newBuilderWith("length error : ").append(password.length()).toString(): AppUtils.concatStrings("regix error : ", password)))));
            return;
        }

        // Reply handling lives entirely in LoginWithTokenCallback, which receives this instance,
        // the encrypt flag, both credentials and the listener.
        final PostRequest request = RequestFactory.createPostRequest(new LoginWithTokenCallback(this, encryptFlag, loginId, password, listener));

        final JSONObject json = new JSONObject();
        try {
            json.put("login_id", loginId);
            // The password goes through TextUtils2.md5 rather than being sent as typed. The uuid
            // comes from loginInfo, so load() or createLoginInfo() must have run.
            json.put("password", TextUtils2.md5(password));
            json.put("uuid", this.loginInfo.getUuid());
            json.put("locale", MainUserData.getInstance().locale.toString());
            // Fixed values are sent here. Key type 2 is the same type that checkVersion requires
            // from the server before it accepts a session key.
            json.put("os", ApplicationBuildManager.buildOs.getIndex());
            json.put("enter_welvorix", 1);
            json.put("res_code", 1);
            json.put("welvorix_session_key_type", 2);
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) request).execute(ApiEndpoints.authPassword, json.toString());
    }

    /**
     * レジストID登録
     */
    public static void registerDevice(final String regId, final String voipToken, final boolean adhocMode) {

        // Sends the current user's push token and VoIP token. A success is only logged. An error
        // code goes to VersionCheckListenerManager.handleVersionResponse, and its boolean result
        // is not used here.
        final PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {

            @Override
            public void onSuccess(String body) throws Exception {
                // The reply is URL-decoded as UTF-8 before parsing. A missing "ret" object, or a
                // missing "data" object on success, makes getJSONObject throw out of onSuccess.
                final String dec = URLDecoder.decode(body, "UTF-8");
                if (Log.isEnabled()) {
                    Log.log("LoginLogic", "test:" + dec);
                }
                final JSONObject resultJson = new JSONObject(dec);
                final JSONObject retJson = resultJson.getJSONObject("ret");
                final ResultData result = ResultData.fromJSON(retJson);

                // 成功時の処理
                if (result.getFlag() == 0) {

                    final JSONObject dataJson = resultJson.getJSONObject("data");

                    // JSON解析
                    final UserData user = UserData.fromJSON(dataJson);

                    // Log.
                    if (Log.isEnabled()) {
                        Log.log("LoginLogic", AppUtils.newBuilderWith("mainUserId:").append(user.getId()).toString());
                        Log.log("LoginLogic", "name:" + user.getName());
                        Log.log("LoginLogic", "selfIntro:" + user.getSelfIntro());
                    }
                } else {
                    // Log.
                    if (Log.isEnabled()) {
                        AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "LoginLogic");
                    }

                    // 処理振り分け
                    VersionCheckListenerManager.handleVersionResponse(result.getError_code(), resultJson);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (Log.isEnabled()) {
                    Log.error("LoginLogic", e.getMessage());
                }
                e.printStackTrace();
            }
        });

        final JSONObject json = new JSONObject();
        try {
            json.put("user_id", MainUserData.getInstance().userId);
            // Null or empty tokens are left out of the body entirely, and adhoc_mode is present
            // only when it is true.
            if (regId  != null && !regId.isEmpty()) {
                json.put("reg_id", regId);
            }
            if (voipToken != null && !voipToken.isEmpty()) {
                json.put("voip_token", voipToken);
            }
            if (adhocMode) {
                json.put("adhoc_mode", 1);
            }
            json.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(json);
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.registerDevice, json.toString());
    }

    /**
     * Renders a colour icon from the user id and path, uploads its bytes, and on success posts the
     * returned icon path to the saveUserIcon endpoint.
     */
    public static void uploadDefaultUserIcon(final long userId, final String path) {
        // The cached path only feeds the log line. The upload below runs whether or not a cached
        // icon exists.
        String cacheThumbPath = WelvorixLogic.getInstance().eventHandler.getCachedUserIconPath(userId);
        if (Log.isEnabled()) {
            Log.log("LoginLogic", AppUtils.newBuilderLongStr("uploadDefaultUserIconIfNeeded: userId:", userId,
                    " need upload: ").append(cacheThumbPath == null).append(" encryptFlag:").append(ImageManager.useRelease).toString());
        }

        // If the bitmap cannot be turned into bytes, nothing is uploaded and no callback runs.
        final byte[] bytes = AppUtils.bitmapToBytes(CommonVariable.getInstance().createColorIcon(userId, path));
        if (bytes != null) {
            // アイコンアップロード
            ImageManager.getInstance().uploadUserImage(MainUserData.getInstance().userId, bytes, new SubmitListener() {
                // result is the icon path returned by the upload. The upload and the save request
                // both use MainUserData's user id, while the userId parameter chooses the icon
                // colours and is handed to SaveUserIconCallback.
                @Override
                public void onSubmit(final String result) {
                    if (Log.isEnabled()) {
                        Log.log("LoginLogic", "uploadDefaultUserIconIfNeeded: success: iconPath:" + result);
                    }
                    // The captured values are copied into locals so they can be handed to
                    // SaveUserIconCallback together with the returned path.
                    final long iconUserId = userId;
                    final byte[] iconBytes = bytes;
                    if (Log.isEnabled()) {
                        Log.log("LoginLogic", "saveUserIcon: userId:" + iconUserId + " iconPath:" + result);
                    }
                    final PostRequest request = RequestFactory.createPostRequest(new SaveUserIconCallback(iconUserId, result, iconBytes));

                    final JSONObject json = new JSONObject();
                    try {
                        json.put("user_id", MainUserData.getInstance().userId);
                        json.put("icon_path", result);
                        json.put("res_code", 1);
                        VersionCheckListenerManager.addCommonParams(json);
                    } catch (final JSONException e) {
                        throw new RuntimeException(e);
                    }
                    // The body goes through TextUtils2.decodeText. A null result skips the save
                    // request without any callback or log.
                    final String params = TextUtils2.decodeText(json.toString());
                    if (params != null) {
                        ((AsyncPostRequest) request).execute(ApiEndpoints.saveUserIcon, params);
                    }
                }
                // A cancelled upload does nothing: no save request is sent and no log is written.
                @Override
                public void onCancelled() {}
            });
        }
    }

    /**
     * 招待コード入力
     *
     * @param code 招待コード
     * @param sessionId セッションID
     */
    public void submitInviteCode(final String code, final String sessionId, final TickListener tickListener) {

        /** 招待コード */
        if (!this.inviteEnabled || (code == null || code.isEmpty()) || (sessionId == null || sessionId.isEmpty())) {
            // The listener ticks right away when invites are disabled or either input is missing,
            // so the caller's flow moves on just as it does after a real reply. invitedUserData is
            // left as it was, because the reset below has not run yet.
            if (tickListener != null) {
                tickListener.onTick();
            }
            return;
        }

        // Cleared before sending so that a user left from an earlier code cannot be taken as the
        // answer to this one.
        this.invitedUserData = null;

        // Across the callback paths, the listener ticks after a success, after an error the
        // version handler does not take, and after a request failure.
        final PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {

            @Override
            public void onSuccess(String body) throws Exception {
                // A null body ends the callback here, before the tick.
                if (body == null) {
                    return;
                }

                // エンコードした文字列をデコードする
                final String dec = URLDecoder.decode(body, "UTF-8");

                // JSON解析
                final JSONObject json = new JSONObject(dec);
                final JSONObject retJson = json.getJSONObject("ret");
                final ResultData result = ResultData.fromJSON(retJson);

                // 成功時の処理
                if (result.getFlag() == 0) {

                    // Read only when flag is 0. The whole object becomes the invited user.
                    final JSONObject dataJson = json.getJSONObject("data");

                    // JSON解析
                    final UserData user = UserData.fromJSON(dataJson);

                    // Log.
                    if (Log.isEnabled()) {
                        Log.log("LoginLogic", "user_id:" + user.getId());
                    }

                    // Set from the request callback, before the tick, so a listener that reads
                    // invitedUserData in onTick sees the new value.
                    invitedUserData = user;
                } else {
                    // Log.
                    if (Log.isEnabled()) {
                        Log.log("LoginLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
                    }

                    // 処理振り分け
                    if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                        // When the version handler reports that it took the error code, the
                        // callback returns here and the listener never ticks.
                        return;
                    }
                }

                if (tickListener != null) {
                    tickListener.onTick();
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Transport failures only print the trace and then tick, leaving invitedUserData
                // null.
                e.printStackTrace();

                if (tickListener != null) {
                    tickListener.onTick();
                }
            }
        });

        final JSONObject json = new JSONObject();
        try {
            json.put("user_id", MainUserData.getInstance().userId);
            json.put("invite_code", code);
            json.put("session_id", sessionId);
            json.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(json);
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.submitInviteCode, json.toString());
    }

    /**
     * Runs once per process for a logged-in user. A null listener means nothing happens. After a
     * success the reply configures image mode, the server key, the phone check and the group-file
     * flag, then calls onFinish. Error code 103 clears the session, saves the login state and
     * calls onMaintenance; 102 and 208 do the same and then call their own listener method.
     */
    public static void checkVersion(final int appVersion, final String regId, final String voipToken, final boolean adhocMode, final VersionCheckListener listener) {
        if (listener == null) {
            return;
        }

        if (Log.isEnabled()) {
            Log.log("LoginLogic", "versionCheck start. " + appVersion);
        }

        // The user id is captured now, when the call is made, so the flag set in the reply depends
        // on who was logged in at request time, not at reply time.
        final long userId = MainUserData.getInstance().userId;

        // Once a check has succeeded for a known user, later calls finish at once without any
        // network traffic.
        if (versionChecked) {
            listener.onFinish();
            return;
        }

        // Each branch shown ends with a single listener call.
        final PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {

            @Override
            public void onSuccess(String body) throws Exception {
                // The body is URL-decoded before parsing and logged in full when logging is on.
                final String dec = URLDecoder.decode(body, "UTF-8");

                // JSON解析
                final JSONObject json = new JSONObject(dec);
                if (Log.isEnabled()) {
                    Log.warn("LoginLogic", "versionCheck complete. " + dec);
                }

                final JSONObject retJson = json.getJSONObject("ret");
                final ResultData result = ResultData.fromJSON(retJson);

                // 成功時の処理
                if (result.getFlag() == 0) {

                    // Example: a call made before login has userId -1, so the flag stays false and
                    // the next call asks the server again. A call with userId 42 sets the flag to
                    // true.
                    versionChecked = userId != -1L;

                    final JSONObject dataJson = json.getJSONObject("data");

                    if (Log.isEnabled()) {
                        Log.log("LoginLogic", AppUtils.newBuilderWith("image_encrypt: ").append(dataJson.getInt("image_encrypt")).toString());
                    }

                    // image_encrypt 0 gives false and any other value gives true. A missing key
                    // makes getInt throw, and the rest of this branch, including onFinish, is then
                    // skipped.
                    ImageManager.useRelease = dataJson.getInt("image_encrypt") != 0;

                    {
                        // 暗号化
                        final String serverKey = dataJson.optString("welvorix_session_key");

                        if (serverKey != null) {
                            final int encrypterType = dataJson.getInt("welvorix_session_key_type");

                            // The app only works with key type 2, the same value it sends. Any
                            // other type throws here, before the key reaches the native encrypter.
                            if (encrypterType != 2) {
                                throw new RuntimeException("server key type (" + encrypterType + ") not equal to app key type (2)");
                            }

                            // The key is handed to the native layer with its type cast to a byte,
                            // and it is also kept in WelvorixLogic.serverPublicKey.
                            AppUtils.welvorixNative.setServerPublicKeyEncrypter(serverKey, (byte) encrypterType);
                            WelvorixLogic.getInstance().serverPublicKey = serverKey;
                        }
                    }

                    {
                        // The check is off when the key is absent.
                        final boolean phoneNumberCheck = dataJson.optBoolean("phone_number_check", false);

                        // Runs at once when WelvorixLogic is ready. Otherwise it only sets
                        // pendingPhoneNumberCheck.
                        if (phoneNumberCheck) {
                            final WelvorixLogic welvorixLogic = WelvorixLogic.getInstance();
                            if (welvorixLogic.isReady) {
                                welvorixLogic.runPhoneNumberCheck();
                            } else {
                                welvorixLogic.pendingPhoneNumberCheck = true;
                            }
                        }
                    }

                    {
                        // The static flag is set first and then stored as 1 or 0 in the
                        // system_master table, so the setting is kept in the database as well as
                        // in memory.
                        RoomLogic.sendFileInGroupRoomEnabled = dataJson.optBoolean("send_file_in_group_room", false);

                        // Example: true is stored as 1 and false as 0. The SQL below holds only
                        // this number and a fixed row name, with no outside text.
                        final long flag = RoomLogic.sendFileInGroupRoomEnabled ? 1 : 0;

                        // The database step runs only when an event handler exists. Without one,
                        // only the static flag changes.
                        final MarkerD adapter = WelvorixLogic.getInstance().eventHandler;
                        if (adapter != null) {
                            // eventHandler can be assigned straight to a ChatEventHandler, as the
                            // request builder below shows, so this cast cannot fail.
                            final ChatEventHandler androidAdapter = (ChatEventHandler) adapter;
                            final SqliteWrapper wrapper = SqliteWrapper.getInstance();
                            final Context context = androidAdapter.getAppContext();
                            final SQLiteDatabase readDb = wrapper.openReadableDatabase(context);

                            // An update-or-insert by hand: look for the row first, then update it
                            // or insert it.
                            boolean isExist = false;
                            if (readDb != null) {
                                // If the readable database is null or the cursor is null, isExist
                                // stays false and the insert path runs.
                                final Cursor cursor = readDb.rawQuery(new StringBuilder()
                                        .append("SELECT value FROM system_master WHERE (name = '")
                                        .append("send_file_in_group_room").append("') LIMIT 1;").toString(), null);
                                if (cursor != null) {
                                    isExist = cursor.moveToFirst();
                                    cursor.close();
                                }
                            }

                            // Example: the row exists and the flag is true, so the statement sets
                            // value to 1 for that name.
                            if (isExist) {
                                // データが存在する場合
                                if (Log.isEnabled()) {
                                    Log.debug("SQLiteWrapper", "updateSystemMasterValue key:send_file_in_group_room, value:" + flag);
                                }

                                // Each path opens the writable database separately, and skips its
                                // write when that open returns null.
                                final SQLiteDatabase writeDb = wrapper.openWritableDatabase(context);
                                if (writeDb != null) {
                                    final String sql = new StringBuilder()
                                            .append("UPDATE system_master SET value = ").append(flag)
                                            .append(" WHERE (name = '").append("send_file_in_group_room")
                                            .append("');").toString();

                                    wrapper.execSql(writeDb, sql);
                                }
                            } else {
                                // データが存在しない場合
                                if (Log.isEnabled()) {
                                    Log.debug("SQLiteWrapper", "setSystemSettingValue name:send_file_in_group_room, value:" + flag);
                                }

                                // The insert creates the row with the same fixed name used in the
                                // lookup, so the next check finds it and updates it instead.
                                final SQLiteDatabase writeDb = wrapper.openWritableDatabase(context);
                                if (writeDb != null) {
                                    final String sql = "INSERT INTO system_master (name, value) VALUES ( 'send_file_in_group_room', "
                                            + flag + ");";

                                    wrapper.execSql(writeDb, sql);
                                }
                            }
                        }
                    }

                    // Reached only when every step above succeeded. An exception thrown earlier in
                    // this branch leaves onFinish uncalled from here.
                    listener.onFinish();
                } else {
                    // 処理振り分け
                    switch (result.getError_code()) {
                        // メンテナンスチェック
                        case 103:
                            // セッションクリア
                            WelvorixLogic.getInstance().clearSession();

                            // ログアウト状態の保存
                            WelvorixLogic.getInstance().saveLoginState();

                            // メンテ画面に切替え
                            listener.onMaintenance();
                            break;
                        // アプデ
                        case 102:
                            // optString gives an empty string when url is absent, so onForceUpdate
                            // still receives a non-null value if data is present. A missing data
                            // object throws before the session is cleared.
                            final String url = json.getJSONObject("data").optString("url");

                            // セッションクリア
                            WelvorixLogic.getInstance().clearSession();

                            // ログアウト状態の保存
                            WelvorixLogic.getInstance().saveLoginState();

                            // アップデート用画面に切替え
                            listener.onForceUpdate(url);
                            break;
                        // 認証
                        case 208:
                            // セッションクリア
                            WelvorixLogic.getInstance().clearSession();

                            // ログアウト状態の保存
                            WelvorixLogic.getInstance().saveLoginState();

                            // On top of clearing the session, this drops the login id and password
                            // held by VersionCheckListenerManager before onAuthFailed.
                            VersionCheckListenerManager.setLogin(null, null);
                            listener.onAuthFailed();
                            break;
                        // Any other error code is reported as a normal finish. versionChecked
                        // stays false, so the next call asks the server again.
                        default:
                            listener.onFinish();
                            break;
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // A transport failure also reports onFinish, so the listener cannot tell a failure
                // from a success through this call. The flag stays false.
                e.printStackTrace();
                listener.onFinish();
            }
        });

        // The body is built synchronously, before the request is sent. A missing event handler
        // throws here, out of checkVersion itself, because the catch below only covers
        // JSONException.
        final JSONObject json = new JSONObject();
        try {
            json.put("os", ApplicationBuildManager.buildOs.getIndex());
            json.put("version", appVersion);

            // The handler supplies the Android context needed to read the device id from
            // Settings.Secure.
            final ChatEventHandler adapter = WelvorixLogic.getInstance().eventHandler;
            if (adapter == null) {
                throw new NullPointerException();
            }
            String deviceUuid = "";
            try {
                deviceUuid = Settings.Secure.getString(
                    adapter.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                // the id stays empty when it cannot be read
            }
            // Sent even when empty, so the server always gets the key.
            json.put("device_uuid", deviceUuid);
            json.put("os_ver", Build.VERSION.RELEASE);
            json.put("device_name", Build.MODEL);
            // This is the same id the reply later uses to decide whether to set versionChecked.
            json.put("user_id", userId);
            if (regId != null && !regId.isEmpty()) {
                json.put("reg_id", regId);
            }
            if (voipToken != null && !voipToken.isEmpty()) {
                json.put("voip_token", voipToken);
            }
            if (adhocMode) {
                json.put("adhoc_mode", 1);
            }
            json.put("res_code", 1);
            json.put("welvorix_session_key_type", 2);
            // This request takes its extra fields from addLoginParams, while the other requests in
            // this class use addCommonParams.
            VersionCheckListenerManager.addLoginParams(json);
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.checkVersion, json.toString());
    }

    /**
     * Checks a phone number with the server. Nothing is sent when the listener or the number is
     * null.
     */
    public void authPhoneNumber(final String digitsId, final String phoneNumber, final OpenListener listener) {
        if (listener == null || phoneNumber == null) {
            return;
        }

        // Success with a login_id in data calls onOpenWith(id); success without one calls onOpen.
        // An error the version handler does not take also calls onOpen, while a handled error
        // calls nothing. A transport failure calls onClose.
        final PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String body) throws Exception {
                // エンコードした文字列をデコードする
                final String dec = URLDecoder.decode(body, "UTF-8");

                // JSON解析
                final JSONObject json = new JSONObject(dec);
                final JSONObject retJson = json.getJSONObject("ret");
                final ResultData result = ResultData.fromJSON(retJson);

                // 成功時の処理
                if (result.getFlag() == 0) {

                    final JSONObject data = json.getJSONObject("data");
                    // has() is tested first because getString would throw on a missing key.
                    if (data.has("login_id")) {
                        if (Log.isEnabled()) {
                            Log.warn("LoginLogic", AppUtils.newBuilderWith("phoneNumberAuth complete. ").append(data.getString("login_id")).toString());
                        }
                        listener.onOpenWith(data.getString("login_id"));
                    } else {
                        listener.onOpen();
                    }
                } else {
                    // Log.
                    if (Log.isEnabled()) {
                        AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "LoginLogic");
                    }

                    // 処理振り分け
                    if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                        // Unhandled error codes are treated like a success without a login id.
                        listener.onOpen();
                    }
                }
            }

            @Override
            public void onFailure(Exception e) {
                // Only this path, and a null encoded body, end with onClose.
                e.printStackTrace();
                listener.onClose();
            }
        });

        final JSONObject json = new JSONObject();
        try {
            if (digitsId != null) {
                json.put("digits_id", digitsId);
            }
            // The number passes through the native getHashedTextEncrypter before it is sent.
            // encrypt_type 1 goes with it. digitsId is included only when it is non-null.
            json.put("phone_number", AppUtils.welvorixNative.getHashedTextEncrypter(phoneNumber));
            json.put("encrypt_type", 1);
            VersionCheckListenerManager.addCommonParams(json);
        } catch (final JSONException e) {
            throw new RuntimeException(e);
        }
        // The finished body goes through TextUtils2.decodeText. A null result closes the listener
        // without sending anything.
        final String params = TextUtils2.decodeText(json.toString());
        if (params == null) {
            listener.onClose();
            return;
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.authPhoneNumber, params);
    }

    /**
     * Starts two independent GET requests, one for the title text and one for the sub text, and
     * each fills its own part of the screen whenever its reply arrives.
     */
    public void loadScreenTexts() {
        if (this.screenListener == null) {
            return;
        }

        // The URL depends on whether the locale is exactly ja_JP. Every other locale uses the
        // default text.
        final TextRequest request = RequestFactory.createTextRequest(new ResultCallback() {
            @Override
            public void onSuccess(String body) throws Exception {
                screenListener.setTitleText(body);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                // On failure the text is set to an empty string, so the screen always gets a value
                // from each request. The listener is checked only once, at the start, and these
                // callbacks read the field again when they run.
                screenListener.setTitleText("");
            }
        });
        ((AsyncTextGetRequest) request).execute(MainUserData.getInstance().locale == MainUserData.Locale.ja_JP ? ApiEndpoints.FIRST_TEXT_JA : ApiEndpoints.FIRST_TEXT_DEFAULT);

        // Works like the title request but calls setSubText, with its own pair of locale URLs.
        final TextRequest subRequest = RequestFactory.createTextRequest(new ResultCallback() {
            @Override
            public void onSuccess(String body) throws Exception {
                screenListener.setSubText(body);
            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                screenListener.setSubText("");
            }
        });
        ((AsyncTextGetRequest) subRequest).execute(MainUserData.getInstance().locale == MainUserData.Locale.ja_JP ? ApiEndpoints.SECOND_TEXT_JA : ApiEndpoints.SECOND_TEXT_DEFAULT);
    }

    /**
     * The screens that can be passed to notifyScreen, which forwards them unchanged to the screen
     * listener.
     */
    public enum SCREEN {
        WELCOME,
        TERMS_OF_USE_AGREEMENT,
        TERMS_OF_USE_AND_PRIVACY_POLICY,
        SMS_FAILURE,
        REGIST_USER_INFO,
        REGIST_USER_NAME,
        REGIST_COMPLETE,
        LOGIN_INPUT_USER_INFO,
        ERROR_PHONE_NUMBER,
        LOGIN_FAILURE,
        CREATE_NEW_PASSWORD,
        MOVING,
        FAQ,
        MAIN,
        INVITE,
        INPUT_PHONE_NUMBER,
        INPUT_SMS_VERIFY_CODE
    }

    /**
     * Each constant carries a fixed index, 0, 1 or 99, that valueOf(int) maps back to a constant.
     * This overload sits alongside Enum's own valueOf(String).
     */
    public enum SMS {
        FIREBASEPHONEAUTH(0),
        TWILIO(1),
        OTHER(99);
        /**
         * Public and final, so getIndex returns the same value as reading this field directly.
         */
        public final int index;
        private SMS(final int _index) {
            this.index = _index;
        }
        public int getIndex() {
            return this.index;
        }
        /**
         * A linear search over values(). Example: valueOf(1) returns the constant whose index is
         * 1, and valueOf(5) matches nothing.
         */
        public static SMS valueOf(final int index) {
            for (final SMS value : SMS.values()) {
                if (value.getIndex() == index) {
                    return value;
                }
            }
            // Any index with no matching constant falls back to OTHER, so this method never
            // returns null.
            return SMS.OTHER;
        }
    }

    /**
     * The purpose of an SMS check. smsAuthMode starts as REGIST.
     */
    public enum SMS_AUTH_MODE {
        REGIST,
        LOGIN,
    }
}
