/*
 * Handles the server reply to a billing request. The body is URL-decoded and its "ret" block is
 * parsed; a flag of 0 means success, and the user record from "data" supplies the coin count
 * stored in the shared MainUserData singleton. On success with a billing listener set, a
 * ConsumeRunnable is posted to the shared handler, so the purchase is consumed on that handler's
 * thread. On any other flag the busy flag of BillingLogic is cleared, and the listener is told to
 * show a FAILED error unless the version check handles the error code.
 */
package app.welvorix.callback;

import app.billing2.BillingManager;
import app.billing2.ConsumeRunnable;
import app.callback.BillingDelegate;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.BillingLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Callback for the billing API response.
 * Updates the coin count and notifies the billing delegate of the result.
 */
public class BillingResponseCallback implements ResultCallback {

    /**
     * Shared with the rest of the billing flow; its listener and busy fields are read and written
     * from this callback.
     */
    public final BillingLogic billingLogic;

    public BillingResponseCallback(BillingLogic billingLogic) {
        this.billingLogic = billingLogic;
    }

    @Override
    public void onSuccess(String responseEncoded) throws Exception {
        // A null body returns at once, with no listener call and no change to busy.
        if (responseEncoded == null) {
            return;
        }

        String responseStr = URLDecoder.decode(responseEncoded, "UTF-8");

        JSONObject jsonReturn = new JSONObject(responseStr);
        JSONObject jsonRet = jsonReturn.getJSONObject("ret");
        ResultData resultData = ResultData.fromJSON(jsonRet);
        int errorFlag = resultData.getFlag();

        if (errorFlag == 0) {
            JSONObject jsonData = jsonReturn.getJSONObject("data");
            UserData selfData = UserData.fromJSON(jsonData);

            if (Log.isEnabled()) {
                Log.debug("BillingLogic", "user_id:" + selfData.getId());
            }

            //mainUserDataの値を変更
            MainUserData.getInstance().setCoin(selfData.getCoin());

            //課金の場合
            if (billingLogic.listener != null) {
                BillingDelegate view = billingLogic.listener;
                // getChargeInfo must return a BillingManager here; CoinChargeHandler returns null
                // when no view is attached, and then the iabHelper read below throws
                // NullPointerException.
                BillingManager billingManager = (BillingManager) view.getChargeInfo();
                if (billingManager.iabHelper != null) {
                    CommonVariable.getInstance().handler.post(new ConsumeRunnable(billingManager));
                }
            }
        } else {
            if (Log.isEnabled()) {
                Log.debug("BillingLogic", "error_code:" + resultData.getError_code() + ", message:" + resultData.getMessage());
            }

            // Cleared before the version check so that CoinChargeHandler.requestPriceList, which
            // only proceeds while busy is false, can send a new request.
            billingLogic.busy = false;

            // Only when handleVersionResponse returns false is the error shown to the listener.
            if (!VersionCheckListenerManager.handleVersionResponse(resultData.getError_code(), jsonReturn)) {
                if (billingLogic.listener != null) {
                    BillingDelegate view = billingLogic.listener;
                    view.showBillingError(BillingLogic.ERROR_TYPE.FAILED, null);
                }
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        // Network and parsing failures reach the listener as the same FAILED error, with no signal
        // data.
        e.printStackTrace();
        if (Log.isEnabled()) {
            Log.debug("BillingLogic", "t:" + e.toString());
        }

        if (billingLogic.listener != null) {
            BillingDelegate view = billingLogic.listener;
            view.showBillingError(BillingLogic.ERROR_TYPE.FAILED, null);
        }
    }
}
