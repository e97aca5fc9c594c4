/*
 * Loads a room's member lists (hosts, guests and invited users) from the server, then their icons.
 * loadRoomInfo posts the room id. On a good reply it replaces all three lists, starts one icon
 * chain per list, and asks the listener to refresh. Each chain walks its list one user at a time,
 * starting the next download only from the previous download's callback, while the three chains
 * run side by side. getUserListGroups hands out copies, so callers cannot change the held lists.
 */
package com.veldevo.welvorix.core.logic;

import app.chat.ChatEventHandler;
import app.model.BinaryListener;
import app.model.VersionCheckListenerManager;
import app.storage.Log;
import app.callback.MarkerD;
import app.callback.RoomInfoListener;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.RefCountedHolder;
import app.util.AppUtils;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomInfoLogic implements RefCountedHolder
{
    public static final String baseUrl = ApiEndpoints.IMAGE_BASE_URL;

    /**
     * Must be set before loadRoomInfo; without it, or with a room id of zero or below, no request
     * is made.
     */
    public RoomLogic room = null;
    public RoomInfoListener listener = null;
    public byte listenerRefs = 0;

    public final ArrayList<UserData> hosts = new ArrayList<>();
    public final ArrayList<UserData> guests = new ArrayList<>();
    public final ArrayList<UserData> invitingUsers = new ArrayList<>();

    public void setListener(RoomInfoListener listener) {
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

    public void loadRoomInfo()
    {
        RoomLogic room = this.room;
        if (room == null) return;

        // Without a listener there is no one to show the result, so no request is sent.
        if (listener == null) return;

        final long roomId = room.getRoomId();
        if (roomId <= 0) return;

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
                    // All three arrays are read before any list is cleared. A reply missing one of
                    // them throws here and leaves the old lists untouched.
                    JSONArray jsonHosts = json.getJSONArray("hosts");
                    JSONArray jsonGuests = json.getJSONArray("guests");
                    JSONArray jsonUsers = json.getJSONArray("inviting");

                    hosts.clear();
                    guests.clear();
                    invitingUsers.clear();

                    UserData[] hostList = UserData.fromJSONArray(jsonHosts);
                    UserData[] guestList = UserData.fromJSONArray(jsonGuests);
                    UserData[] userList = UserData.fromJSONArray(jsonUsers);

                    Collections.addAll(hosts, hostList);
                    Collections.addAll(guests, guestList);
                    Collections.addAll(invitingUsers, userList);

                    // Each chain starts at index 0; an empty list returns at once.
                    loadUserIcons(hosts, 0);
                    loadUserIcons(guests, 0);
                    loadUserIcons(invitingUsers, 0);

                    // The listener is read again because it may have been removed while the
                    // request was running.
                    RoomInfoListener listener = RoomInfoLogic.this.listener;
                    if (listener != null) {
                        listener.onRoomInfoRefresh();
                    }
                } else {
                    if (Log.isEnabled()) {
                        AppUtils.logResult(retData, AppUtils.newBuilderWith("error_code:"), ", message:", "RoomInfoLogic");
                    }
                    // Error replies leave the held lists unchanged, and the version check's return
                    // value is not used here.
                    VersionCheckListenerManager.handleVersionResponse(
                        retData.getError_code(), json);
                }
            }

            @Override
            public void onFailure(Exception e)
            {
                // Failures are only logged; the lists and the listener stay as they were.
                e.printStackTrace();
            }
        };

        PostRequest postRequest = RequestFactory.createPostRequest(resultHandler);
        // Without a request object nothing is sent and the callback never runs.
        if (postRequest == null) return;

        JSONObject json = new JSONObject();
        try {
            json.put("room_id", roomId);
            json.put("res_code", 1);
            json.put("mode", 1);
            VersionCheckListenerManager.addCommonParams(json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        ((AsyncPostRequest) postRequest).execute(ApiEndpoints.ROOM_INFO, json.toString());
    }

    /**
     * The order is fixed: index 0 holds hosts, 1 guests and 2 invited users. Each group is a fresh
     * ArrayList, so editing or sorting a group does not touch the held lists.
     */
    public ArrayList<List<UserData>> getUserListGroups() {
        ArrayList<List<UserData>> userListGroups = new ArrayList<>();
        ArrayList<UserData> hostList = new ArrayList<>(hosts);
        ArrayList<UserData> guestList = new ArrayList<>(guests);
        ArrayList<UserData> othersList = new ArrayList<>(invitingUsers);

        userListGroups.add(hostList);
        userListGroups.add(guestList);
        userListGroups.add(othersList);
        return userListGroups;
    }

    /**
     * Downloads the icon of the user at currentIndex, then continues from the download callback
     * with the next index. Users without an icon path are skipped by scanning forward to the next
     * user who has one. For example, paths [null, "", "a"] starting at 0 jump straight to index 2.
     * The list passed in is the live field, so its size is read again at each step.
     */
    public final void loadUserIcons(final List<UserData> users, final int currentIndex)
    {
        if (Log.isEnabled()) {
            Log.warn("RoomInfoLogic", "getUserIcon:" + currentIndex);
        }

        // An empty list ends the chain; otherwise currentIndex must be within the list.
        if (users.size() <= 0) return;

        final UserData user = users.get(currentIndex);
        final long id = user.getId();
        final String iconPath = user.getIconPath();

        if (iconPath == null || iconPath.isEmpty()) {
            // Skip ahead to the next user that has an icon.
            int i = currentIndex;
            do {
                i++;
                // Reaching the end with no further icon ends the chain.
                if (i >= users.size()) {
                    return;
                }
                String iIconPath = users.get(i).getIconPath();
                if (iIconPath != null && !iIconPath.isEmpty()) {
                    loadUserIcons(users, i);
                    return;
                }
            } while (true);
        } else {
            ImageRequest request = new ImageRequest(baseUrl, iconPath);

            ImageManager manager = ImageManager.getInstance();
            manager.downloadImage(request, new BinaryListener() {
                @Override
                public void onBytes(byte[] bytes)
                {
                    // The event handler is cast to ChatEventHandler, and the bytes are saved even
                    // when null.
                    MarkerD markerD = WelvorixLogic.getInstance().eventHandler;
                    ChatEventHandler chat = (ChatEventHandler) markerD;

                    chat.saveRoomIcon(id, iconPath, bytes);

                    // Only a download that returned bytes tells the listener, with that user's id.
                    if (bytes != null) {
                        RoomInfoListener listener = RoomInfoLogic.this.listener;
                        if (listener != null) {
                            listener.onRoomInfoJoin(id);
                        }
                    }

                    // The chain goes on whether or not this download succeeded; a following user
                    // without an icon is skipped by the scan above.
                    if (users.size() > currentIndex + 1)
                    {
                        loadUserIcons(users, currentIndex + 1);
                    }
                }
            });
        }
    }

    public enum NEXT_SCENE {
        ADD_HOST, ADD_GUEST
    }
}
