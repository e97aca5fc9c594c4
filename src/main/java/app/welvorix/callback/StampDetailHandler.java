/*
 * Handles the reply to a stamp detail request. On success it updates the user's coin balance from
 * "restCoin" when that key is present and shows the registration-complete dialog on the secondary
 * view. On error it maps codes 504 and 505 to ALREADY_HAVE and COIN_NOT_ENOUGH and every other
 * code to CONNECT_ERROR, unless the version-check manager takes the error. Transport failures show
 * CONNECT_ERROR.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class StampDetailHandler implements ResultCallback {

    public final StampDetailLogic stampDetailLogic;

    public StampDetailHandler(StampDetailLogic logic) {
        this.stampDetailLogic = logic;
    }

    @Override
    public void onSuccess(String data) throws Exception {
        // A null reply returns without any view update, so neither a dialog nor an error appears.
        if(data == null){
            return;
        }

        data = URLDecoder.decode(data, "UTF-8");

        JSONObject obj = new JSONObject(data);
        ResultData result = ResultData.fromJSON(obj.getJSONObject("ret"));

        boolean hasError = result.getFlag() != 0;

        if(!hasError){
            JSONObject dataObj = obj.getJSONObject("data");
            // The value is read as text and parsed as a long, so "120" and 120 both give 120. Text
            // that is not a number throws NumberFormatException out of onSuccess. With no key, the
            // stored coin count stays as it was.
            if(dataObj.has("restCoin")){
                (MainUserData.getInstance()).setCoin(Long.parseLong(dataObj.get("restCoin").toString()));
            }
            // With no secondary view the coin count is still updated, but nothing is shown.
            if(stampDetailLogic.secondaryView != null){
                stampDetailLogic.secondaryView.showRegistCompleteDialog();
            }
        }else{
            if(Log.isEnabled()){
                Log.log("StampDetailLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
            }

            if(VersionCheckListenerManager.handleVersionResponse(result.getError_code(), obj)){

            }else if(stampDetailLogic.secondaryView != null){
                // For example, 505 gives COIN_NOT_ENOUGH and 500 falls to CONNECT_ERROR.
                switch (result.getError_code()) {
                    case 504:
                        stampDetailLogic.secondaryView.showError(StampDetailLogic.ERROR_TYPE.ALREADY_HAVE);
                        break;
                    case 505:
                        stampDetailLogic.secondaryView.showError(StampDetailLogic.ERROR_TYPE.COIN_NOT_ENOUGH);
                        break;
                    default:
                        stampDetailLogic.secondaryView.showError(StampDetailLogic.ERROR_TYPE.CONNECT_ERROR);
                        break;
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();

        if (stampDetailLogic.secondaryView != null) {
            stampDetailLogic.secondaryView.showError(StampDetailLogic.ERROR_TYPE.CONNECT_ERROR);
        }
    }
}
