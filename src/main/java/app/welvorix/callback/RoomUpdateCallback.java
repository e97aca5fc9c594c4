/*
 * Applies a room-settings update once the server accepts it. It reads the room's tag string from
 * the reply, stops casting if a guest is newly barred by denial of guests, rebuilds logic.roomData
 * from the submitted detail, replaces the tags, records the client type and refreshes the window's
 * stored room detail. Server errors are only logged and passed to the version check; transport
 * failures are only printed.
 */
package app.welvorix.callback;

import app.model.VersionCheckListenerManager;
import app.net.ResultCallback;
import app.storage.Log;
import app.util.AppUtils;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.RoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;
import com.veldevo.welvorix.core.net.entity.ResultData;

import java.net.URLDecoder;

import org.json.JSONObject;

public class RoomUpdateCallback implements ResultCallback {

    public final RoomLogic logic;
    public final DetailRoomData detail;

    public RoomUpdateCallback(RoomLogic logic, DetailRoomData detail) {
        this.logic = logic;
        this.detail = detail;
    }

    @Override
    public void onSuccess(String body) throws Exception {
        String decoded = URLDecoder.decode(body, "UTF-8");
        JSONObject json = new JSONObject(decoded);
        ResultData result = ResultData.fromJSON(json.getJSONObject("ret"));

        if (result.getFlag() == 0) {
            JSONObject dataJson = json.getJSONObject("data");
            // Tags are keyed by the room id as text, e.g. id 42 reads data["42"]; getString throws
            // if that key is missing, leaving roomData unchanged.
            String tagsStr = dataJson.getString(AppUtils.newBuilderWith("").append(detail.getId()).toString());
            // Splits on runs of whitespace: "music  chat" gives music and chat, while a leading
            // space yields an empty first tag.
            String[] tags = tagsStr.split("[\\s]+");

            if (logic.roomWindow != null) {
                logic.roomWindow.onDenialGuestChanged(detail.getDenialGuest());
            }

            // Old roomData is compared with the new detail, so this fires only when denial of
            // guests switches from off to on while the position is GUEST; any video or voice
            // casting is then stopped.
            if (!logic.roomData.getDenialGuest() && detail.getDenialGuest()
                    && detail.getPosition() == SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex()) {
                if (logic.videoCasting || logic.voiceCasting) {
                    logic.videoCasting = false;
                    logic.voiceCasting = false;
                    // roomWindow may have been detached, so it is checked before each use.
                    if (logic.roomWindow != null) {
                        logic.roomWindow.notifyCastStateChange();
                        logic.roomWindow.refreshState();
                    }
                }
            }

            // Id, id text, room code, client count and post time are kept from the old data; the
            // rest comes from the submitted detail.
            String roomCode = logic.roomData.getRoomCode();
            logic.roomData = new RoomData(
                    logic.roomData.getId(),
                    logic.roomData.getIdText(),
                    detail.getName(),
                    detail.getOpenness(),
                    logic.roomData.getNumClient(),
                    detail.getCapacity(),
                    logic.roomData.getPostAt(),
                    detail.getCastAt(),
                    detail.getGist(),
                    detail.getDenialGuest(),
                    detail.isHighQualityMode(),
                    detail.isHeroMode(),
                    detail.isPolite(),
                    detail.getGreeting(),
                    detail.getHint()
            );
            // The constructor takes no room code, so the value read before the rebuild is assigned
            // afterwards.
            logic.roomData.room_code = roomCode;

            // Old tags are cleared first, so the reply's list replaces the tags rather than adding
            // to them.
            logic.roomData.deleteAllTag();
            for (String tag : tags) {
                logic.roomData.addTag(tag);
            }

            // The client type comes from the submitted detail's position, converted with
            // CLIENT_TYPE.valueOf.
            logic.clientStates.setClientType(logic.roomData.getId(), SettingRoomLogic.CLIENT_TYPE.valueOf(detail.getPosition()));

            if (logic.roomWindow != null) {
                DetailRoomData roomDetail = logic.roomWindow.getRoomDataFromDb(logic.roomData.getId());
                roomDetail.setRoomName(detail.getName());
                roomDetail.setGist(detail.getGist());
                roomDetail.setOpenness(detail.getOpenness());
                roomDetail.changeDenialGuest(detail.getDenialGuest());
                roomDetail.setCapacity(detail.getCapacity());
                // Hero mode is read from the rebuilt roomData, which took it from the submitted
                // detail.
                roomDetail.changeHeroMode(logic.roomData.isHeroMode());

                logic.roomWindow.onRoomDataUpdated(roomDetail);
                // The screen is kept on only while the room is casting.
                logic.roomWindow.setKeepScreenOn(logic.casting);
            }
        } else {
            if (Log.isEnabled()) {
                AppUtils.logResult(result, AppUtils.newBuilderWith("error_code:"), ", message:", "RoomLogic");
            }
            // The return value is ignored, so an error the version check does not take gives no
            // other feedback.
            VersionCheckListenerManager.handleVersionResponse(result.getError_code(), json);
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
    }
}
