/*
 * Handles the detail reply for a room chosen from search results. On a 0 flag, the "data" object
 * becomes a DetailRoomData with hero notification cleared, and the search listener, if any, gets
 * the room with its position and then onRoomListEmpty. With a SearchCallback the room is handed
 * back through MainTabSearchCallback.onCallback; without one, the search ends, the global search
 * state resets and the list refreshes. Error flags not claimed by version checking, and transport
 * failures, call onRoomListEmpty and then onRoomListBack.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic.MainTabSearchCallback;
import com.veldevo.welvorix.core.logic.MainTabLogic.SearchCallback;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;
import app.welvorix.callback.WelvorixLogic;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;

import java.net.URLDecoder;

import org.json.JSONObject;

public class SearchRoomDetailCallback implements ResultCallback {
  public final SearchPublicRoomLogic searchLogic;
  public final RoomData roomData;
  public final SearchCallback listener;

  public SearchRoomDetailCallback(SearchPublicRoomLogic searchLogic, RoomData roomData,
      SearchCallback listener) {
    this.searchLogic = searchLogic;
    this.roomData = roomData;
    this.listener = listener;
  }

  @Override public void onSuccess(String json) throws Exception {
    json = URLDecoder.decode(json, "UTF-8");
    JSONObject jsonObject = new JSONObject(json);
    JSONObject ret = jsonObject.getJSONObject("ret");
    ResultData resultData = ResultData.fromJSON(ret);
    if (resultData.getFlag() == 0) {
      if (Log.isEnabled()) Log.warn("SearchPublicRoomLogic", "saveRoomData:ResultFlag.SUCCESS:");
      JSONObject data = jsonObject.getJSONObject("data");
      DetailRoomData detailRoomData = DetailRoomData.fromJSON(data);
      detailRoomData.setHeroNotification(0);
      if (Log.isEnabled()) {
        Log.log("SearchPublicRoomLogic", new StringBuilder().append("room_id:")
            .append(detailRoomData.getId())
            .toString());
      }
      if (searchLogic.listener != null) {
        // The position comes from popupListener for the id of the room passed in, not the parsed
        // detail, and is set before isRoomJoinable so that call sees it.
        detailRoomData.setPosition(searchLogic.popupListener.getClientType(roomData.getId()));
        searchLogic.listener.isRoomJoinable(detailRoomData);
        searchLogic.listener.onRoomListEmpty();
      }
      // The listener is cast, so a non-null listener must be a MainTabSearchCallback; any other
      // type throws ClassCastException.
      if (listener != null) {
        if (Log.isEnabled()) Log.warn("SearchPublicRoomLogic", "saveRoomData:listener not null");
        ((MainTabSearchCallback) listener).onCallback(roomData);
      } else {
        // searching is cleared before resetSearchState and onRoomListRefresh run.
        searchLogic.searching = false;
        WelvorixLogic.getInstance().resetSearchState();
        if (searchLogic.listener != null) {
          searchLogic.listener.onRoomListRefresh();
        }
      }
    } else {
      if (Log.isEnabled()) {
        AppUtils.logResult(resultData, new StringBuilder().append("error_code:"),
            ", message:", "SearchPublicRoomLogic");
      }
      // A true return means version handling took over the reply, so the search listener is left
      // alone.
      if (!VersionCheckListenerManager.handleVersionResponse(resultData.getError_code(),
          jsonObject)) {
        if (searchLogic.listener != null) {
          searchLogic.listener.onRoomListEmpty();
          searchLogic.listener.onRoomListBack();
        }
      }
    }
  }

  @Override public void onFailure(Exception e) {
    e.printStackTrace();
    if (searchLogic.listener != null) {
      searchLogic.listener.onRoomListEmpty();
      searchLogic.listener.onRoomListBack();
    }
  }
}
