/*
 * Sits between BillingLogic and a BillingListener view: it registers itself as BillingLogic's
 * listener, counts view attachments, and exposes the view's billing state as charge info.
 * requestCoinCharge posts to the user info endpoint. On a good reply the coin count of the first
 * returned user is copied into MainUserData and the view is told billing is OK; on failure the
 * view is closed. requestPriceList sends a price list request through SkuListCallback only when a
 * listener with charge info exists and BillingLogic is not busy, marking it busy first. The
 * remaining methods forward results to the view when one is attached.
 */
package app.welvorix.callback;

import app.billing2.BillingManager;
import app.billing2.SkuListCallback;
import app.callback.BillingDelegate;
import app.callback.BillingListener;
import app.model.BillingSignal;
import app.model.PriceListErrorListener;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.net.ResultCallback;
import app.stream.event.EventMarker;
import app.storage.Log;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.BillingLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the coin charge flow between the billing logic and the view.
 */
public class CoinChargeHandler implements BillingDelegate, RefCountedHolder
{
    /**
     * Null while no view is attached. Every reply handler checks it, because replies can arrive
     * after the view is detached.
     */
    public BillingListener view;
    public BillingLogic billingLogic;
    /**
     * Count of setView calls with a view minus calls with null; the view is only cleared when this
     * reaches 0.
     */
    public byte refCount;

    /**
     * billingLogic starts null and must be assigned before setView or requestPriceList, which
     * dereference it.
     */
    public CoinChargeHandler()
    {
        this.billingLogic = null;
        this.view = null;
        this.refCount = 0;
    }

    /**
     * Example: attach A, then B, gives refCount 2 with view B. setView(null) gives 1, and view
     * stays B; a second setView(null) gives 0 and view null. Listener registration below runs on
     * every call, detaching included.
     */
    public void setView(final BillingListener view) {
        if(view == null){
            if(--this.refCount == 0){
                this.view = null;
            }
        } else {
            this.refCount++;
            this.view = view;
        }
        this.billingLogic.listenerCount++;
        this.billingLogic.listener = this;
    }

    /**
     * Returns null with no view attached; callers cast the result to BillingManager.
     */
    public EventMarker getChargeInfo() {
        if(this.view != null){
            return this.view.getBillingState();
        } else {
            return null;
        }
    }

    public void requestCoinCharge() {
        final PostRequest request = RequestFactory.createPostRequest(new ResultCallback() {
            @Override
            public void onSuccess(String s) throws Exception {
                if (s == null) {
                    return;
                }

                String responseStr = URLDecoder.decode(s, "UTF-8");

                JSONObject jsonReturn = new JSONObject(responseStr);
                JSONObject jsonRet = jsonReturn.getJSONObject("ret");
                ResultData resultData = ResultData.fromJSON(jsonRet);
                int errorFlag = resultData.getFlag();

                if (errorFlag == 0) {
                    // "data" is read as an array of users. Only the first element's coin is used;
                    // an empty array leaves the coin as it was, but onBillingOk is still called.
                    JSONArray json_ary = jsonReturn.getJSONArray("data");
                    UserData[] followList = UserData.fromJSONArray(json_ary);
                    int friend_num = followList.length;
                    if (Log.isEnabled()) {
                        Log.debug("CoinChargeLogic", "friend_num:" + friend_num);
                    }
                    if (0 < friend_num) {
                        //ユーザデータを更新させる
                        UserData user = followList[0];
                        //mainUserDataの値を変更
                        MainUserData.getInstance().setCoin(user.getCoin());
                    }
                    //コインチャージの場合
                    if (CoinChargeHandler.this.view != null) {
                        CoinChargeHandler.this.view.onBillingOk();
                    }
                } else {
                    if (Log.isEnabled()) {
                        Log.debug("CoinChargeLogic", "error_code:" + resultData.getError_code() + ", message:" + resultData.getMessage());
                    }

                    // If handleVersionResponse returns true, the view is left open.
                    if (!VersionCheckListenerManager.handleVersionResponse(resultData.getError_code(), jsonReturn)) {
                        if (CoinChargeHandler.this.view != null) {
                            CoinChargeHandler.this.view.onBillingClose();
                        }
                    }
                }

            }

            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                if (CoinChargeHandler.this.view != null) {
                    CoinChargeHandler.this.view.onBillingClose();
                }
            }
        });


        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("user_id", MainUserData.getInstance().userId);
            jsonParams.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(jsonParams);

        } catch (JSONException e) {
            // JSONException is wrapped so requestCoinCharge declares no checked exception.
            throw new RuntimeException(e);
        }

        request.execute(ApiEndpoints.userInfo, jsonParams.toString());
    }

    public void requestPriceList() {
        PriceListErrorListener errorListener = new PriceListErrorListener() {
            @Override
            public void onError() {
                if (Log.isEnabled()) {
                    Log.debug("CoinChargeLogic", "requestPriceListError:" + (CoinChargeHandler.this.view == null));
                }
                if (CoinChargeHandler.this.view != null) {
                    CoinChargeHandler.this.view.onBillingClose();
                }
            }
        };
        BillingDelegate listener = this.billingLogic.listener;
        // If any condition fails, nothing is sent and the error listener is not called either.
        if (listener != null && !this.billingLogic.busy && listener.getChargeInfo() != null) {
            // Set before sending; BillingResponseCallback clears it on an error flag.
            this.billingLogic.busy = true;
            // Reads charge info a second time; the view's billing state must be a BillingManager.
            BillingManager billingManager = (BillingManager) this.billingLogic.listener.getChargeInfo();
            Map map = billingManager.productIdMap;
            if (Log.isEnabled()) {
                Log.debug("BillingAndroid", "requestPriceList:");
            }
            PostRequest request = RequestFactory.createPostRequest(new SkuListCallback(billingManager, map, errorListener));
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("user_id", MainUserData.getInstance().userId);
                jsonParams.put("res_code", 1);
                // execute sits inside the try, so the request is sent only if both puts succeed.
                request.execute(ApiEndpoints.PRICE_LIST, jsonParams.toString());
            } catch (JSONException e) {
                // ignored
            }
        }
    }

    /**
     * Does nothing when no view is attached.
     */
    public void notifyView() {
        if (this.view != null) {
            this.view.onBillingDone();
        }
    }

    /**
     * chatData is passed through unchanged and may be null, as BillingResponseCallback passes it.
     */
    public void showBillingError(BillingLogic.ERROR_TYPE errorType, BillingSignal chatData) {
        if (Log.isEnabled()) {
            Log.debug("showBillingErrorDialog", "start");
        }
        if(this.view != null){
            this.view.showBillingError(errorType, chatData);
        }
    }

}
