/*
 * Handles the server reply to a room delete request. The body is URL-decoded as UTF-8, parsed as
 * JSON, and its "ret" object turned into a ResultData. A flag of 0 passes the requested room ids
 * to the delete logic's listener. Any other flag is logged and offered to the version check, and
 * is otherwise reported as a delete error, which is also what a transport failure reports.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.logic.DeleteRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

/** ルーム削除レスポンス */
public class DeleteRoomCallback implements ResultCallback {

    public final DeleteRoomLogic deleteRoomLogic;
    public final ArrayList roomIds;

    public DeleteRoomCallback(DeleteRoomLogic deleteRoomLogic, ArrayList roomIds) {
        this.deleteRoomLogic = deleteRoomLogic;
        this.roomIds = roomIds;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        // A null body is ignored, so no listener is told anything.
        if(null == response) {
            return ;
        }
        try {
            String urlDecoded = URLDecoder.decode(response, "UTF-8");
            JSONObject json = new JSONObject(urlDecoded);

            JSONObject ret = json.getJSONObject("ret");
            ResultData result = ResultData.fromJSON(ret);

            if (result.getFlag() == 0) {
                if (deleteRoomLogic.listener != null) {
                    deleteRoomLogic.listener.deleteRooms(roomIds);
                }
            } else {
                if (Log.isEnabled()) {
                    Log.log("ExitRoomLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());
                }
                // When the version check consumes the error code, no delete error is shown.
                if (VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json)) {
                    return;
                }
                if (deleteRoomLogic.listener != null) {
                    deleteRoomLogic.listener.showDeleteRoomError(DeleteRoomLogic.ERROR_TYPE.DELETE_ROOM_ERROR);
                }
            }
        } catch (Exception e) {
            // Rethrown unchanged, so parse errors such as a missing "ret" key leave onSuccess to
            // its caller.
            throw e;
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        if (deleteRoomLogic.listener != null) {
            deleteRoomLogic.listener.showDeleteRoomError(DeleteRoomLogic.ERROR_TYPE.DELETE_ROOM_ERROR);
        }
    }
}
