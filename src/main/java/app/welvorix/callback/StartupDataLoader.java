/*
 * Signs the user in and then fills in-memory lists and the optional cacheStore with that user's
 * friends, friend requests, recommended users, rooms, invited rooms, room tags and presented
 * stamps. login posts the credentials and, on success, applies every list straight from the one
 * response. loadAllLists refreshes later by starting two independent paged request chains, friends
 * and rooms, whose last step each sets its flag (listFailed or fetchFailed) on success and on
 * failure alike. completeLoadIfReady starts the presented-stamp request only once both flags are
 * set, and that request always ends in presentListener.onPresent unless a version handler takes
 * the response. Host and guest id lists, friendUsers and requestUsers are shared state, and the
 * two user lists are guarded by locking on the list objects themselves.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;
import com.veldevo.welvorix.core.userdata.LoginInfo;
import com.veldevo.welvorix.core.userdata.UserInfo;

import app.welvorix.data.RoomPostComparator;
import app.welvorix.data.UserNameComparator;
import app.shared.lib.core.callback.DataStoreListener;
import app.chat.ChatEventHandler;
import call.control.CallManager;
import app.model.BinaryListener;
import app.model.ConnectionListener;
import app.model.PresentListener;
import app.model.SignalK;
import app.model.SubmitListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import crypto.text.TextUtils2;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all startup list state in public fields, so the request callbacks and the handler classes
 * it passes itself to read and write it directly.
 */
public class StartupDataLoader implements RefCountedHolder {

    /**
     * Release builds use one fixed id and all other build types another; isSystemUser compares
     * against it so that account is never shown as a friend.
     */
    public static long systemUserId = ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.RELEASE ? 331L : 2703L;

    /**
     * Optional local store. When it is null, every persistence step is skipped, beast ids are
     * neither saved nor cleared, invited rooms are dropped, and report sending clears
     * reportPending at once.
     */
    public DataStoreListener cacheStore = null;
    /**
     * Set to true only inside the login success path, after role lists and deleted users have been
     * applied and before the friend list is loaded.
     */
    public boolean loaded = false;
    /**
     * hostIds and guestIds drive getClientType. markAsHost, addGuest and setClientType move an id
     * from one list to the other instead of adding it to both, but applyRoleLists appends without
     * those checks.
     */
    public ArrayList<Long> hostIds = new ArrayList<>();
    public ArrayList<Long> guestIds = new ArrayList<>();
    /**
     * Rebuilt by every applyPresentedStamps call, holding only the stamp presenters that
     * cacheStore does not know yet; they are fetched in a single userInfo request.
     */
    public ArrayList<Long> presenterIds = new ArrayList<>();
    /**
     * Only ever appended to: it gets a room whenever applyRoomLists sees an invited room whose
     * cached role was not already INVITED.
     */
    public ArrayList<RoomData> invitedRooms = new ArrayList<>();
    /**
     * Only ever appended to: it gets a main room whose cached role was GUEST and which the server
     * now reports as HOST, and only when a presentListener was passed.
     */
    public ArrayList<RoomData> changedRooms = new ArrayList<>();
    public ArrayList<StampData> presentedStamps = new ArrayList<>();
    /**
     * Guarded by synchronizing on this list. applyFriendUsers clears and refills it and
     * applyRecommendedUsers appends to it, so callers should read it through getFriendUserList.
     */
    public final ArrayList<UserData> friendUsers = new ArrayList<>();
    /**
     * Replaced as a whole by applyRequestUsers under its own lock; getRequestUserList returns a
     * snapshot of it.
     */
    public final ArrayList<UserData> requestUsers =
            new ArrayList<>();
    /**
     * Cleared when page 0 is applied and appended to for each later page, so it holds every page
     * of the current room chain.
     */
    public final ArrayList<RoomData> roomList =
            new ArrayList<>();
    public final ArrayList<RoomData> invitedRoomList =
            new ArrayList<>();
    /**
     * Start of the current 10-second window in which private-room post tasks may run. For example,
     * after a run at 100000 ms, a call at 105000 ms starts no tasks and a call at 110000 ms does.
     */
    public long lastRoomFetchAt = 0L;
    /**
     * Reset to 0 each time a new 10-second window opens in applyRoomLists; nothing else in this
     * class changes it.
     */
    public int retryCount = 0;
    /**
     * Set by the friend chain when it ends, on error, on failure, or when login fails with an
     * unlisted code. completeLoadIfReady reads it as "friend chain finished", not only as a
     * failure.
     */
    public boolean listFailed = false;
    /**
     * Set by the room chain when it ends, whether the room list was empty, the request failed or
     * the server returned an error. It pairs with listFailed in completeLoadIfReady.
     */
    public boolean fetchFailed = false;
    public boolean requestFailed = false;
    public boolean stampFailed = false;
    /**
     * Stops a second page-0 room fetch while one is running. It is set at the start of every page
     * and cleared only on the terminal paths shown, or by the handlers that take over.
     */
    public boolean roomLoading = false;
    /**
     * Starts at -1, so the first report_id the server sends (for example 0 or 7) is larger and
     * gets processed. Equal or smaller ids are ignored.
     */
    public long reportId = -1L;
    public long reportAt = -1L;
    /**
     * True while sendReportChunk is working through a report. It blocks both a new report and the
     * allLists request in loadAllLists.
     */
    public boolean reportPending = false;

    /**
     * Registers itself in the WelvorixLogic singleton, so the most recently built loader is the
     * one the rest of the app reaches.
     */
    public StartupDataLoader() {
        WelvorixLogic.getInstance().startupDataLoader = this;
    }

    public static void requestFriendList(StartupDataLoader dataLoader, int index, PresentListener presentListener, SignalK signalK) {
        dataLoader.fetchFriendList(index, presentListener, signalK);
    }

    /**
     * Starts a report only when none is pending and report_id is larger than the stored one. For
     * example, with a stored id of -1, id 7 proceeds, and a second response still carrying 7 is
     * skipped. It keeps the cached logs since report_at whose post type is 4 and whose postAt is
     * greater than cacheStore.getSavedRoomId(), then sends them one at a time.
     */
    public static void applyReportLogs(final StartupDataLoader dataLoader, final JSONObject data) throws JSONException {
        final long reportId = data.getLong("report_id");
        if (!dataLoader.reportPending && reportId > dataLoader.reportId) {
            dataLoader.reportPending = true;
            dataLoader.reportId = reportId;
            dataLoader.reportAt = data.getLong("report_at");
            // reportId and reportAt have already been updated here, so with no store the same
            // report id is still marked as seen; the pending flag is only cleared so that a later,
            // larger id can run.
            if (dataLoader.cacheStore == null) {
                dataLoader.reportPending = false;
            } else {
                final ArrayList<ChatLogData> reportLogs = dataLoader.cacheStore.loadChatLogs(dataLoader.reportAt);
                final ArrayList<ChatLogData> result = new ArrayList<>();
                long lastId = dataLoader.cacheStore.getSavedRoomId();
                for (ChatLogData log : reportLogs) {
                    if (log.getPostType() == 4 && lastId < log.getPostAt()) {
                        result.add(log);
                    }
                }
                // Starts at index 0. sendReportChunk advances through the list through its
                // callbacks and clears reportPending after the last entry.
                dataLoader.sendReportChunk(result, 0);
            }
        }
    }

