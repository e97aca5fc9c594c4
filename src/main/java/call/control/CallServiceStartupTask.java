/*
 * Version-check listener that starts the network side of a call once the check finishes. onFinish
 * reports the local IP and user ID to LinkcastLogic, then enters the room through RoomLogic, and
 * only after that asks LinkcastLogic to check the connection for the room's network ID and the
 * call's opponent. The maintenance, forced update and auth failure callbacks do nothing.
 */
package call.control;

import app.storage.Log;
import app.model.VersionCheckListener;
import core.net.LinkcastLogic;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.task.call.CallService;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;

public class CallServiceStartupTask implements VersionCheckListener {
    public final RoomLogic roomLogic;
    public final CallLogic callLogic;

    public CallServiceStartupTask(CallService service, RoomLogic roomLogic, CallLogic callLogic) {
        this.roomLogic = roomLogic;
        this.callLogic = callLogic;
    }

    @Override
    public void onFinish() {
        // 自分の内部アドレスを通知
        try {
            final String userId = MainUserData.getInstance().userId + "";
            final String localIp = BaseApplication.instance.getIpAddress2();
            if (Log.isEnabled())
                Log.warn("CallService", "onCreate: localIP:"+localIp);
            LinkcastLogic.getInstance().connect(localIp, userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        roomLogic.enterRoom();

        LinkcastLogic.getInstance().checkConnection(true, roomLogic.getNetworkRoomId(), callLogic.opponentId);
    }

    @Override
    public void onMaintenance() {

    }

    @Override
    public void onForceUpdate(String url) {

    }

    @Override
    public void onAuthFailed() {

    }
}
