/*
 * Shows a room's options as an AppCompat popup menu anchored to a view and carries out the chosen
 * action. The constructor wires a MenuBuilder and a MenuPopupHelper so that item clicks come back
 * through onMenuItemSelected and submenu requests through onOpenSubMenu. Each action reaches the
 * room through the RoomActivity behind the listener and its RoomLogic, and most actions are
 * skipped while the room window is missing or the logic reports busy. The favorite and
 * notification items flip the state stored in SqliteWrapper; notification does so by posting a
 * JSON update request.
 */
package app.room.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MenuItem;
import android.view.View;

import app.room.handlers.RoomMenuPopupCallback;
import app.model.VersionCheckListenerManager;
import app.welvorix.callback.RoomCallbackAdapter;
import app.welvorix.callback.RoomNotifyCallback;
import app.welvorix.callback.RoomStateListener;
import app.welvorix.callback.RoomStateNotifier;
import app.welvorix.callback.RoomOperationCallback;
import app.net.RequestFactory;
import app.net.PostRequest;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.ApiEndpoints;
import app.db.SqliteWrapper;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuPresenter;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("RestrictedApi")
public class RoomPopupMenu implements MenuBuilder.Callback, MenuPresenter.Callback {

    public Context context;
    /**
     * Menu model holding the items; clicks on them reach onMenuItemSelected.
     */
    public MenuBuilder menu;
    /**
     * Shows the menu as a popup over anchorView; one is created per instance, in the constructor.
     */
    public MenuPopupHelper menuPopup;
    /**
     * Also anchors any submenu popup opened by onOpenSubMenu.
     */
    public View anchorView;
    /**
     * Must be set before a click is handled and must be a RoomMenuPopupCallback, because
     * onMenuItemSelected casts it to reach its activity; while it is null, every click returns
     * false.
     */
    public RoomMenuListener listener;

    /**
     * Gravity aligns the popup against the anchor, and forcing icons makes items that have icons
     * show them in the popup.
     */
    @SuppressLint("RestrictedApi")
    public RoomPopupMenu(Context context, View anchorView, int gravity) {
        this.context = context;
        menu = new MenuBuilder(context);
        // The popup registers itself as the menu callback, so item clicks arrive in
        // onMenuItemSelected.
        menu.setCallback(this);
        this.anchorView = anchorView;
        menuPopup = new MenuPopupHelper(context, menu, anchorView,
                false, androidx.appcompat.R.attr.popupMenuStyle, 0);
        menuPopup.setPresenterCallback(this);
        menuPopup.setForceShowIcon(true);
        menuPopup.setGravity(gravity);
    }

    /**
     * Returns false for a null submenu, and true without showing anything when none of its items
     * is visible; otherwise it opens a separate popup with the same anchor and style.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onOpenSubMenu(MenuBuilder gVar) {
        if (gVar == null) {
            return false;
        }
        if (!gVar.hasVisibleItems()) {
            return true;
        }
        MenuPopupHelper popup = new MenuPopupHelper(context,
                gVar, anchorView, false, androidx.appcompat.R.attr.popupMenuStyle, 0);
        // tryShow() returning false means the popup could not be shown, and that is treated as a
        // state error.
        if (!popup.tryShow()) {
            throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
        }
        return true;
    }

    /**
     * Required by MenuPresenter.Callback; closing the menu needs no cleanup here.
     */
    @Override
    public void onCloseMenu(MenuBuilder gVar, boolean b) {

    }

    @Override
    public void onMenuModeChange(MenuBuilder gVar) {

    }

