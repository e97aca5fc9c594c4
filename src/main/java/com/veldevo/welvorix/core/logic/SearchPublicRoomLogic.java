/*
 * Runs the public room search in two ways. An id search checks that the query is ten ASCII letters
 * or digits and posts it. A keyword search goes through the main networks one by one via
 * WelvorixLogic and asks the native layer which rooms of each network match the text and filters.
 * It then fetches details for each room that answers. State is shared between this object (room
 * lists, search flags, loading timer) and WelvorixLogic (arrived ids, latest arrived id, network
 * index), and the constructor registers this object there. searchNext enters the next network,
 * onNetworkFound starts the query for it, and onResponseRoomCheck feeds each matching room into
 * fetchRoomDetail.
 */
package com.veldevo.welvorix.core.logic;


import app.model.VersionCheckListenerManager;
import app.storage.Log;
import app.callback.RoomListListener;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.SearchPublicRoomHandler;
import app.welvorix.callback.SearchRoomCallback;
import app.welvorix.callback.SearchRoomDetailCallback;
import app.welvorix.callback.SearchTagHandler;
import app.welvorix.callback.StartupDataLoader;
import app.util.AppUtils;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import crypto.text.TextUtils2;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPublicRoomLogic implements RefCountedHolder
{
    public StartupDataLoader popupListener = null;
    public RoomListListener listener = null;
    public byte listenerRefs = 0;

    /**
     * Which list the screen shows; set by showRoomList and by searchRoomById, which always
     * switches to ARRIVE.
     */
    public ROOM_SHOW roomShow = ROOM_SHOW.POPULAR;

    public ArrayList<RoomData> popularRooms = new ArrayList<>();
    public ArrayList<Long> popularRoomIds = new ArrayList<>();
    public ArrayList<RoomData> arrivedRooms = new ArrayList<>();
    /**
     * Ids whose details have been requested; fetchRoomDetail uses this list to drop repeats and to
     * stop at 50.
     */
    public ArrayList<Long> arrivedRoomIds = new ArrayList<>();

    /**
     * Keyword text for searchRoomByKeyword; ideographic spaces are turned into plain spaces before
     * it is sent.
     */
    public String roomIdInput = "";
    /**
     * These three filters are passed unchanged with the keyword to the native query.
     */
    public int filterKind = -1;
    public int filterLevel = -1;
    public int filterLimit = -1;

    /**
     * True while a keyword search is running; searchRoomByKeyword does nothing without it, and
     * saveRoomData clears it.
     */
    public boolean searching = false;

    /**
     * Input to searchRoomById, accepted only when it is exactly ten ASCII letters or digits.
     */
    public String roomIdQuery = "";

    /**
     * Compared with the key given to searchRoomByKeyword; a query is skipped only when the key
     * equals this and a query is already pending. onResume sets it from the server time.
     */
    public long lastSearchTime = 0;
    /**
     * Set when a keyword query is handled; cleared by onResume, onNetworkFound and
     * onResponseRoomCheck.
     */
    public boolean queryPending = false;

    public boolean searchDone = false;
    /**
     * Delayed task that turns on the loading indicator; replaced by each new query and cancelled
     * when a room detail is fetched.
     */
    public Timer timer = null;

    static {
        // Reads the endpoint base so the endpoint class is initialised with this one.
        String baseUrl = ApiEndpoints.IMAGE_BASE_URL;
    }

    /**
     * Registers itself in the WelvorixLogic singleton, so a newer instance takes the place of an
     * older one there.
     */
    public SearchPublicRoomLogic() {
        WelvorixLogic logic = WelvorixLogic.getInstance();
        logic.searchPublicRoomLogic = this;
    }

    public void setListener(RoomListListener listener) {
        if (listener == null) {
            listenerRefs--;
            if (listenerRefs == 0) {
                this.listener = null;
            }
        } else {
            listenerRefs++;
            this.listener = listener;
        }
    }

    /**
     * Only during a keyword search: resets the repeat check and the pending flag so the next query
     * goes out again.
     */
    public void onResume()
    {
        if (searching) {
            WelvorixLogic welvorixLogic = WelvorixLogic.getInstance();
            lastSearchTime = welvorixLogic.getServerTime();
            queryPending = false;
            searchDone = false;
        }
    }

    /**
     * Clears both room lists and switches to the arrived view before validating, so even a
     * rejected query empties the screen. A query that passes is posted with the user id, and the
     * reply goes to SearchPublicRoomHandler with the caller's callback.
     */
    public void searchRoomById(final MainTabLogic.SearchCallback callback)
    {
        arrivedRoomIds.clear();
        arrivedRooms.clear();
        popularRooms.clear();
        popularRoomIds.clear();

        roomShow = ROOM_SHOW.ARRIVE;

        RoomListListener listener = this.listener;
        if (listener != null) {
            listener.onRoomListClose();
        }

        if (Log.isEnabled()) {
            Log.warn("SearchPublicRoomLogic", "getPublicIdRoomList:"
                + callback);
        }

        // Length is checked first. For example, "abc123XYZ0" (ten characters) goes on, while "abc"
        // goes straight to onRoomListError.
        boolean valid = roomIdQuery.length() == 10;
        if (valid) {
            String in = roomIdQuery;
            String regex = "^[0-9a-zA-Z]*$"; // ASCII
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(in);
            // The labelled block lets a failed pattern check fall through to the error call below;
            // every path inside the block ends in return.
            writeRoomId: {
                // The pattern is anchored at both ends, so find() succeeds only if every character
                // is an ASCII letter or digit.
                if (!m.find()) {
                    break writeRoomId;
                }
                if (Log.isEnabled()) {
                    Log.warn("SearchPublicRoomLogic", "getPublicIdRoomList: asyncstart");
                }

                ResultCallback resultHandler = new SearchPublicRoomHandler(
                    this, callback);

                PostRequest postRequest = RequestFactory.createPostRequest(resultHandler);

                JSONObject json = new JSONObject();
                try {
                    json.put("room_id",
                        roomIdQuery);
                    json.put("user_id",
                        MainUserData.getInstance().userId);
                    json.put("res_code", 1);
                    VersionCheckListenerManager.addCommonParams(json);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                if (Log.isEnabled()) {
                    String str = json.toString();
                    Log.warn("SearchPublicRoomLogic",
                        AppUtils.newBuilderWith("getPublicIdRoomList:json=").append(str).toString()
                    );
                }

                String params = json.toString();
                // The body goes through TextUtils2.decodeText before sending. A null result sends
                // nothing and calls onRoomListBack instead.
                params = TextUtils2.decodeText(params);
                if (params == null) {
                    listener = this.listener;
                    if (listener != null) {
                        listener.onRoomListBack();
                    }
                } else {
                    ((AsyncPostRequest) postRequest).execute(ApiEndpoints.PUBLIC_ROOM_SEARCH,
                        params);
                }
                return;
            }
        }

        // Reached for a wrong length or for a character outside the pattern.
        listener = this.listener;
        if (listener != null) {
            listener.onRoomListError();
        }
    }

    /**
     * Sends the keyword query for one network and arms the loading timer. It runs only with a
     * listener and while searching, and it skips a query when the same key comes again while one
     * is still pending. Synchronized on this object, like fetchRoomDetail, so the two do not
     * handle the timer at the same time.
     */
    public synchronized void searchRoomByKeyword(final long searchKey)
    {
        if (listener == null || !searching) return;
        if (searchKey != lastSearchTime || !queryPending)
        {
            queryPending = true;
            // Ideographic spaces (U+3000) become ASCII spaces before sending.
            String str = roomIdInput.replaceAll("\u3000", " ");
            WelvorixLogic welvorixLogic = WelvorixLogic.getInstance();
            int kind = filterKind, lv = filterLevel, limit = filterLimit;
            long userId = welvorixLogic.welvorixHandle;
            // With no native handle or a zero key no query goes out, but queryPending stays set
            // and the timer is still armed.
            if (userId != 0) {
                if (searchKey != 0) {
                    AppUtils.welvorixNative.sendQueryRoomCheckWelvorix(
                        userId, searchKey, str, kind, lv, limit);
                }
            }
            // A cancelled java.util.Timer cannot schedule again, so a new Timer replaces the old
            // one after it is cancelled.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timer = new Timer();
            // If two seconds pass without the timer being cancelled, the listener is told to show
            // loading; fetchRoomDetail cancels it when a room arrives first. The task runs on the
            // Timer's own thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    RoomListListener listener = SearchPublicRoomLogic
                        .this.listener;
                    if (listener != null) {
                        listener.setRoomListLoading(true);
                    }
                }
            }, 2000L);
        }
    }

    /**
     * True when nothing has arrived yet, or when the last id in WelvorixLogic's arrived list
     * equals its latest arrived id. The long/Long comparison unboxes the Long, so values are
     * compared, not objects.
     */
    public boolean isArrivedListLatest()
    {
        WelvorixLogic welvorixLogic = WelvorixLogic.getInstance();
        boolean arrivedLatest = true;
        List<Long> arrivedRoomIds = welvorixLogic.arrivedRoomIds;

        if (!arrivedRoomIds.isEmpty()) {
            long latestArrivedRoomId = welvorixLogic.latestArrivedRoomId;
            Long latestId = arrivedRoomIds.get(arrivedRoomIds.size() - 1);
            arrivedLatest = latestArrivedRoomId == latestId;
        }

        return arrivedLatest;
    }

    /**
     * Asks for the tag data of all arrived rooms in one request, with their ids joined by commas.
     * For example, rooms 12 and 34 give room_id "12,34". With no arrived rooms nothing is sent.
     */
    public static void requestRoomDetails(SearchPublicRoomLogic owner)
    {
        if (!owner.arrivedRooms.isEmpty())
        {
            ResultCallback resultHandler = new SearchTagHandler(owner);

            PostRequest postRequest = RequestFactory.createPostRequest(resultHandler);

            String sb = "";
            for (RoomData room : owner.arrivedRooms)
            {
                if (!sb.isEmpty())
                {
                    sb = AppUtils.concatStrings(sb, ",");
                }
                sb = AppUtils.newBuilderWith(sb).append(room.getId()).toString();
            }

            JSONObject json4 = new JSONObject();
            try {
                json4.put("room_id",
                    sb);
                json4.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(json4);
                json4.put("tag_type", 0);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            ((AsyncPostRequest) postRequest).execute(ApiEndpoints.ROOM_TAGS, json4.toString());
        }
    }

    /**
     * Requests one room's details by id, at most once per id and for at most 50 ids. The id is
     * recorded before the request, so a repeat call while the request runs is dropped. A room
     * arriving also cancels the loading timer, and requestId is only forwarded to
     * SearchRoomCallback.
     */
    public synchronized void fetchRoomDetail(final long roomId,
        final long requestId)
    {
        // After 50 distinct ids every further id is ignored, new ones included.
        if (arrivedRoomIds.contains(roomId) || arrivedRoomIds.size() >= 50) return;
        arrivedRoomIds.add(roomId);

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        ResultCallback resultHandler = new ResultCallback() {
            @Override
            public void onSuccess(String result) throws Exception
            {
                result = URLDecoder.decode(result, "UTF-8");

                JSONObject json = new JSONObject(result);

                JSONObject jsonRet = json.getJSONObject("ret");
                ResultData retData = ResultData.fromJSON(jsonRet);
                int flag = retData.getFlag();
                if (flag == 0) {
                    JSONObject jsonRoom = json.getJSONObject("data");

                    RoomData data = DetailRoomData.fromJSON(jsonRoom);

                    if (Log.isEnabled()) {
                        Log.log("SearchPublicRoomLogic", "room_id:" + data.getId());
                    }

                    // Only rooms whose openness is P2P_LIMITED go further; other rooms are dropped
                    // without being added to any list here.
                    int openness = data.getOpenness();
                    if (openness == RoomData.OPENNESS.P2P_LIMITED.getIndex())
                    {

                        // Tag request for this single room; SearchRoomCallback receives the room
                        // data and the requestId.
                        ResultCallback subResultHandler = new SearchRoomCallback(
                            SearchPublicRoomLogic.this, data, requestId);

                        PostRequest subPostRequest = RequestFactory.createPostRequest(subResultHandler);

                        JSONObject json1 = new JSONObject();
                        try {
                            json1.put("room_id",
                                data.getId());
                            json1.put("res_code", 1);
                            VersionCheckListenerManager.addCommonParams(json1);
                            json1.put("tag_type", 0);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }

                        ((AsyncPostRequest) subPostRequest).execute(ApiEndpoints.ROOM_TAGS, json1.toString());

                        // Images are loaded only while a screen is attached.
                        if (SearchPublicRoomLogic.this.listener != null) {
                            final long id = data.getId();
                            final String iconPath = data.getIconPath();
                            if (iconPath != null && !iconPath.isEmpty()) {
                                ImageManager.loadStampTab(id, iconPath, null);
                            }

                            final String curtainPath = data
                                .getCurtainPath();
                            if (curtainPath != null) {
                                // The listener's getRoomName result for this id is compared with
                                // the new curtain path. The curtain image is fetched only when it
                                // returns null or a different value.
                                String currentCurtainPath = SearchPublicRoomLogic.this.listener.getRoomName(id);
                                if (currentCurtainPath == null || !curtainPath
                                    .equals(currentCurtainPath))
                                {
                                    ImageManager.loadCurtainImage(id,
                                        curtainPath, null);
                                }
                            }
                        }
                    }
                } else {
                    if (Log.isEnabled()) {
                        AppUtils.logResult(retData, AppUtils.newBuilderWith("error_code:"), ", message:", "SearchPublicRoomLogic");
                    }
                    // Error replies only go to the version check; no list or flag changes.
                    VersionCheckListenerManager.handleVersionResponse(
                        retData.getError_code(), json);
                }
            }

            @Override
            public void onFailure(Exception e)
            {
                e.printStackTrace();
            }
        };

        JSONObject json = new JSONObject();
        try {
            json.put("room_id", roomId);
            json.put("user_id",
                MainUserData.getInstance().userId);
            json.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        PostRequest postRequest = RequestFactory.createPostRequest(resultHandler);

        ((AsyncPostRequest) postRequest).execute(ApiEndpoints.ROOM_BY_ID, json.toString());
    }

    /**
     * Empties the screen's list, then shows the popular rooms only when they were asked for and
     * there are some. Otherwise it falls back to the arrived rooms and records ARRIVE, so asking
     * for POPULAR with an empty popular list shows arrived rooms. fromSearchAll is passed on only
     * with the arrived list.
     */
    public void showRoomList(ROOM_SHOW kind, boolean fromSearchAll)
    {
        RoomListListener listener = this.listener;
        if (listener == null) return;

        listener.onRoomListEmpty();

        if (kind == ROOM_SHOW.POPULAR && !popularRooms.isEmpty())
        {
            roomShow = ROOM_SHOW.POPULAR;
            this.listener.showRoomList(popularRooms, false);
        }
        else
        {
            roomShow = ROOM_SHOW.ARRIVE;
            this.listener.showRoomList(arrivedRooms, fromSearchAll);
        }
    }

    /**
     * With a listener, it checks the value getRoomCount gives for this room. If that equals the
     * HOST or GUEST index, the search stops and the list refreshes instead of saving. Otherwise
     * the listener is moved on and the room is posted to the save endpoint, with the reply going
     * to SearchRoomDetailCallback. With a callback but no listener, nothing is sent.
     */
    public final void saveRoomData(final RoomData data,
        final MainTabLogic.SearchCallback callback)
    {
        if (this.listener == null && callback == null) return;

        RoomListListener listener = this.listener;
        if (listener != null) {
            int mode = listener.getRoomCount(data.getId());
            if (mode == SettingRoomLogic.CLIENT_TYPE.HOST.getIndex() ||
                mode == SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex()) {
                searching = false;
                WelvorixLogic logic = WelvorixLogic.getInstance();
                logic.resetSearchState();
                listener = this.listener;
                if (listener != null) {
                    listener.onRoomListRefresh();
                }
                return;
            }
            this.listener.onRoomListNext();

            if (Log.isEnabled())
            {
                Log.warn("SearchPublicRoomLogic", "saveRoomData:callback listener = "
                        + callback);
            }

            ResultCallback resultHandler = new SearchRoomDetailCallback(this, data, callback);

            PostRequest postRequest = RequestFactory.createPostRequest(resultHandler);

            JSONObject json0 = new JSONObject();
            try {
                json0.put("room_id", data.getId());
                json0.put("user_id",
                    MainUserData.getInstance().userId);
                json0.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(json0);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            ((AsyncPostRequest) postRequest).execute(ApiEndpoints.ROOM_SAVE, json0.toString());
        }
    }

    /**
     * Enters the next network found in the main networks; when none is left the search ends with
     * an empty list.
     */
    public void searchNext()
    {
        WelvorixLogic logic = WelvorixLogic.getInstance();
        int next = logic.searchIndex + 1;
        // searchIndex advances only when a next network exists. For example, with three networks
        // at index 1, network 2 is entered; at index 2 the search ends, and the empty notice goes
        // out only while searching.
        if (next < logic.mainNetworkIds.size()) {
            logic.searchIndex = next;
            long networkId = logic.mainNetworkIds.get(next);
            logic.searchNetworkId = networkId;
            logic.enterNetwork(networkId, true, false, false);
        } else {
            RoomListListener listener = this.listener;
            if (listener != null && searching) {
                listener.onRoomListEmpty();
            }
        }
    }

    /**
     * A peer of the network being searched is there: its rooms are checked against the keyword
     * and filters.
     */
    public void onNetworkFound(long networkId)
    {
        // Clearing the pending flag first makes the query for this network go out even if the key
        // matches the last one.
        queryPending = false;
        searchRoomByKeyword(networkId);
    }

    /**
     * A room of the searched network matched: it is recorded as arrived and its details are
     * fetched.
     */
    public void onResponseRoomCheck(long networkId, long roomId)
    {
        WelvorixLogic logic = WelvorixLogic.getInstance();
        // Locked on the shared list. A repeated room is not added twice, yet it still becomes the
        // latest arrived id, which isArrivedListLatest compares with the list's last entry.
        synchronized (logic.arrivedRoomIds) {
            if (!logic.arrivedRoomIds.contains(roomId)) {
                logic.arrivedRoomIds.add(roomId);
            }
            logic.latestArrivedRoomId = roomId;
        }
        queryPending = false;
        // The network id is passed on as fetchRoomDetail's requestId; that method also keeps its
        // own per-instance list of ids to drop repeats.
        fetchRoomDetail(roomId, networkId);
    }

    public enum ROOM_SHOW {
        POPULAR, ARRIVE
    }
}
