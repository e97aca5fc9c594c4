/*
 * Turns a user lookup response into icon bytes for a BinaryListener. The body is URL-decoded and
 * parsed, and its ret flag is checked. On success, the first user in the data array may be saved
 * through the RoomLogic room window, and its icon is downloaded by the ImageManager into the same
 * callback. Each other outcome calls onBytes(null): no users, no icon path, an unhandled server
 * error, or a transport failure.
 */
package app.welvorix.callback;

import app.model.BinaryListener;
import app.model.VersionCheckListenerManager;
import app.net.ImageRequest;
import app.net.ResultCallback;
import app.callback.RoomListener;
import app.util.AppUtils;
import app.storage.Log;

import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ImageLoadHandler implements ResultCallback {
    public final ImageManager loader;
    public final RoomLogic logic;
    public final BinaryListener callback;

    public ImageLoadHandler(ImageManager loader, RoomLogic logic, BinaryListener callback) {
        this.loader = loader;
        this.logic = logic;
        this.callback = callback;
    }
    @Override
    public void onSuccess(String rsp) throws Exception {
        String res = URLDecoder.decode(rsp, "UTF-8");

        JSONObject json = new JSONObject(res);

        JSONObject retJson = json.getJSONObject("ret");
        ResultData result = ResultData.fromJSON(retJson);
        if (result.getFlag() == 0) {
            JSONArray usersJson = json.getJSONArray("data");
            UserData[] users = UserData.fromJSONArray(usersJson);

            if (Log.isEnabled()) AppUtils.logBuilderInt(AppUtils.newBuilderWith("friend_num:"), users.length, "ImageUpDownLogic");
            // Only users[0] is used; any further entries in the array are ignored.
            if (users.length > 0) {
                UserData target = users[0];
                // When logic is null, the user is neither marked nor saved, but its icon is still
                // loaded.
                if(logic!=null) {
                    target.setRelation(4);
                    RoomListener logicListener1 = logic.roomWindow;
                    if(logicListener1 != null) {
                        logicListener1.saveUserData(target);
                    }
                }

                String path = target.getIconPath();
                // ユーザーがイメージ画像を持っている場合以外は読み込まない
                if (path != null && !path.isEmpty()) {
                    // The request combines ImageManager.baseUrl with the icon path and reports to
                    // the same callback this handler was given.
                    ImageRequest request = new ImageRequest(ImageManager.baseUrl, path);
                    loader.downloadImage(request, callback);
                } else {
                    callback.onBytes(null);
                }
            } else {
                callback.onBytes(null);
            }
        } else {
            if (Log.isEnabled()) AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "ImageUpDownLogic");
            boolean isErrorHandled = VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
            // A handled version error makes no call at all, so the callback receives no result in
            // that case.
            if (!isErrorHandled) callback.onBytes(null);
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        callback.onBytes(null);
    }
}