    /**
     * Dispatches on the item id and returns true for any known id, even when a guard skips the
     * action, and false for an unknown id or when no listener is set.
     */
    @Override
    public boolean onMenuItemSelected(MenuBuilder gVar, MenuItem item) {

        if (listener != null) {
            RoomActivity activity = ((RoomMenuPopupCallback) listener).activity;
            int itemId = item.getItemId();
            if (itemId == R.id.action_room_info) {
                RoomLogic roomLogic = activity.roomLogic;
                // Info loads room data only when both a window and loaded room data exist; unlike
                // settings, it does not wait for the logic to be idle.
                if (roomLogic.roomWindow != null && roomLogic.roomData != null) {
                    roomLogic.loadRoomData(new RoomStateListener(roomLogic));
                }
            } else if (itemId == R.id.action_room_setting) {
                RoomLogic roomLogic = activity.roomLogic;
                if (roomLogic.roomWindow != null && roomLogic.roomData != null && !roomLogic.isBusy()) {
                    roomLogic.loadRoomData(new RoomStateNotifier(roomLogic));
                }
            } else if (itemId == R.id.action_room_favorite) {
                // The requested value is the opposite of what the local database holds: a room
                // stored as favorite sends false, and one not stored sends true. The value is read
                // before the busy check, so a skipped click still runs this query.
                boolean favorite = !SqliteWrapper.getInstance().isRoomFavorite(activity.getApplicationContext(), activity.roomLogic.getRoomId());
                RoomLogic roomLogic = activity.roomLogic;
                if (roomLogic.roomWindow != null && !roomLogic.isBusy()) {
                    // Passes the room row read through the window's database, together with a
                    // callback that receives the new value.
                    roomLogic.setFavorite(favorite, roomLogic.roomWindow.getRoomDataFromDb(roomLogic.getRoomId()), new RoomCallbackAdapter(roomLogic, favorite));
                }
            } else if (itemId == R.id.action_room_post_notify) {
                // Uses the same toggle rule as favorite, applied to the stored notify flag.
                boolean notify = !SqliteWrapper.getInstance().isRoomNotifyEnabled(activity.getApplicationContext(), activity.roomLogic.getRoomId());
                RoomLogic roomLogic = activity.roomLogic;
                if (roomLogic.roomWindow != null && !roomLogic.isBusy()) {
                    RoomNotifyCallback notifyCallback = new RoomNotifyCallback(roomLogic, notify);
                    // Without loaded room data, no request is sent.
                    if (roomLogic.roomData != null) {
                        PostRequest request = RequestFactory.createPostRequest(new RoomOperationCallback(roomLogic, notifyCallback));
                        // Body example for room 42 with notify turned on: user_id,
                        // all_notification true, active_rooms 42, res_code 1, plus the common
                        // parameters VersionCheckListenerManager adds; turning notify off sends
                        // negative_rooms 42 instead.
                        JSONObject object = new JSONObject();
                        try {
                            object.put("user_id", MainUserData.getInstance().userId);
                            object.put("all_notification", true);
                            if (notify) {
                                object.put("active_rooms", roomLogic.getRoomId());
                            } else {
                                object.put("negative_rooms", roomLogic.getRoomId());
                            }
                            object.put("res_code", 1);
                            VersionCheckListenerManager.addCommonParams(object);
                        } catch (JSONException e) {
                            // A JSONException is rethrown unchecked, so it escapes the click
                            // handler rather than being ignored.
                            throw new RuntimeException(e);
                        }
                        // The factory result is cast to AsyncPostRequest, so createPostRequest
                        // must return that type; the body sent is the serialized JSON string.
                        ImageRequest endpoint = ApiEndpoints.UPDATE_NOTIFICATION;
                        String body = object.toString();
                        ((AsyncPostRequest) request).execute(endpoint, body);
                    }
                }
            } else if (itemId == R.id.action_room_mask) {
                RoomLogic roomLogic = activity.roomLogic;
                if (roomLogic.roomWindow != null && !roomLogic.isBusy()) {
                    // Mask, delete timer and host demotion each act through the room window and
                    // are skipped while the logic is busy.
                    roomLogic.roomWindow.toggleRoomMask();
                }
            } else if (itemId == R.id.action_room_delete_timer) {
                RoomLogic roomLogic = activity.roomLogic;
                if (roomLogic.roomWindow != null && !roomLogic.isBusy()) {
                    roomLogic.roomWindow.toggleDeleteTimer();
                }
            } else if (itemId == R.id.action_room_demotion) {
                RoomLogic roomLogic = activity.roomLogic;
                if (roomLogic.roomWindow != null && !roomLogic.isBusy()) {
                    roomLogic.roomWindow.confirmHostDemotion();
                }
            } else if (itemId == R.id.action_room_report) {
                RoomLogic roomLogic = activity.roomLogic;
                // Report is not blocked by the busy state; the logic is notified first, then the
                // report screen opens with no target user.
                if (roomLogic.roomWindow != null) {
                    roomLogic.onReportSelected();
                    roomLogic.roomWindow.openReport((UserData) null);
                }
            } else {
                // Any id not matched above, other than the questionnaire, ends here with false.
                if (itemId != R.id.action_room_questionnaire) {
                    return false;
                }
                RoomLogic roomLogic = activity.roomLogic;
                if (roomLogic.roomWindow != null) {
                    // The selection always reaches the logic, but the questionnaire screen opens
                    // only when the logic is not busy.
                    roomLogic.onQuestionnaireSelected();
                    if (!roomLogic.isBusy()) {
                        roomLogic.roomWindow.openQuestionnaire();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Declares no methods; here it serves only as the type of listener, which is then cast to
     * RoomMenuPopupCallback.
     */
    public interface RoomMenuListener {
    }

}
