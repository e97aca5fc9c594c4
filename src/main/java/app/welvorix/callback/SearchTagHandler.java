/*
 * Handles the reply carrying tags for searched rooms. Its "data" object maps room ids, written as
 * text, to tag text separated by whitespace. Each room in arrivedRooms that has an entry gets each
 * tag added, and then the list is redrawn. The list is also redrawn on transport failure and on
 * errors that the version-check manager does not take.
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
import java.util.Iterator;

import org.json.JSONObject;

public class SearchTagHandler implements ResultCallback {

	public final SearchPublicRoomLogic searchLogic;
	
	public SearchTagHandler(SearchPublicRoomLogic logic) {
		this.searchLogic = logic;
	}

	@Override
	public void onSuccess(String data) throws Exception {

		data = URLDecoder.decode(data, "UTF-8");

		JSONObject obj = new JSONObject(data);
		
		ResultData result = ResultData.fromJSON(obj
				.getJSONObject("ret"));
		boolean hasError = result.getFlag() != 0;

		if (!hasError) {

			JSONObject dataObj = obj.getJSONObject("data");

			RoomData isOpenRoom;
			Iterator<RoomData> arrivedRoomIt = searchLogic.arrivedRooms
					.iterator();

			while (arrivedRoomIt.hasNext()) {
				isOpenRoom = arrivedRoomIt.next();
				// The room id is turned into a decimal string key, so id 15 looks up "15"; rooms
				// without a key keep their current tags.
				if (dataObj.has(AppUtils.newBuilderWith("").append(isOpenRoom.getId()).toString())) {
					// get(...).toString() lets a value that is not a string, such as a number,
					// still be read as tag text.
					String tagStr = dataObj.get(AppUtils.newBuilderWith("").append(isOpenRoom.getId()).toString()).toString();
					// The text is split on runs of whitespace, so "music  chat" gives "music" and
					// "chat". A leading space produces an empty first string, which is also passed
					// to addTag.
					String[] tags = tagStr.split("[\\s]+");
					for (String tag : tags) {
						isOpenRoom.addTag(tag);
					}
				}
			}

			searchLogic.showRoomList(searchLogic.roomShow, false);

		} else {

			if (Log.isEnabled()) {
				AppUtils.logResult(result,
						AppUtils.newBuilderWith("error_code:"), ", message:",
						"SearchPublicRoomLogic");
			}

			// When the version-check manager takes the error, the list is not redrawn.
			if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), obj)) {

			} else {
				searchLogic.showRoomList(searchLogic.roomShow, false);
			}
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
		
		searchLogic.showRoomList(searchLogic.roomShow, false);
	}
}
