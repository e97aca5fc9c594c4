/*
 * Backs a stamp detail screen and a secondary screen for presenting the stamp to a friend.
 * setStamp and putImage push the stamp and its images to the main view. loadStampImages fetches
 * the cover, gives it to the main tab, then starts one frame load per stamp frame, whose results
 * go to StampImageCallback. inviteFriendsWithoutStamp lists the selectable friends on the
 * secondary view, and sendStampToFriend posts the present request, with StampDetailCallback2
 * handling the reply. setStamp, putImage and navigateTo synchronize on this object.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.MainTabNavigator;
import app.callback.StampDetailView;
import app.callback.StampDetailView2;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.RefCountedHolder;
import app.welvorix.callback.StampDetailCallback2;
import app.welvorix.callback.StampImageCallback;
import app.model.BinaryListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.storage.Log;

import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class StampDetailLogic implements RefCountedHolder {
    /**
     * loadStampImages reads this in its cover callback, so it must be set before that runs.
     */
    public MainTabLogic mainTab = null;

    public StampDetailView view = null;
    /**
     * The secondary screen, counted by secondaryRefCount separately from the main view's count.
     */
    public StampDetailView2 secondaryView = null;
    public byte viewRefCount = 0;
    public byte secondaryRefCount = 0;

    public StampData stamp = null;
    /**
     * Frame images keyed by order; because this is a TreeMap, putImage hands them to the view in
     * ascending order.
     */
    public TreeMap<Integer, byte[]> imageCache = new TreeMap<>();
    /**
     * Once set, this makes every later navigateTo a no-op, until the detail screen comes back to the
     * front and clears it.
     */
    public boolean navigating = false;

    public int unusedCount = 0;
    public Timer refreshTimer;

    public String nameText = "";
    public String descriptionText = "";

    /**
     * The friend of the last present request, set by sendStampToFriend.
     */
    public UserData targetFriend;
    public List<UserData> friendList = null;

    // Reference-counted: the view is cleared only when the last holder detaches
    public void setView(StampDetailView voiew) {
        if (voiew == null) {
            viewRefCount--;
            if (viewRefCount == 0) {
                view = null;
            }
        } else {
            viewRefCount++;
            view = voiew;
        }
    }

    /**
     * Same attach and detach counting as setView, for the secondary screen.
     */
    public void setSecondaryView(StampDetailView2 st) {
        if (st == null) {
            secondaryRefCount--;
            if (secondaryRefCount == 0) {
                secondaryView = null;
            }
        } else {
            secondaryRefCount++;
            secondaryView = st;
        }
    }

    /**
     * Closes the secondary screen when it is attached, and otherwise the main one; only one screen
     * closes per call.
     */
    public void goBack() {
        if (secondaryView != null) {
            secondaryView.finishScreen();

        } else if (view != null) {
            view.close();
        }
    }

    public void navigateTo(NEXT_SCENE nt) {
        // Checking and setting the flag under the lock means that of two racing calls only the
        // first moves the view. The flag is set even when no view is attached.
        synchronized (this) {
            if (navigating) {
                return;
            }
            navigating = true;

            if (view != null) {
                view.moveToScene(nt);
            }
        }
    }

    public void setStamp(StampData stamp) {
        synchronized (this) {
            this.stamp = stamp;

            if (view != null) {
                view.showStamp(stamp);
            }
        }
    }

    public int getStampSize() {
        // 0 when no stamp is set.
        int size = 0;
        if (stamp != null) {
            size = stamp.getSize();
        }
        return size;
    }

    /**
     * Stores the image, then resends the whole cache, so the view always gets every image received
     * so far. Example: with orders 2 and 0 cached, adding 1 sends orders [0, 1, 2] with their
     * images in the same order. A repeated order replaces the earlier image.
     */
    public void putImage(int order, byte[] imageData) {
        synchronized (this) {
            imageCache.put(order, imageData);

            if (view != null) {
                ArrayList<Integer> orders = new ArrayList<>();
                ArrayList<byte[]> images = new ArrayList<>();

                for (Integer key : imageCache.keySet()) {
                    orders.add(key);
                    images.add(imageCache.get(key));
                }
                view.showImages(orders, images);
            }
        }
    }

    public synchronized String getDescriptionText() {
        return descriptionText;
    }

    public synchronized String getNameText() {
        return nameText;
    }

    public void setFriendList(List<UserData> list) {
        if (Log.isEnabled()) {
            StringBuilder sb = new StringBuilder();
            // With logging on, list must be non-null, since its size is read here.
            sb.append("setFriendList:").append(list.size());
            Log.warn("StampDetailLogic", sb.toString());
        }

        friendList = list;
    }

    public void inviteFriendsWithoutStamp() {
        if (secondaryView == null) {
            return;
        }

        if (friendList == null || friendList.isEmpty()) {
            secondaryView.showNoFriendError();
            return;
        }

        // Keeps only the friends the user has not hidden (the server refuses a friend who already
        // owns the stamp). If there are none, the view shows the no-friends state.
        final ArrayList<UserData> unknownFriends = new ArrayList<>();
        for (UserData user : friendList) {
            if (!secondaryView.isFriendHidden(user.getId())) {
                unknownFriends.add(user);
            }
        }

        if (unknownFriends.isEmpty()) {
            secondaryView.showNoFriendError();
            return;
        }

        secondaryView.showFriends(unknownFriends);
    }

    /**
     * A null target shows the not-selected error. Otherwise the target is remembered, and, only
     * while the secondary screen is attached, the user, friend and stamp ids plus the common
     * parameters are posted to the present endpoint. stamp must be set.
     */
    public void sendStampToFriend(UserData target) {
        if (target == null) {
            // 送信キャンセル
            if (secondaryView != null) {
                secondaryView.showNotSelectedError();
            }
            return;
        }

        targetFriend = target;
        if (secondaryView != null) {
            PostRequest async = RequestFactory.createPostRequest(new StampDetailCallback2(this));
            final JSONObject json = new JSONObject();
            try {
                json.put("user_id", MainUserData.getInstance().userId);
                json.put("friend_id", targetFriend.getId());
                json.put("stamp_id", stamp.getId());
                json.put("res_code", 1);
                VersionCheckListenerManager.addCommonParams(json);
            } catch (JSONException e2) {
                throw new RuntimeException(e2);
            }

            ((AsyncPostRequest) async).execute(ApiEndpoints.PRESENT_STAMP, json.toString());
        }
    }

    /**
     * True when the current stamp's id is among the user's released stamps; false when no stamp is
     * set.
     */
    public boolean hasStamp() {
        if (stamp == null) {
            return false;
        }

        for (StampData item : MainUserData.getInstance().getReleasedStamps()) {
            if (stamp.getId() == item.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Needs stamp and mainTab to be set. Frame loads start only after the cover arrives. The
     * loader numbers frames from 1, while the callback gets the zero-based index: for size 3,
     * frames 1, 2 and 3 load with indexes 0, 1 and 2.
     */
    public void loadStampImages() {
        final long stampId = stamp.getId();
        final int size = stamp.getSize();

        // CoverPicture
        ImageManager.getInstance().loadStampTabImage(stampId, new BinaryListener() {
            @Override
            public void onBytes(byte[] tabImage) {
                MainTabNavigator tabView = mainTab.view;
                if (tabView != null) {
                    tabView.setStampImage(stampId, 0, tabImage);
                }

                // FramePicture
                for (int i = 0; i < size; i++) {
                    ImageManager.getInstance().loadStampFrameImage(stampId, i + 1,
                            new StampImageCallback(StampDetailLogic.this, stampId, i));
                }
            }
        });
    }

    /**
     * Targets that navigateTo passes to view.moveToScene.
     */
    public enum NEXT_SCENE {
        COIN_CHARGE,
        STAMP_PRESENT,
        TASTE_SEARCH
    }

    public enum ERROR_TYPE {
        ALREADY_HAVE,
        COIN_NOT_ENOUGH,
        CANNOT_USE,
        CONNECT_ERROR
    }
}
