/*
 * Processes the tag reply for one room found by a public-room search. On a 0 flag, the room's tags
 * are looked up in "data" under its id as a string, and a copy of the room carrying those tags is
 * appended to arrivedRooms. The list is shown on each successful reply, but only the reply whose
 * requestId matches lastSearchTime, and only once, marks the search done. Error flags are logged
 * and offered to VersionCheckListenerManager.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class SearchRoomCallback implements ResultCallback {
  public final SearchPublicRoomLogic searchLogic;
  public final RoomData roomData;
  public final long requestId;

  public SearchRoomCallback(SearchPublicRoomLogic searchLogic, RoomData roomData, long requestId) {
    this.searchLogic = searchLogic;
    this.roomData = roomData;
    this.requestId = requestId;
  }

  @Override public void onSuccess(String json) throws Exception {
    json = URLDecoder.decode(json, "UTF-8");
    JSONObject jsonObject = new JSONObject(json);
    JSONObject ret = jsonObject.getJSONObject("ret");
    ResultData resultData = ResultData.fromJSON(ret);

    boolean finished = false;
    if (resultData.getFlag() == 0) {
      JSONObject data = jsonObject.getJSONObject("data");
      // The key is the decimal id; for example, id 42 looks up "42". A room absent from data is
      // not added, but the list still refreshes.
      if (data.has(new StringBuilder().append("").append(roomData.getId()).toString())) {
        String tagsText =
            data.get(new StringBuilder().append("").append(roomData.getId()).toString()).toString();
        // Splits on runs of whitespace, so "a  b" gives two tags; leading whitespace yields an
        // empty first tag.
        String[] tags = tagsText.split("[\\s]+");

        // The copy keeps the listed fields of roomData but fixes the fifth constructor argument at
        // 0.
        RoomData realRoom =
            new RoomData(roomData.getId(), roomData.getIdText(), roomData.getName(),
                roomData.getOpenness(), 0, roomData.getCapacity(), roomData.getPostAt(),
                roomData.getCastAt(), roomData.getGist(), roomData.getDenialGuest(),
                roomData.isHighQualityMode(), roomData.isHeroMode(),
                roomData.isPolite(), roomData.getGreeting(), roomData.getHint());
        for (String tag : tags) {
          realRoom.addTag(tag);
        }
        searchLogic.arrivedRooms.add(realRoom);
      }
      // A reply from an older search still adds its room but cannot finish the current search.
      if (searchLogic.lastSearchTime == requestId && !searchLogic.searchDone) {
        searchLogic.searchDone = true;
        finished = true;
      }
      searchLogic.showRoomList(searchLogic.roomShow, finished);
    } else {
      if (Log.isEnabled()) {
        AppUtils.logResult(resultData, new StringBuilder().append("error_code:"),
            ", message:", "SearchPublicRoomLogic");
      }
      VersionCheckListenerManager.handleVersionResponse(resultData.getError_code(), jsonObject);
    }
  }

  @Override public void onFailure(Exception e) {
    e.printStackTrace();
  }
}
