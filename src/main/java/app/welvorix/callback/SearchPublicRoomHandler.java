/*
 * Handles the reply to a public room search. On success it builds DetailRoomData from the "data"
 * array, sets a position and a notification value of -1 on each, and replaces
 * searchLogic.arrivedRooms with them sorted by RoomPostComparator. When the result is not empty it
 * also requests details and preloads icons and curtains. It then updates the attached listener,
 * or, when none is attached, saves the first room through the callback. Errors not taken by the
 * version-check manager, and transport failures, end in onRoomListBack.
 */
package app.welvorix.callback;

import app.welvorix.data.RoomPostComparator;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

public class SearchPublicRoomHandler implements ResultCallback {

	public final SearchPublicRoomLogic searchLogic;
	
	public final MainTabLogic.SearchCallback callback;
	
	public SearchPublicRoomHandler(SearchPublicRoomLogic logic, MainTabLogic.SearchCallback callback) {
		this.searchLogic = logic;
		this.callback = callback;
	}

	@Override
	public void onSuccess(String data) throws Exception {
		if(Log.isEnabled()){
			// This logs the raw reply, before URL decoding.
			Log.warn("SearchPublicRoomLogic", "getPublicIdRoomList:onCompleted:" + data);
		}
		
		data = URLDecoder.decode(data, "UTF-8");
		
		JSONObject obj = new JSONObject(data);
		
		ResultData result = ResultData.fromJSON(obj
				.getJSONObject("ret"));
		boolean hasError = result.getFlag() != 0;
		
		if(!hasError){
			if(Log.isEnabled()){
				Log.warn("SearchPublicRoomLogic", "getPublicIdRoomList:SUCCESS:");
			}
			
			DetailRoomData[] serverArrivedRooms = DetailRoomData.fromJSONArray(obj.getJSONArray("data"));
			
			if (Log.isEnabled()) {
				AppUtils.logBuilderInt(AppUtils.newBuilderWith("room_num:"), serverArrivedRooms.length, "SearchPublicRoomLogic");
			}
			
			// Clearing first means the shared list holds only this reply's rooms; earlier results
			// are dropped even when the reply is empty.
			searchLogic.arrivedRooms.clear();
			DetailRoomData room;
			
			// This local list holds the same room objects as the shared list but is separate from
			// it; it feeds the preloads and saveRoomData.
			ArrayList<RoomData> arrivedRooms = new ArrayList<>();
			
			for (int cnt = 0; cnt < serverArrivedRooms.length; ++cnt) {
				room = serverArrivedRooms[cnt];
				// The position comes from the popup listener's getClientType for the room's id.
				room.setPosition(searchLogic.popupListener.getClientType((room.getId())));
				room.setHeroNotification(-1);
				searchLogic.arrivedRooms.add(room);
			}

			// Sorting happens before the copy, so the local list follows comparator order and its
			// element 0 is the first room in that order.
			Collections.sort(searchLogic.arrivedRooms, new RoomPostComparator());

			for (int i = 0; i < searchLogic.arrivedRooms.size(); ++i) {
				arrivedRooms.add(searchLogic.arrivedRooms.get(i));
			}

			if (!arrivedRooms.isEmpty()) {
				// Details and preloads run only for non-empty results, and the preloads start from
				// index 0.
				SearchPublicRoomLogic.requestRoomDetails(searchLogic);
				ImageManager.preloadRoomIcons(arrivedRooms, 0);
				ImageManager.preloadRoomCurtains(arrivedRooms, 0);
			}

			if (searchLogic.listener != null) {
				// An empty result only turns off the loading state, while a non-empty one redraws
				// the list with roomShow and false.
				if (arrivedRooms.isEmpty()) {
					searchLogic.listener.setRoomListLoading(false);
				} else {
					searchLogic.showRoomList(searchLogic.roomShow, false);
				}
			} else {
				if (Log.isEnabled()) {
					Log.warn("SearchPublicRoomLogic", AppUtils.newBuilderWith("onCompleted:searchpublicroomwindow is null").append(callback).toString());
				}

			    // With no listener attached, the first room is saved through the callback. Nothing
			    // is saved when no room arrived.
			    if(callback != null && !arrivedRooms.isEmpty()){
			    	searchLogic.saveRoomData(arrivedRooms.get(0), callback);
				}
			}
		}else{
			if(Log.isEnabled()){
				AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "SearchPublicRoomLogic");
			}
			
			// When the version-check manager handles the error, onRoomListBack is not called.
			if(!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), obj)){
				if (searchLogic.listener != null) {
					searchLogic.listener.onRoomListBack();
				}
			}
		}
		
		if(Log.isEnabled()){
			Log.warn("SearchPublicRoomLogic", "getPublicIdRoomList:method finish:");
		}
	}

	@Override
	public void onFailure(Exception e) {
		if(Log.isEnabled()){
			Log.warn("SearchPublicRoomLogic", "getPublicIdRoomList:onThrowable:");
		}
		e.printStackTrace();
		
		if (searchLogic.listener != null) {
			searchLogic.listener.onRoomListBack();
		}
	}

}
