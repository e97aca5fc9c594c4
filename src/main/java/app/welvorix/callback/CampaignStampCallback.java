/*
 * Decodes the URL-encoded response. When ret's flag is 0 it parses "data" into a StampData, stores
 * it on stampShop.detailLogic, and calls stampShop.callback.onStampLoaded if a callback is set.
 * Any other flag is logged and handed to the version check.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Loads one stamp's detail into the shop's detail logic and notifies the callback. A null response
 * is ignored.
 */
public class CampaignStampCallback implements ResultCallback {

	public final CampaignInfo stampShop;

	public CampaignStampCallback(CampaignInfo stampShop) {
		this.stampShop = stampShop;
	}

	@Override
	public void onSuccess(String response) throws Exception {
		if (response == null) {
			return;
		}

		String decoded = URLDecoder.decode(response, "UTF-8");

		final JSONObject json = new JSONObject(decoded);
		// A response without a "ret" object throws from getJSONObject before any flag is read.
		final ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));

		// Error responses are only logged and passed to the version check; the callback is not
		// told of the failure.
		if (ret.getFlag() == 0) {
			// 成功
			final StampData stamp = StampData.fromJSON(json.getJSONObject("data"));

			if (Log.isEnabled()) {
				Log.log("StampShopLogic", "stamp_id:" + stamp.getId());
			}

			// The stamp is stored before the callback runs, so onStampLoaded can read it.
			stampShop.detailLogic.setStamp(stamp);

			// The callback field may be null, in which case the stamp is stored without notifying
			// anyone.
			if (stampShop.callback != null) {
				stampShop.callback.onStampLoaded();
			}
		} else {
			if (Log.isEnabled()) {
				Log.log("StampShopLogic", "error_code:" + ret.getError_code() + ", message:" + ret.getMessage());
			}

			VersionCheckListenerManager.handleVersionResponse(ret.getError_code(), json);
		}
	}

	@Override
	public void onFailure(Exception e) {
		// Request failures are only printed; neither detailLogic nor the callback changes.
		e.printStackTrace();
	}
}
