/*
 * A Runnable that sends a room's ballots through the native layer and then reports the sent data
 * to WelvorixLogic.onVoteSent.
 */
package app.welvorix.callback;

import app.util.AppUtils;
import app.storage.Log;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class VotePacketSender implements Runnable {

    public final WelvorixLogic welvorixLogic;
    public final long roomId;
    public final Map ballots;

    public VotePacketSender(WelvorixLogic welvorixLogic, long roomId, Map ballots) {
        this.welvorixLogic = welvorixLogic;
        this.roomId = roomId;
        this.ballots = ballots;
    }

    @Override
    public void run() {
        try {
            if (Log.isEnabled()) {
                Log.info("WelvorixLogic",
                        "sentVotePacket:" + roomId);
            }
            JSONObject json = new JSONObject();
            JSONObject optionJson = new JSONObject();

            Iterator<Map.Entry> it = ballots.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry entry = it.next();
                // Keys must be Long and values Integer, or the casts throw. Ballots {3=1, 7=2}
                // give {"ballots":"{\"3\":1,\"7\":2}"}, with the inner object nested as a string
                // and its key order free to vary.
                optionJson.put(((Long) entry.getKey()).toString(),
                        ((Integer) entry.getValue()).intValue());
            }

            json.put("ballots", optionJson.toString());

            String data = json.toString();
            AppUtils.welvorixNative.sendPacketVoteWelvorix(
                    welvorixLogic.welvorixHandle,
                    roomId,
                    data);
            welvorixLogic.onVoteSent(roomId,
                    data);
        } catch (Exception e) {
            // Any exception, including a failed cast or a failed send, is printed and swallowed,
            // so onVoteSent runs only after the send call returns normally.
            e.printStackTrace();
        }
    }

}
