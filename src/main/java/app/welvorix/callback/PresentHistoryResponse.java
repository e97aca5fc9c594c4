/*
 * Handles the reply to a present-history request for a PresentHistoryLogic. After URL-decoding and
 * parsing, a zero flag appends every stamp to receivedStamps. For each stamp, when a listener
 * exists and has no cached history for that presenter, it requests the sender's sent history, and
 * after the loop it requests the received history. A nonzero flag goes to the version-check
 * handler, and the listener shows a connection error only if that handler declines; a transport
 * failure shows the same error. Parsing errors propagate from onSuccess unchanged.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.PresentHistoryLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callback.PresentHistoryListener;
import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

/**
 * プレゼント履歴応答コールバック。
 *
 * <p>受信したスタンプを保持し、送信者がリスナー側で未登録なら送信者情報を要求する。
 * 全件処理後に {@link PresentHistoryLogic} へ完了を通知する。</p>
 */
public class PresentHistoryResponse implements ResultCallback {
    public final PresentHistoryLogic logic;

    public PresentHistoryResponse(PresentHistoryLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        if (response == null)
            return;

        try {
            response = URLDecoder.decode(response, "UTF-8");
            JSONObject json = new JSONObject(response);

            ResultData ret = ResultData.fromJSON(json.getJSONObject("ret"));
            if (ret.getFlag() == 0) {
                JSONArray dataArray = json.getJSONArray("data");
                StampData[] stamps = StampData.fromJSONArray(dataArray);

                if (Log.isEnabled())
                    Log.log("PresentHistoryLogic", "stamp_num:" + stamps.length);

                // Stamps are appended even with no listener; only the per-sender history requests
                // depend on one.
                for (StampData data : stamps) {
                    logic.receivedStamps.add(data);

                    if (logic.listener != null) {
                        if (!logic.listener.hasCachedHistory(data.getPresenterId())) {
                            PresentHistoryLogic.requestSentHistory(logic, data.getPresenterId());
                        }
                    }
                }
                // Called once after the loop for any stamp count, including zero.
                PresentHistoryLogic.requestReceivedHistory(logic);
            } else {
                if (Log.isEnabled())
                    Log.log(
                            "PresentHistoryLogic",
                            "error_code:" + ret.getError_code()
                                    + ", message:" + ret.getMessage());
                if (!VersionCheckListenerManager.handleVersionResponse(ret.getError_code(),
                        json)) {
                    if (logic.listener != null) {
                        logic.listener.showConnectionError();
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onFailure(Exception exception) {
        {
            PresentHistoryListener listener = logic.listener;
            if (listener != null) {
                listener.showConnectionError();
            }
        }
        exception.printStackTrace();
    }
}
