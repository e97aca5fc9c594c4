/*
 * Handles the reply carrying campaign info. On success it stores "campaignId" into the
 * CampaignInfo's lastStampId when present. If lastStampId is not -1 and a callback is set, it asks
 * the callback to show that campaign. Errors are logged and passed to the version-check manager,
 * while null replies and transport failures do nothing further.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class StampShopCampaignHandler implements ResultCallback {

	public final CampaignInfo stampShopLogic;
	
	public StampShopCampaignHandler(CampaignInfo logic) {
		this.stampShopLogic = logic;
	}
	
	@Override
	public void onSuccess(String data) throws Exception {
		if (data == null) {
			return;
		}
		
		data = URLDecoder.decode(data, "UTF-8");

		JSONObject obj = new JSONObject(data);
		
		ResultData result = ResultData.fromJSON(obj
				.getJSONObject("ret"));
		boolean hasError = result.getFlag() != 0;
		
		if(!hasError){
			JSONObject dataObj = obj.getJSONObject("data");
			
			if(Log.isEnabled()){
				Log.log("StampShopLogic", "campaignData:" + dataObj.toString());
			}
			
			if(dataObj.has("campaignId")){
				// The value is read as text and parsed as a long, so a numeric or string id both
				// work.
				stampShopLogic.lastStampId = Long.parseLong(dataObj.get("campaignId").toString());
			}
			
			// -1 stands for no campaign. When the reply lacks campaignId, the previously stored
			// lastStampId is used, so an earlier campaign can be shown again.
			if(stampShopLogic.lastStampId != -1L && stampShopLogic.callback != null){
				stampShopLogic.callback.showCampaign(stampShopLogic.lastStampId);
			}
		}else{
			if(Log.isEnabled()){
				Log.log("StampShopLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
			}
			VersionCheckListenerManager.handleVersionResponse(result.getError_code(), obj);
		}
	}
	
	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();

	}

}
