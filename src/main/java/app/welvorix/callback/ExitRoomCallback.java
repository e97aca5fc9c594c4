/*
 * Handles the server reply to a request that exits the rooms whose ids were given to the
 * constructor, and reports the outcome to the ExitRoomLogic's listener. The URL-encoded response
 * is decoded, parsed as JSON, and its "ret" object decides the path. A zero flag hides all
 * requested rooms. A nonzero flag goes first to the version-check handler, then becomes either a
 * generic error report or a per-room split, depending on the error code.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.logic.ExitRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;

public class ExitRoomCallback implements ResultCallback {
    private final ExitRoomLogic logic;
    /**
     * Raw list of room ids sent with the request; onSuccess casts it to ArrayList<Long>, so its
     * elements must be Long or unboxing throws ClassCastException.
     */
    private final ArrayList roomIds;
    public ExitRoomCallback(ExitRoomLogic c, ArrayList roomIds) {
        this.logic = c;
        this.roomIds = roomIds;
    }

    @Override
    public void onSuccess(String response) throws Exception {
        if (response == null) return;
            try {
                String jsonStr = URLDecoder.decode(response, "UTF-8");
                JSONObject json = new JSONObject(jsonStr);
                ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));
                if (result.getFlag() == 0) {
                    if (this.logic.listener != null) this.logic.listener.hideExitRooms(this.roomIds);
                } else {
                    if (Log.isEnabled()) Log.log("ExitRoomLogic", "error_code:" + result.getError_code() + ", message:" + result.getMessage());

                    // The version handler gets the first chance at any error; only when it returns
                    // false, and a listener is attached, is the error shown to the user here.
                    if (!VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json) && this.logic.listener != null) {
                        if (result.getError_code() != 403) {
                            // 異常系
                            ExitRoomLogic.reportError(this.logic,
                                    ExitRoomLogic.ERROR_TYPE.EXIT_ROOM_ERROR);
                        } else {
                            // For error code 403 the "data" array lists rooms the server still
                            // returned; every requested id missing from it is treated as
                            // successfully exited.
                            DetailRoomData[] fetchRooms = DetailRoomData.fromJSONArray(json.getJSONArray("data"));
                            // パラメータと実行結果を比較する
                            ArrayList<Long> successIds = new ArrayList<Long>();
                            ArrayList fetchedRooms = new ArrayList<DetailRoomData>(
                                    Arrays.asList(fetchRooms));
                            // Nested scan over requested ids and returned rooms; e.g. requested
                            // [1, 2, 3] with returned rooms of id 2 gives successIds [1, 3] and
                            // fetchedRooms holding room 2.
                            for (long roomId : (ArrayList<Long>) this.roomIds) {
                                boolean isFetched = false;
                                for (DetailRoomData room : fetchRooms) {
                                    if (room.getId() == roomId) {
                                        isFetched = true;
                                        break;
                                    }
                                }
                                if (!isFetched) {
                                    successIds.add(roomId);
                                }
                            }

                            this.logic.listener.showExitRoomDetails(successIds, fetchedRooms);
                        }
                    }
                }
            } catch (Exception e) {
                // The catch only rethrows, so decode and JSON errors propagate to the caller of
                // onSuccess rather than reaching onFailure here.
                throw e;
            }
    }

    @Override
    public void onFailure(Exception e) {
        // A transport failure is reported as the same EXIT_ROOM_ERROR used for non-403 server
        // errors, without checking the listener first.
        e.printStackTrace();
        // 異常系
        ExitRoomLogic.reportError(this.logic,
                ExitRoomLogic.ERROR_TYPE.EXIT_ROOM_ERROR);
    }
}
