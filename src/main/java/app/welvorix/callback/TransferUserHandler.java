/*
 * Loads the transfer user list for the ShowTransferUserLogic view. When the URL-decoded JSON has a
 * ret flag of 0, each object in the data array becomes a UserData in order, the icons are
 * preloaded, and the list goes to showTransferUsers. Unhandled server errors and transport
 * failures call onTransferCancel, and a null view drops either notification.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.callback.TransferUserListener;
import app.util.AppUtils;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.ShowTransferUserLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TransferUserHandler implements ResultCallback {
    public final ShowTransferUserLogic logic;

    public  TransferUserHandler(ShowTransferUserLogic logic) {
        this.logic = logic;
    }

    @Override
    public void onSuccess( String rsp) throws Exception {
        String res = URLDecoder.decode(rsp, "UTF-8");
        JSONObject json = new JSONObject(res);

        JSONObject retJson = json.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(retJson);

        if (result.getFlag() == 0) {
            JSONArray msg = json.getJSONArray("data");
            int length = msg.length();
            ArrayList<UserData> users = new ArrayList<UserData>();
            // An empty data array still produces an empty list, which is shown rather than treated
            // as a cancel.
            for(int i = 0; i < length; i++) {
                UserData user = UserData.fromJSON(msg.getJSONObject(i));
                users.add(user);
            }

            if (Log.isEnabled()) Log.log("ShowTransferUserLogic", AppUtils.newBuilderWith("transfers:").append(users.size()).toString());

            // アイコンを事前にロード
            ImageManager.preloadUserIcons(users, 0);

            TransferUserListener view = logic.view;
            if (view != null) view.showTransferUsers(users);
        } else {
            if (Log.isEnabled()) AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "ShowTransferUserLogic");
            boolean isErrorHandled = VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
            // A handled version error sends no cancel, because the app-wide handler has already
            // reacted.
            if (!isErrorHandled) {
                TransferUserListener view = logic.view;
                if (view != null) view.onTransferCancel();
            }
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        TransferUserListener view = logic.view;
        if (view != null) view.onTransferCancel();
    }
}
