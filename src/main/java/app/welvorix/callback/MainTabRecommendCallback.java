/*
 * Handles the response of a recommended-user request for MainTabLogic: the body is URL-decoded as
 * UTF-8 and parsed as JSON, and the flag in its "ret" object picks the branch. On success the
 * decoded users go to logic.loadUserIcons. An error resets the view and the shown data unless the
 * version handler takes the error code, and a failed request always resets both.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class MainTabRecommendCallback implements ResultCallback {

	public final MainTabLogic logic;

	public MainTabRecommendCallback(MainTabLogic logic) {
		this.logic = logic;
	}

	@Override
	public void onSuccess(String response) throws Exception {
		String decoded = URLDecoder.decode(response, "UTF-8");

		final JSONObject json = new JSONObject(decoded);
		final ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));

		int flag = ret.getFlag();

		// Flag 4000 is accepted like 0; it only changes the third argument passed to
		// loadUserIcons.
		if ((flag == 0) || (flag == 4000)) {
			final UserData[] userArray = UserData.fromJSONArray(json.getJSONArray("data"));

			if (Log.isEnabled()) {
				AppUtils.logBuilderInt(AppUtils.newBuilderWith("recommended_num:"), userArray.length, "MainTabLogic");
			}

			// Copied into an ArrayList because Arrays.asList gives only a fixed-size view of the
			// array.
			ArrayList<UserData> userList = new ArrayList<UserData>(Arrays.asList(userArray));
			logic.loadUserIcons(userList, 0, ret.getFlag() == 4000);
		} else {
			if (Log.isEnabled()) {
				AppUtils.logResult(ret, AppUtils.newBuilderWith("error_code:"), ", message:", "MainTabLogic");
			}

			if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json)) {
				logic.resetView();
				logic.resetShowData();
			}
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
		logic.resetView();
		logic.resetShowData();
	}
}