    /**
     * Expects "deleted" as a bracketed, comma-separated id list. "[5,9]" becomes "5,9", and room
     * data for 5 and 9 is deleted; "[]" becomes an empty string and does nothing. A value shorter
     * than two characters makes substring throw, and an entry with spaces or non-digits throws
     * NumberFormatException.
     */
    public static void applyDeletedUsers(final StartupDataLoader dataLoader, final JSONObject data) throws JSONException {
        if (data.has("deleted")) {
            final String deletedUsers = data.getString("deleted");
            // strip the surrounding brackets
            final String userIds = deletedUsers.substring(1, deletedUsers.length() - 1);
            if (!userIds.isEmpty()) {
                final String[] array = userIds.split(",");
                for (final String user : array) {
                    // Parsing happens even without a store, so a malformed id still throws when
                    // nothing would be deleted.
                    long userId = Long.parseLong(user);
                    if (dataLoader.cacheStore != null) {
                        dataLoader.cacheStore.deleteRoomData(userId);
                    }
                }
            }
        }
    }

    public static boolean isSystemUser(long userId) {
        return userId == systemUserId;
    }

    /**
     * Checks the inputs in order (login id present and valid, password present, password numeric
     * and at least 8 characters), and any failed check reports through listener.onText without
     * sending anything. Only when every check passes is the auth request sent. Its callback
     * applies the whole startup payload or sends the error code to the matching listener method.
     */
    public void login(final String loginId, final String password, final String uuid, final String regId, final String voipToken, final boolean adhocMode, final boolean saveCredentials, final LoginLogic logic, final ConnectionListener listener, final PresentListener presentListener) {
        if (Log.isEnabled()) {
            Log.debug("StartCheckLogic", "fullCheckRoomPosition");
        }
        // Holds the reason text for the error messages. It stays "empty" when the value was an
        // empty string and is replaced by "null" or a "regix error" text in the other cases.
        String regix = "empty";
        if (loginId != null && !loginId.isEmpty() && LoginLogic.isValidLoginId(loginId)) {
            if (password != null && !password.isEmpty()) {
                // For example, "1234567" fails with "length error : 7", and "abcdefgh" has the
                // right length but is not numeric, so it fails with a "regix error" message.
                if (LoginLogic.isNumeric(password) && password.length() >= 8) {
                    PostRequest requester = RequestFactory.createPostRequest(new ResultCallback() {
                        @Override
                        public void onSuccess(String result) throws Exception {
                            // The body is URL-decoded as UTF-8 before JSON parsing; a "ret" flag
                            // of 0 means success, and any other flag goes to the error-code
                            // branch.
                            String temp = URLDecoder.decode(result, "UTF-8");
                            JSONObject jsonObject = new JSONObject(temp);
                            ResultData ret = ResultData.fromJSON(jsonObject.getJSONObject("ret"));
                            if (ret.getFlag() == 0) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                UserData mainUser = UserData.fromJSON(jsonObject.getJSONObject("main_user"));
                                final StartupDataLoader dataLoader = StartupDataLoader.this;
                                long userId = mainUser.getId();
                                String mainName = mainUser.getName();
                                String selfIntro = mainUser.getSelfIntro();
                                if (Log.isEnabled()) {
                                    Log.log("StartCheckLogic", "mainUserId: " + userId);
                                    Log.log("StartCheckLogic", "name: " + AppUtils.normalizeString(mainName));
                                    Log.log("StartCheckLogic", "selfIntro: " + selfIntro);
                                    Log.log("StartCheckLogic", "coin: " + mainUser.getCoin());
                                    Log.log("StartCheckLogic", "hidden: " + mainUser.isHidden());
                                    Log.log("StartCheckLogic", "iconPath: " + mainUser.getIconPath());
                                }
                                // UserInfo is read before anything is saved, so the icon
                                // comparison below uses the path stored by an earlier login.
                                UserInfo info = logic.getUserInfo();
                                if (saveCredentials) {
                                    LoginInfo loginInfo = logic.getLoginInfo();
                                    // With no saved LoginInfo the phone number is stored as "",
                                    // and the id stored is the one the server returned, not the
                                    // login id that was typed.
                                    logic.saveLoginCredentials(loginId, loginInfo != null ? loginInfo.getPhoneNumber() : "", password, mainUser.getId());
                                }
                                if (Log.isEnabled()) {
                                    Log.log("StartCheckLogic", AppUtils.newBuilderWith("sqlite_pass: ").append("***").toString());
                                    Log.log("StartCheckLogic", "image_encrypt: " + data.getInt("image_encrypt"));
                                }
                                logic.saveSqlitePassword(data.getString("sqlite_pass"));
                                // Any non-zero image_encrypt switches ImageManager.useRelease on
                                // for this session, and 0 switches it off.
                                ImageManager.useRelease = data.getInt("image_encrypt") != 0;
                                // Icon handling only runs when UserInfo exists. If the server's
                                // path is new or no path was stored, it is saved and loaded. If
                                // the server has no path, a default icon is uploaded under the
                                // user's name.
                                if (info != null) {
                                    String iconPath = mainUser.getIconPath();
                                    if (iconPath != null && !iconPath.isEmpty()) {
                                        String lastIconPath = info.getIconPath();
                                        if (lastIconPath.isEmpty() || !lastIconPath.equals(iconPath)) {
                                            logic.saveIconPath(iconPath);
                                            ImageManager.loadCurtainImage(userId, iconPath, null);
                                        }
                                    } else {
                                        LoginLogic.uploadDefaultUserIcon(userId, mainName);
                                    }
                                }
                                String serverPublicKey = data.optString("welvorix_session_key");
                                // The request asked for key type 2, so a response reporting any
                                // other type throws a RuntimeException out of onSuccess before the
                                // key reaches welvorixNative and before MainUserData is filled.
                                if (serverPublicKey != null) {
                                    int publicKeyType = data.getInt("welvorix_session_key_type");
                                    int appKeyType = 2;
                                    if (publicKeyType != appKeyType) {
                                        throw new RuntimeException("server key type (" + publicKeyType + ") not equal to app key type (2)");
                                    }
                                    AppUtils.welvorixNative.setServerPublicKeyEncrypter(serverPublicKey, (byte) publicKeyType);
                                }
                                // The name is overwritten only when normalizeString returns
                                // non-null, so an earlier name survives a null result. Nickname,
                                // coin and hidden are always overwritten.
                                MainUserData.getInstance().setUserId(Long.valueOf(mainUser.getId()));
                                MainUserData mainUserData = MainUserData.getInstance();
                                String sanitizedName = AppUtils.normalizeString(mainUser.getName());
                                if (sanitizedName != null) {
                                    mainUserData.name = sanitizedName;
                                }
                                MainUserData.getInstance().setNickname(mainUser.getSelfIntro());
                                MainUserData.getInstance().setCoin(Long.valueOf(mainUser.getCoin()));
                                MainUserData.getInstance().hidden = mainUser.isHidden();
                                ChatEventHandler chatEvents = WelvorixLogic.getInstance().eventHandler;
                                boolean notification = mainUser.isNotification();
                                chatEvents.setNotificationEnabled(notification);
                                // Role lists must be applied before the rooms, because
                                // applyRoomLists compares each room's server position with
                                // getClientType, which reads hostIds and guestIds.
                                StartupDataLoader.applyRoleLists(dataLoader, data);
                                StartupDataLoader.applyDeletedUsers(dataLoader, data);
                                dataLoader.loaded = true;
                                JSONArray friends = jsonObject.getJSONArray("friend_user");
                                // Friends go in with index 0, which clears friendUsers.
                                // Recommended users are then appended to the same list, so
                                // reversing these two calls would wipe the recommended entries.
                                dataLoader.applyFriendUsers(friends, 0);
                                JSONArray requesters = jsonObject.getJSONArray("request_user");
                                // Request users, un_requests and blocks are read from the same
                                // "data" object that held the role lists.
                                dataLoader.applyRequestUsers(data, requesters);
                                JSONArray recommendedUsers = jsonObject.getJSONArray("recommended_user");
                                dataLoader.applyRecommendedUsers(recommendedUsers);
                                JSONArray rooms = jsonObject.getJSONArray("room");
                                JSONArray invitedRooms = jsonObject.getJSONArray("invited_room");
                                // Index 0 clears both room lists before filling them. signalK is
                                // null here, so only presentListener receives results from the
                                // opponent lookup.
                                StartupDataLoader.applyRoomLists(dataLoader, rooms, invitedRooms, 0, presentListener, null);
                                // Tags are applied to a combined copy built after both room lists
                                // are filled; the tag values are keyed by room id inside "data".
                                ArrayList<RoomData> roomDataList = new ArrayList<RoomData>();
                                roomDataList.addAll(dataLoader.roomList);
                                roomDataList.addAll(dataLoader.invitedRoomList);
                                StartupDataLoader.applyRoomTags(dataLoader, roomDataList, data);
                                JSONArray stamps = jsonObject.getJSONArray("presented_stamp");
                                StartupDataLoader.applyPresentedStamps(dataLoader, stamps, presentListener);
                                // Both keys are checked first because applyReportLogs reads them
                                // with getLong, which throws when a key is missing.
                                if (data.has("report_id") && data.has("report_at")) {
                                    StartupDataLoader.applyReportLogs(dataLoader, data);
                                }
                            } else {
                                if (Log.isEnabled()) {
                                    AppUtils.logResult(ret, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
                                }
                                // Code 102 passes the "url" from data to onForceVersionUp, 103
                                // calls onMaintenance, and 201, 207 and 208 report the code and
                                // message as text. Any other code marks every list as finished,
                                // fires onPresent so the caller can go on, and records the login
                                // for VersionCheckListenerManager.
                                int errorCode = ret.getError_code();
                                if (errorCode == 102) {
                                    JSONObject dataObj = jsonObject.getJSONObject("data");
                                    listener.onForceVersionUp(dataObj.optString("url"));
                                } else if (errorCode == 103) {
                                    listener.onMaintenance();
                                } else if (errorCode == 201 || errorCode == 207 || errorCode == 208) {
                                    listener.onText(AppUtils.newBuilderWith("StartCheckLogic error_code:").append(ret.getError_code()).append(", message:").append(ret.getMessage()).toString());
                                } else {
                                    StartupDataLoader dataLoader = StartupDataLoader.this;
                                    dataLoader.listFailed = true;
                                    dataLoader.requestFailed = true;
                                    dataLoader.fetchFailed = true;
                                    // roomLoading is cleared so that a later fetchRoomList(0) is
                                    // not skipped as a duplicate.
                                    dataLoader.roomLoading = false;
                                    dataLoader.stampFailed = false;
                                    if (presentListener != null) {
                                        presentListener.onPresent();
                                    }
                                    VersionCheckListenerManager.setLogin(loginId, password);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                            listener.onError(e);
                            VersionCheckListenerManager.setLogin(loginId, password);
                        }
                    });
                    JSONObject object = new JSONObject();
                    try {
                        object.put("login_id", loginId);
                        // The password field carries the TextUtils2.md5 result, not the typed
                        // password.
                        object.put("password", TextUtils2.md5(password));
                        // reg_id and voip_token are left out when null or empty, and adhoc_mode is
                        // sent only when it is true.
                        if (regId != null && !regId.isEmpty()) {
                            object.put("reg_id", regId);
                        }
                        if (voipToken != null && !voipToken.isEmpty()) {
                            object.put("voip_token", voipToken);
                        }
                        if (adhocMode) {
                            object.put("adhoc_mode", 1);
                        }
                        object.put("uuid_check", true);
                        object.put("uuid", uuid);
                        object.put("locale", MainUserData.getInstance().locale.toString());
                        object.put("enter_welvorix", 1);
                        object.put("tag_type", 0);
                        object.put("res_code", 1);
                        object.put("encrypt_type", 1);
                        // This value must match the key type check in onSuccess, which accepts
                        // only 2.
                        object.put("welvorix_session_key_type", 2);
                        VersionCheckListenerManager.addCommonParams(object);
                    } catch (JSONException e) {
                        // put with a String key and simple values is not expected to fail, so any
                        // JSONException is rethrown unchecked and not reported to the listener.
                        throw new RuntimeException(e);
                    }
                    // The serialized body passes through TextUtils2.decodeText first; a null
                    // result is reported as onError(null), and no request is sent.
                    String json = TextUtils2.decodeText(object.toString());
                    if (json == null) {
                        listener.onError(null);
                        return;
                    }
                    ((AsyncPostRequest) requester).execute(ApiEndpoints.authPassword, json);
                    return;
                }
                // Reached when the password is present but not numeric or shorter than 8
                // characters. Length is reported when it is under 8; otherwise the message names a
                // regix error and includes the password text.
                listener.onText("StartCheckLogic auth password error:" + (password.length() < 8
                        ? AppUtils.newBuilderWith("length error : ").append(password.length()).toString()
                        : AppUtils.concatStrings("regix error : ", password)));
                return;
            }
            // Reached for a null or empty password, reporting "null" or the default "empty".
            listener.onText("StartCheckLogic auth password error:" + (password == null ? "null" : regix));
            return;
        }
        // Reached for a bad login id: null reports "null", an empty id keeps "empty", and a
        // non-empty id that fails isValidLoginId is quoted in a regix error.
        if (loginId == null) {
            regix = "null";
        } else if (!loginId.isEmpty()) {
            regix = AppUtils.concatStrings("regix error : ", loginId);
        }
        listener.onText("StartCheckLogic auth login_id error:" + regix);
    }

    /**
     * Host membership is checked first, so an id in both lists counts as HOST. An id in neither
     * list gets the BEAST index.
     */
    public int getClientType(long userId) {
        if (this.hostIds.contains(userId)) {
            return SettingRoomLogic.CLIENT_TYPE.HOST.getIndex();
        }
        if (this.guestIds.contains(userId)) {
            return SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex();
        }
        return SettingRoomLogic.CLIENT_TYPE.BEAST.getIndex();
    }

    /**
     * Fetches one page of rooms. Flag 3000 asks for the next page and flag 0 marks the last. For
     * example, flags 3000, 3000, 0 fetch pages 0, 1 and 2, and only then send the tag request.
     * Only page 0 is rejected while roomLoading is set, because later pages are continuations of
     * the running chain.
     */
    public final void fetchRoomList(final int index, final PresentListener presentListener, final SignalK signalK) {
        if (index == 0 && this.roomLoading) {
            if (Log.isEnabled()) {
                Log.log("StartCheckLogic", "getRoomList skip");
            }
            return;
        }
        this.roomLoading = true;
        final PostRequest requester = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(final String result) throws Exception {
                final String temp = URLDecoder.decode(result, "UTF-8");
                final JSONObject jsonObject = new JSONObject(temp);
                final ResultData ret = ResultData.fromJSON(jsonObject.getJSONObject("ret"));
                // Any flag other than 0 or 3000 ends the chain as finished.
                // VersionCheckListenerManager gets the first chance to handle the response;
                // otherwise signalK receives two empty lists, or the stamp step is tried.
                if (ret.getFlag() != 0 && ret.getFlag() != 3000) {
                    if (Log.isEnabled()) {
                        AppUtils.logResult(ret, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
                    }
                    StartupDataLoader dataLoader = StartupDataLoader.this;
                    dataLoader.fetchFailed = true;
                    dataLoader.roomLoading = false;
                    dataLoader.stampFailed = true;
                    if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), jsonObject)) {
                        if (signalK != null) {
                            signalK.onRoomListLoaded(new ArrayList<RoomData>(), new ArrayList<RoomData>());
                        } else {
                            StartupDataLoader.completeLoadIfReady(StartupDataLoader.this, presentListener);
                        }
                    }
                } else {
                    JSONArray data = jsonObject.getJSONArray("data");
                    JSONArray data2 = jsonObject.getJSONArray("data2");
                    // Beast ids come only with page 0. Each one is removed from hostIds and
                    // guestIds and then saved to the store. Without a store the whole block is
                    // skipped, including the removal.
                    if (index == 0) {
                        JSONObject data3 = jsonObject.getJSONObject("data3");
                        if (data3.has("beasts") && StartupDataLoader.this.cacheStore != null) {
                            String list = data3.get("beasts").toString();
                            if (!list.isEmpty()) {
                                ArrayList<Long> beastIds = new ArrayList<>();
                                String[] numbers = list.split(",");
                                for (String s : numbers) {
                                    // "3,8" parses to 3 and 8; an empty string is skipped above,
                                    // and any non-numeric entry throws NumberFormatException out
                                    // of onSuccess.
                                    long beast = Long.parseLong(s);
                                    beastIds.add(Long.valueOf(beast));
                                    StartupDataLoader.this.setClientType(beast, SettingRoomLogic.CLIENT_TYPE.BEAST);
                                }
                                StartupDataLoader.this.cacheStore.saveBeastRooms(beastIds);
                            }
                        }
                    }
                    // The same index is passed on, so page 0 clears the room lists and every later
                    // page appends to them.
                    StartupDataLoader.applyRoomLists(StartupDataLoader.this, data, data2, index, presentListener, signalK);
                    if (ret.getFlag() == 0) {
                        ArrayList<RoomData> checkRoom = new ArrayList<>();
                        checkRoom.addAll(StartupDataLoader.this.roomList);
                        checkRoom.addAll(StartupDataLoader.this.invitedRoomList);
                        if (!checkRoom.isEmpty()) {
                            StartupDataLoader dataLoader = StartupDataLoader.this;
                            if (checkRoom.isEmpty()) {
                                dataLoader.fetchFailed = true;
                                dataLoader.roomLoading = false;
                                dataLoader.stampFailed = false;
                                if (signalK != null) {
                                    signalK.onRoomListLoaded(dataLoader.roomList, dataLoader.invitedRoomList);
                                } else if (dataLoader.listFailed) {
                                    dataLoader.fetchPresentedStamps(presentListener);
                                }
                            } else {
                                // The ids of main and invited rooms are joined with commas (rooms
                                // 12 and 40 give "12,40") and sent to ROOM_TAGS.
                                // MainTabRoomsHandler receives the loader, the rooms and both
                                // listeners to carry on from there.
                                PostRequest tagRequester = RequestFactory.createPostRequest(new MainTabRoomsHandler(dataLoader, checkRoom, signalK, presentListener));
                                String roomIds = "";
                                for (RoomData room : checkRoom) {
                                    if (!roomIds.isEmpty()) {
                                        roomIds = AppUtils.concatStrings(roomIds, ",");
                                    }
                                    roomIds = AppUtils.newBuilderWith(roomIds).append(room.getId()).toString();
                                }
                                JSONObject roomObject = new JSONObject();
                                try {
                                    roomObject.put("room_id", roomIds);
                                    roomObject.put("res_code", 1);
                                    VersionCheckListenerManager.addCommonParams(roomObject);
                                    roomObject.put("tag_type", 0);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                ((AsyncPostRequest) tagRequester).execute(ApiEndpoints.ROOM_TAGS, roomObject.toString());
                            }
                        } else {
                            // With no rooms at all, the chain finishes here: signalK gets the
                            // lists, which are empty apart from earlier pages' entries, or the
                            // stamp step is tried.
                            StartupDataLoader dataLoader = StartupDataLoader.this;
                            dataLoader.fetchFailed = true;
                            dataLoader.roomLoading = false;
                            dataLoader.stampFailed = false;
                            if (signalK != null) {
                                signalK.onRoomListLoaded(dataLoader.roomList, dataLoader.invitedRoomList);
                            } else {
                                StartupDataLoader.completeLoadIfReady(dataLoader, presentListener);
                            }
                        }
                    } else {
                        // A non-zero success flag (3000) fetches the next page with the same
                        // listeners.
                        StartupDataLoader.this.fetchRoomList(index + 1, presentListener, signalK);
                    }
                }
            }

            @Override
            public void onFailure(final Exception e) {
                e.printStackTrace();
                StartupDataLoader dataLoader = StartupDataLoader.this;
                dataLoader.fetchFailed = true;
                dataLoader.roomLoading = false;
                dataLoader.stampFailed = true;
                if (signalK != null) {
                    signalK.onRoomListLoaded(new ArrayList<RoomData>(), new ArrayList<RoomData>());
                } else {
                    StartupDataLoader.completeLoadIfReady(dataLoader, presentListener);
                }
            }
        });
        JSONObject object = new JSONObject();
        try {
            object.put("index", index);
            object.put("user_id", MainUserData.getInstance().userId);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) requester).execute(ApiEndpoints.roomList, object.toString());
    }

    /**
     * The stamp fetch needs both chains to have finished. For example, if friends finish first,
     * listFailed is true and fetchFailed is false, so nothing happens. When rooms finish, both are
     * true and stamps are fetched.
     */
    public static void completeLoadIfReady(final StartupDataLoader dataLoader, final PresentListener presentListener) {
        if (dataLoader.listFailed && dataLoader.fetchFailed) {
            dataLoader.fetchPresentedStamps(presentListener);
        }
    }

    /**
     * An id already in hostIds is left alone, a guest is moved across by setClientType, and an
     * unknown id is appended.
     */
    public void markAsHost(long userId) {
        if (this.hostIds.contains(userId)) {
            return;
        }
        if (this.guestIds.contains(userId)) {
            this.setClientType(userId, SettingRoomLogic.CLIENT_TYPE.HOST);
            return;
        }
        this.hostIds.add(Long.valueOf(userId));
    }

    /**
     * Builds a new list of new UserData objects while holding the list's lock, so callers can
     * iterate the result without locking.
     */
    public ArrayList<UserData> getRequestUserList() {
        synchronized (this.requestUsers) {
            ArrayList<UserData> list = new ArrayList<>(this.requestUsers.size());
            Iterator<UserData> iterator = this.requestUsers.iterator();

            while (iterator.hasNext()) {
                UserData userData = iterator.next();
                list.add(new UserData(userData));
            }

            return list;
        }
    }

    /**
     * Each value is read through toString, so both a string "3,8" and a bare number 5 parse into
     * ids. Host and guest ids are appended without a duplicate check. Beast ids are only saved to
     * the store here, not removed from the host and guest lists as fetchRoomList does.
     */
    public static void applyRoleLists(final StartupDataLoader dataLoader, final JSONObject data) throws JSONException {
        if (data.has("hosts")) {
            final String hosts = data.get("hosts").toString();
            if (!hosts.isEmpty()) {
                final String[] numbers = hosts.split(",");
                for (String s : numbers) {
                    final long id = Long.parseLong(s);
                    dataLoader.hostIds.add(Long.valueOf(id));
                }
            }
        }
        if (data.has("guests")) {
            final String guests = data.get("guests").toString();
            if (!guests.isEmpty()) {
                final String[] array = guests.split(",");
                for (String number : array) {
                    final long id2 = Long.parseLong(number);
                    dataLoader.guestIds.add(Long.valueOf(id2));
                }
            }
        }
        if (data.has("beasts") && dataLoader.cacheStore != null) {
            final String beasts = data.get("beasts").toString();
            if (!beasts.isEmpty()) {
                final ArrayList<Long> beastIds = new ArrayList<>();
                final String[] array2 = beasts.split(",");
                for (String s2 : array2) {
                    beastIds.add(Long.valueOf(Long.parseLong(s2)));
                }
                dataLoader.cacheStore.saveBeastRooms(beastIds);
            }
        }
    }

    /**
     * Index 0 clears the list first; later pages append. With a store, every user is saved with
     * relation 0, including the system user, which is then kept out of the list. The list is
     * re-sorted by UserNameComparator, and icons are preloaded after the lock is released.
     */
    public final void applyFriendUsers(final JSONArray data, final int index) throws JSONException {
        final UserData[] users = UserData.fromJSONArray(data);
        if (Log.isEnabled()) {
            AppUtils.logBuilderInt(AppUtils.newBuilderWith("friend_num:"), users.length, "StartCheckLogic");
        }
        final ArrayList<UserData> showUsers = new ArrayList<>();
        synchronized (this.friendUsers) {
            if (index == 0) {
                this.friendUsers.clear();
            }
            for (UserData user : users) {
                if (this.cacheStore != null) {
                    user.setRelation(0);
                    this.cacheStore.saveUserData(user);
                }
                if (!isSystemUser(user.getId())) {
                    this.friendUsers.add(user);
                    showUsers.add(new UserData(user));
                }
            }

            if (this.friendUsers.size() > 0) {
                Collections.sort(this.friendUsers, new UserNameComparator());
            }
        }

        if (showUsers.size() > 0) {
            ImageManager.preloadUserIcons(showUsers, 0);
        }
    }

    /**
     * Replaces the request list as a whole. Every entry gets relation 4 and, with a store, is
     * saved and marked with status true. The icon preload calls getRequestUserList while this
     * thread already holds the same lock, which is allowed because Java monitors are re-entrant.
     */
    public final void applyRequestUsers(final JSONObject data, final JSONArray array) throws JSONException {
        synchronized (this.requestUsers) {
            this.requestUsers.clear();
            for (int i = 0; i < array.length(); ++i) {
                UserData userData = UserData.fromJSON(array.getJSONObject(i));
                userData.setRelation(4);
                this.requestUsers.add(userData);
                if (this.cacheStore != null) {
                    this.cacheStore.saveUserData(userData);
                    this.cacheStore.updateUserStatus(userData.getId(), true);
                }
            }

            if (this.requestUsers.size() > 0) {
                ImageManager.preloadUserIcons(this.getRequestUserList(), 0);
            }
        }

        // "un_requests" uses the same bracketed format as "deleted": "[4,6]" marks 4 and 6 with
        // status false, and "[]" does nothing.
        if (data.has("un_requests")) {
            String unRequests = data.getString("un_requests");
            // strip the surrounding brackets
            String unRequestIds = unRequests.substring(1, unRequests.length() - 1);
            if (!unRequestIds.isEmpty()) {
                String[] ids = unRequestIds.split(",");
                for (String id : ids) {
                    long cancelId = Long.parseLong(id);
                    if (this.cacheStore != null) {
                        this.cacheStore.updateUserStatus(cancelId, false);
                    }
                }
            }
        }

        // "blocks" also has brackets stripped, so "[2]" saves user 2 as blocked; each id is parsed
        // even when there is no store.
        if (data.has("blocks")) {
            String blocks = data.getString("blocks");
            String blockIds = blocks.substring(1, blocks.length() - 1);
            if (!blockIds.isEmpty()) {
                String[] ids = blockIds.split(",");
                int length = ids.length;
                for (int i = 0; i < length; ++i) {
                    long blocked = Long.parseLong(ids[i]);
                    if (this.cacheStore != null) {
                        this.cacheStore.saveBlockUser(blocked);
                    }
                }
            }
        }
    }

    /**
     * Appends to friendUsers without clearing it, so it must run after applyFriendUsers. With a
     * store, a user whose relation is non-zero, who is not hidden and whose phone number
     * isNameTaken reports as true is switched to relation 0 and queued for approval. For example,
     * A with relation 4 that passes both checks is sent, while B with relation 0 is only saved.
     */
    public final void applyRecommendedUsers(final JSONArray data) throws JSONException {
        final UserData[] recommendedUsers = UserData.fromJSONArray(data);
        if (Log.isEnabled()) {
            AppUtils.logBuilderInt(AppUtils.newBuilderWith("recommended_num:"), recommendedUsers.length, "StartCheckLogic");
        }
        final ArrayList<UserData> recommendedUserList = new ArrayList<>();
        final ArrayList showUsers = new ArrayList<>();
        final ArrayList<String> phoneNumbers = new ArrayList<>();
        synchronized (this.friendUsers) {
            for (UserData user : recommendedUsers) {
                if (this.cacheStore != null) {
                    int relation = this.cacheStore.getFriendRelation(user.getId());
                    if (relation != 0 && !this.cacheStore.isUserHidden(user.getId()) && this.cacheStore.isNameTaken(user.getPhoneNumber())) {
                        showUsers.add(user);
                        phoneNumbers.add(user.getPhoneNumber());
                        relation = 0;
                    }
                    user.setRelation(relation);
                    this.cacheStore.saveUserData(user);
                }
                // contains relies on UserData.equals. Users already present are logged and
                // skipped, so they are not preloaded twice.
                if (!this.friendUsers.contains(user)) {
                    this.friendUsers.add(user);
                    recommendedUserList.add(new UserData(user));
                } else if (Log.isEnabled()) {
                    Log.warn("StartCheckLogic", "setRecommendedUserList userData is already contained in friends!");
                }
            }

            if (this.friendUsers.size() > 0) {
                Collections.sort(this.friendUsers, new UserNameComparator());
            }
        }
        if (!recommendedUserList.isEmpty()) {
            ImageManager.preloadUserIcons(recommendedUserList, 0);
        }
        // showUsers and phoneNumbers always grow together, so both are empty or both are
        // non-empty. The approval request sends the queued ids joined with commas, and the phone
        // numbers are then saved to the store.
        if (!phoneNumbers.isEmpty()) {
            if (!showUsers.isEmpty()) {
                PostRequest requester = RequestFactory.createPostRequest(new ListResponseHandler(this, showUsers));
                String ids = "";
                for (UserData user2 : (ArrayList<UserData>) showUsers) {
                    if (!ids.isEmpty()) {
                        ids = AppUtils.concatStrings(ids, ",");
                    }
                    ids = AppUtils.newBuilderWith(ids).append(user2.getId()).toString();
                }
                JSONObject object = new JSONObject();
                try {
                    object.put("user_id", MainUserData.getInstance().userId);
                    object.put("friend_id_list", ids);
                    object.put("approval", true);
                    object.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(object);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                ((AsyncPostRequest) requester).execute(ApiEndpoints.friendApprove, object.toString());
            }
            if (this.cacheStore != null) {
                this.cacheStore.saveStringList(phoneNumbers);
            }
        }
    }

    /**
     * Parses both arrays, sorts copies with RoomPostComparator and, for page 0, clears the room
     * lists. For each main room, a HOST or GUEST position from the server that differs from the
     * local role updates hostIds or guestIds. Any other case overwrites the room's position with
     * the local role. For example, server GUEST with local BEAST calls addGuest, and server BEAST
     * with local HOST stores HOST.
     */
    public static void applyRoomLists(final StartupDataLoader dataLoader, final JSONArray rooms, final JSONArray invitedRooms, final int index, final PresentListener presentListener, final SignalK signalK) throws JSONException {
        final DetailRoomData[] roomArray = DetailRoomData.fromJSONArray(rooms);
        if (Log.isEnabled()) {
            AppUtils.logBuilderInt(AppUtils.newBuilderWith("room_num0:"), roomArray.length, "StartCheckLogic");
        }
        List<DetailRoomData> roomList = Arrays.asList(roomArray);
        final ArrayList<DetailRoomData> mainRooms = new ArrayList<>(roomList);
        if (!mainRooms.isEmpty()) {
            Collections.sort(mainRooms, new RoomPostComparator());
        }
        final DetailRoomData[] invitedRoomArray = DetailRoomData.fromJSONArray(invitedRooms);
        if (Log.isEnabled()) {
            AppUtils.logBuilderInt(AppUtils.newBuilderWith("invite_room_num0:"), invitedRoomArray.length, "StartCheckLogic");
        }
        List<DetailRoomData> invitedList = Arrays.asList(invitedRoomArray);
        ArrayList<DetailRoomData> invitedDetails = new ArrayList<>(invitedList);
        if (!invitedDetails.isEmpty()) {
            Collections.sort(invitedDetails, new RoomPostComparator());
        }
        if (index == 0) {
            dataLoader.roomList.clear();
            dataLoader.invitedRoomList.clear();
        }
        boolean needsUpdate = false;
        // Opens a new 10-second window only when no call is in progress. The call check runs only
        // when the event handler exists and is otherwise treated as no call.
        if (dataLoader.lastRoomFetchAt <= System.currentTimeMillis() - 10000L) {
            ChatEventHandler chatEvents = WelvorixLogic.getInstance().eventHandler;
            boolean isOnCall;
            if (chatEvents != null) {
                ChatEventHandler chatEventHandler = chatEvents;
                isOnCall = CallManager.getInstance().hasCallLogic();
            } else {
                isOnCall = false;
            }
            if (!isOnCall) {
                dataLoader.retryCount = 0;
                dataLoader.lastRoomFetchAt = System.currentTimeMillis();
                needsUpdate = true;
            }
        }
        final ArrayList<Long> unknownOpponents = new ArrayList<>();
        final ArrayList<RoomData> allRoomsList = new ArrayList<>();
        for (int i = 0; i < mainRooms.size(); ++i) {
            DetailRoomData room = mainRooms.get(i);
            int detailedPosition = room.getPosition();
            int localPosition = dataLoader.getClientType(room.getId());
            if (detailedPosition != localPosition && (detailedPosition == SettingRoomLogic.CLIENT_TYPE.HOST.getIndex() || detailedPosition == SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex())) {
                if (detailedPosition == SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex()) {
                    dataLoader.addGuest(room.getId());
                } else {
                    dataLoader.markAsHost(room.getId());
                }
            } else {
                room.setPosition(localPosition);
            }
            room.setHeroNotification(-1);
            dataLoader.roomList.add(room);
            if (dataLoader.cacheStore != null) {
                // The cached role is read before saveRoomData overwrites it; this is what lets a
                // GUEST-to-HOST change be recorded in changedRooms.
                int oldRoleValue = dataLoader.cacheStore.getRelationType(room.getId());
                dataLoader.cacheStore.saveRoomData(room);
                if (presentListener != null && detailedPosition == SettingRoomLogic.CLIENT_TYPE.HOST.getIndex() && oldRoleValue == SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex()) {
                    dataLoader.changedRooms.add(room);
                }
            }
            allRoomsList.add(room);
            // The opponents of private rooms who are not in the store are collected, so one
            // batched userInfo request can fetch them all after the loop.
            if (room.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex()) {
                long opponentId = room.getOpponentUserId();
                if (dataLoader.cacheStore != null && !dataLoader.cacheStore.isKnownUser(opponentId)) {
                    unknownOpponents.add(Long.valueOf(opponentId));
                }
            }
            // Only inside an open window does each private room start its own RoomPostTask thread.
            // getIdText must parse as a long, or NumberFormatException ends the whole method.
            if (needsUpdate && room.getOpenness() == RoomData.OPENNESS.PRIVATE.getIndex()) {
                final long numericId = Long.parseLong(room.getIdText());
                final long roomId = room.getId();
                final int postId = room.getPostId();
                RoomPostTask task = new RoomPostTask(dataLoader, roomId, postId, numericId);
                new Thread(task).start();
            }
        }
        // Invited rooms are kept only when a store exists and the cached role is neither HOST nor
        // GUEST, so without a store invitedRoomList stays empty. Rooms whose cached role is
        // already INVITED are stored again but not added to invitedRooms.
        for (DetailRoomData room2 : invitedDetails) {
            if (dataLoader.cacheStore != null) {
                int oldRoleValue2 = dataLoader.cacheStore.getRelationType(room2.getId());
                if (oldRoleValue2 != SettingRoomLogic.CLIENT_TYPE.HOST.getIndex() && oldRoleValue2 != SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex()) {
                    if (oldRoleValue2 != SettingRoomLogic.CLIENT_TYPE.INVITED.getIndex()) {
                        dataLoader.invitedRooms.add(room2);
                    }
                    room2.setPosition(SettingRoomLogic.CLIENT_TYPE.INVITED.getIndex());
                    room2.setHeroNotification(-1);
                    dataLoader.cacheStore.saveRoomData(room2);
                    dataLoader.invitedRoomList.add(room2);
                    allRoomsList.add(room2);
                }
            }
        }

        // TextUtils2.join builds one comma-separated user_id value, so [5, 9] is sent as "5,9",
        // and OpponentUserInfoCallback receives both listeners.
        if (!unknownOpponents.isEmpty()) {
            final PostRequest requester = RequestFactory.createPostRequest(new OpponentUserInfoCallback(dataLoader, presentListener, signalK));
            final String opponents = TextUtils2.join(",", unknownOpponents);
            final JSONObject object = new JSONObject();
            try {
                object.put("user_id", opponents);
                object.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(object);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            ((AsyncPostRequest) requester).execute(ApiEndpoints.userInfo, object.toString());
        }
        // Icons and curtains are preloaded for main and invited rooms together, starting at index
        // 0.
        if (!allRoomsList.isEmpty()) {
            ImageManager.preloadRoomIcons(allRoomsList, 0);
            ImageManager.preloadRoomCurtains(allRoomsList, 0);
        }
    }

    /**
     * Looks up each room's decimal id as a key in data, then splits the value on runs of
     * whitespace; "12": "a  b" adds tags a and b to room 12. A value with leading whitespace gives
     * an empty first token, which is added as a tag as well.
     */
    public static void applyRoomTags(final StartupDataLoader dataLoader, final List<RoomData> rooms, final JSONObject data) throws JSONException {
        for (RoomData room : rooms) {
            if (data.has(AppUtils.newBuilderWith("").append(room.getId()).toString())) {
                final String[] values = data.get(AppUtils.newBuilderWith("").append(room.getId()).toString()).toString().split("[\\s]+");
                for (final String value : values) {
                    room.addTag(value);
                }
            }
        }
    }

    /**
     * Replaces both stamp lists. If no presenter is unknown (always the case without a store),
     * onPresent fires at once. Otherwise the unknown presenters are joined with commas and sent to
     * userInfo, and FriendListResponse carries on from there.
     */
    public static void applyPresentedStamps(final StartupDataLoader dataLoader, final JSONArray data, final PresentListener presentListener) throws JSONException {
        final StampData[] stampData = StampData.fromJSONArray(data);
        dataLoader.presenterIds.clear();
        dataLoader.presentedStamps.clear();
        for (StampData stamp : stampData) {
            dataLoader.presentedStamps.add(stamp);
            if (dataLoader.cacheStore != null && !dataLoader.cacheStore.isKnownUser(stamp.getPresenterId())) {
                dataLoader.presenterIds.add(Long.valueOf(stamp.getPresenterId()));
            }
        }
        if (dataLoader.presenterIds.isEmpty()) {
            if (presentListener != null) {
                presentListener.onPresent();
            }
        } else {
            final PostRequest requester = RequestFactory.createPostRequest(new FriendListResponse(dataLoader, presentListener));
            final String userIds = TextUtils2.join(",", dataLoader.presenterIds);
            final JSONObject object = new JSONObject();
            try {
                object.put("user_id", userIds);
                object.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(object);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            ((AsyncPostRequest) requester).execute(ApiEndpoints.userInfo, object.toString());
        }
    }

    /**
     * Loads icons one user at a time: each curtain load's callback starts the next index, and
     * listener.onBytes(null) fires once at the end. A user with no icon path is skipped by
     * scanning ahead for the next one that has a path. With [none, icon, none], index 0 jumps to
     * 1, loads it, moves to 2, finds no later path, and finishes. index must be below
     * users.size(), or get throws.
     */
    public final void fetchUserIcons(final List<UserData> users, final int index, final BinaryListener listener) {
        if (Log.isEnabled()) {
            Log.debug("StartCheckLogic", AppUtils.newBuilderWith("getUserIcon:").append(users.toString()).toString());
        }
        final UserData userData = users.get(index);
        final long userId = userData.getId();
        final String iconPath = userData.getIconPath();
        if (iconPath == null || iconPath.isEmpty()) {
            int nextIndex = index + 1;
            while (nextIndex < users.size()) {
                final String nextIconPath = users.get(nextIndex).getIconPath();
                if (nextIconPath != null && !nextIconPath.isEmpty()) {
                    this.fetchUserIcons(users, nextIndex, listener);
                    return;
                }
                ++nextIndex;
            }
            listener.onBytes(null);
            return;
        }
        ImageManager.loadCurtainImage(userId, iconPath, new Runnable() {
            @Override
            public void run() {
                if (users.size() > index + 1) {
                    StartupDataLoader.this.fetchUserIcons(users, index + 1, listener);
                } else {
                    listener.onBytes(null);
                }
            }
        });
    }

    /**
     * Sends a single settings request for the current user id; UserSettingsCallback receives the
     * loader and the listener.
     */
    public static void fetchUserSettings(final StartupDataLoader dataLoader, final PresentListener presentListener) {
        PostRequest requester = RequestFactory.createPostRequest(new UserSettingsCallback(dataLoader, presentListener));
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", MainUserData.getInstance().userId);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) requester).execute(ApiEndpoints.userSettings, object.toString());
    }

    /**
     * Clears all four flags, then starts the friend and room chains, which run concurrently;
     * whichever finishes second triggers the stamp fetch. If a room page-0 load is still running,
     * fetchRoomList returns early, so fetchFailed is set only when that earlier chain ends. The
     * allLists request is skipped while a report is pending or when there is no store.
     */
    public void loadAllLists(PresentListener presentListener, SignalK signalK) {
        if (Log.isEnabled()) {
            Log.log("StartCheckLogic", "getListData");
        }
        this.listFailed = false;
        this.fetchFailed = false;
        this.requestFailed = false;
        this.stampFailed = false;
        this.fetchFriendList(0, presentListener, signalK);
        this.fetchRoomList(0, presentListener, signalK);
        if (!this.reportPending && this.cacheStore != null) {
            PostRequest requester = RequestFactory.createPostRequest(new ReportCallback(this));
            JSONObject object = new JSONObject();
            try {
                object.put("user_id", MainUserData.getInstance().userId);
                object.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(object);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            ((AsyncPostRequest) requester).execute(ApiEndpoints.allLists, object.toString());
        }
    }

    /**
     * Fetches one page of friends. Flag 2000 asks for the next page and flag 0 marks the last,
     * which then requests recommended users through StartCheckHandler. Request users are applied
     * only when a page carries both data2 and data3. Errors and failures mark the chain finished
     * and notify signalK or try the stamp step.
     */
    public final void fetchFriendList(final int index, final PresentListener presentListener, final SignalK signalK) {
        PostRequest requester = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String result) throws Exception {
                result = URLDecoder.decode(result, "UTF-8");
                JSONObject jsonObject = new JSONObject(result);
                ResultData ret = ResultData.fromJSON(jsonObject.getJSONObject("ret"));
                // Any flag other than 0 or 2000 is an error; VersionCheckListenerManager gets the
                // first chance to handle it before any listener is told.
                if (ret.getFlag() != 0 && ret.getFlag() != 2000) {
                    if (Log.isEnabled()) {
                        AppUtils.logResult(ret, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
                    }
                    StartupDataLoader dataLoader = StartupDataLoader.this;
                    dataLoader.listFailed = true;
                    dataLoader.requestFailed = true;
                    if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), jsonObject)) {
                        if (signalK != null) {
                            signalK.onFriendListChanged();
                        } else {
                            completeLoadIfReady(StartupDataLoader.this, presentListener);
                        }
                    }
                } else {
                    JSONArray data = jsonObject.getJSONArray("data");
                    StartupDataLoader.this.applyFriendUsers(data, index);
                    if (jsonObject.has("data2") && jsonObject.has("data3")) {
                        JSONArray data2 = jsonObject.getJSONArray("data2");
                        JSONObject data3 = jsonObject.getJSONObject("data3");
                        StartupDataLoader.this.applyRequestUsers(data3, data2);
                    }
                    if (ret.getFlag() == 0) {
                        PostRequest checkRequester = RequestFactory.createPostRequest(new StartCheckHandler(StartupDataLoader.this, signalK, presentListener));
                        JSONObject object = new JSONObject();
                        try {
                            object.put("user_id", MainUserData.getInstance().userId);
                            object.put("res_code", 1);
                            VersionCheckListenerManager.addCommonParams(object);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        ((AsyncPostRequest) checkRequester).execute(ApiEndpoints.RECOMMEND_USERS, object.toString());
                    } else {
                        StartupDataLoader.this.fetchFriendList(index + 1, presentListener, signalK);
                    }
                }
            }

            @Override
            public void onFailure(final Exception e) {
                e.printStackTrace();
                StartupDataLoader dataLoader = StartupDataLoader.this;
                dataLoader.listFailed = true;
                dataLoader.requestFailed = true;
                if (signalK != null) {
                    signalK.onFriendListChanged();
                } else {
                    completeLoadIfReady(dataLoader, presentListener);
                }
            }
        });
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", MainUserData.getInstance().userId);
            object.put("index", index);
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) requester).execute(ApiEndpoints.friendList, object.toString());
    }

    /**
     * Sends the report logs one at a time. Each step's callback, success or cancel, recurses with
     * index + 1, and running past the end, or losing the store, clears reportPending. A log whose
     * stored bytes are missing is cancelled and skipped. After a successful submit, the store
     * entry keyed by its postAt is removed.
     */
    public final void sendReportChunk(final ArrayList<ChatLogData> reportLogs, final int index) {
        if (reportLogs.size() <= index || this.cacheStore == null) {
            this.reportPending = false;
        } else {
            final ChatLogData reportLog = reportLogs.get(index);
            final long postedAt = reportLog.getPostAt();
            SubmitListener listener = new SubmitListener() {
                @Override
                public void onSubmit(final String result) {
                    DataStoreListener store = StartupDataLoader.this.cacheStore;
                    if (store != null) {
                        store.removeUser(postedAt);
                    }
                    StartupDataLoader.this.sendReportChunk(reportLogs, index + 1);
                }

                @Override
                public void onCancelled() {
                    StartupDataLoader.this.sendReportChunk(reportLogs, index + 1);
                }
            };
            final long roomId = reportLog.getRoomId();
            final int postId = reportLog.getPostId();
            // The bytes are loaded by room id and post id, and MurphyIdCallback gets them together
            // with the listener so it can resume the loop.
            final byte[] fileData = this.cacheStore.loadRoomIcon(roomId, postId);
            if (fileData == null) {
                listener.onCancelled();
            } else {
                PostRequest requester = RequestFactory.createPostRequest(new MurphyIdCallback(this, roomId, postId, fileData, listener));
                JSONObject object = new JSONObject();
                try {
                    // The current reportId is read when each entry is sent, so all entries of one
                    // report carry the same id, because a new report cannot start while
                    // reportPending is set.
                    object.put("report_id", this.reportId);
                    object.put("room_id", reportLog.getRoomId());
                    object.put("post_id", reportLog.getPostId());
                    object.put("post_type", reportLog.getPostType());
                    object.put("post_by", MainUserData.getInstance().userId);
                    object.put("post_content", reportLog.getPostContent());
                    object.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(object);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                ((AsyncPostRequest) requester).execute(ApiEndpoints.reportPost, object.toString());
            }
        }
    }

    /**
     * Every path ends in onPresent except one. A success hands the stamps to applyPresentedStamps,
     * which fires it itself or after the user lookup. An error or a transport failure fires it
     * directly, unless VersionCheckListenerManager handles the error.
     */
    public void fetchPresentedStamps(final PresentListener presentListener) {
        if (Log.isEnabled()) {
            Log.debug("StartCheckLogic", "getPresentedStamp");
        }
        PostRequest requester = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(final String result) throws Exception {
                String temp = URLDecoder.decode(result, "UTF-8");
                JSONObject jsonObject = new JSONObject(temp);
                ResultData ret = ResultData.fromJSON(jsonObject.getJSONObject("ret"));
                if (ret.getFlag() == 0) {
                    JSONArray data = jsonObject.getJSONArray("data");
                    StartupDataLoader.applyPresentedStamps(StartupDataLoader.this, data, presentListener);
                } else {
                    if (Log.isEnabled()) {
                        AppUtils.logResult(ret, AppUtils.newBuilderWith("error_code:"), ", message:", "StartCheckLogic");
                    }
                    boolean handled = VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), jsonObject);
                    if (!handled && presentListener != null) {
                        presentListener.onPresent();
                    }
                }
            }

            @Override
            public void onFailure(final Exception e) {
                e.printStackTrace();
                if (presentListener != null) {
                    presentListener.onPresent();
                }
            }
        });
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", MainUserData.getInstance().userId);
            // This request sends the locale's index, while login sends the locale's string form.
            object.put("locale", MainUserData.getInstance().locale.getIndex());
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) requester).execute(ApiEndpoints.presentedStamp, object.toString());
    }

    /**
     * Mirrors markAsHost: an existing guest is left alone, a host is moved across by
     * setClientType, and an unknown id is appended.
     */
    public void addGuest(final long userId) {
        if (this.guestIds.contains(userId)) {
            return;
        }
        if (this.hostIds.contains(userId)) {
            this.setClientType(userId, SettingRoomLogic.CLIENT_TYPE.GUEST);
            return;
        }
        this.guestIds.add(Long.valueOf(userId));
    }

    /**
     * Dispatches on the enum's ordinal rather than on the constant. A move happens only when the
     * id is currently in the source list and not yet in the target, and any ordinal above 2 does
     * nothing.
     */
    public void setClientType(final long userId, final SettingRoomLogic.CLIENT_TYPE type) {
        switch (type.ordinal()) {
            case 0:
                // move from host to guest
                if (this.guestIds.contains(userId)) {
                    return;
                }
                if (!this.hostIds.contains(userId)) {
                    return;
                }
                // The id is boxed so that remove(Object) removes it by value and not by position.
                this.hostIds.remove(Long.valueOf(userId));
                this.guestIds.add(Long.valueOf(userId));
                break;
            case 1:
                // move from guest to host
                if (this.hostIds.contains(userId)) {
                    return;
                }
                if (!this.guestIds.contains(userId)) {
                    return;
                }
                this.guestIds.remove(Long.valueOf(userId));
                this.hostIds.add(Long.valueOf(userId));
                break;
            // Clears the id from both lists, so getClientType then falls back to the BEAST index.
            case 2:
                this.hostIds.remove(Long.valueOf(userId));
                this.guestIds.remove(Long.valueOf(userId));
                break;
        }
    }

    /**
     * Returns a new list built while holding the lock, so callers can change or iterate it without
     * affecting or blocking friendUsers.
     */
    public ArrayList<UserData> getFriendUserList() {
        synchronized (this.friendUsers) {
            ArrayList<UserData> list = new ArrayList<>(this.friendUsers.size());
            for (UserData userData : this.friendUsers) {
                list.add(new UserData(userData));
            }
            return list;
        }
    }
}
