/*
 * Loads the stamp list for a CampaignInfo. The body is URL-decoded and parsed, and on flag 0 the
 * decoded stamps replace the contents of stampShop.stamps and the callback is given the list.
 * Errors and failed requests call onLoadFailed, except error codes the version handler takes.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.Arrays;

import org.json.JSONObject;

public class StampListCallback implements ResultCallback {

	public final CampaignInfo stampShop;

	public StampListCallback(CampaignInfo stampShop) {
		this.stampShop = stampShop;
	}

	@Override
	public void onSuccess(String response) throws Exception {
		// Returns without calling the callback, so a waiting caller gets neither a loaded list nor
		// a failure.
		if (response == null) {
			return;
		}

		String decoded = URLDecoder.decode(response, "UTF-8");

		final JSONObject json = new JSONObject(decoded);
		final ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));

		if (ret.getFlag() == 0) {
			// 成功
			final StampData[] stamps = StampData.fromJSONArray(json.getJSONArray("data"));

			if (Log.isEnabled()) {
				Log.log("StampShopLogic", "stamp_num:" + stamps.length);
			}

			// Cleared and refilled in place, so anyone holding the same list sees the new stamps.
			stampShop.stamps.clear();
			stampShop.stamps.addAll(Arrays.asList(stamps));

			if (stampShop.callback != null) {
				stampShop.callback.onStampListLoaded(stampShop.stamps);
			}
		} else {
			if (Log.isEnabled()) {
				Log.log("StampShopLogic", "error_code:" + ret.getError_code() + ", message:" + ret.getMessage());
			}

			if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json)) {
				if (stampShop.callback != null) {
					stampShop.callback.onLoadFailed();
				}
			}
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();
		if (stampShop.callback != null) {
			stampShop.callback.onLoadFailed();
		}
	}
}
