/*
 * Handles the server list response. On ret 200 the "name" of every entry replaces the names in
 * serverLogic.allServers, and the server manager is reset. Every other code and every request
 * failure only resets it. Outside DEBUG builds, and while a connection handle exists, it checks
 * whether the current host and port are in availableServers. A listed entry is consumed; a missing
 * one sets reconnectRequested.
 */
package app.welvorix.callback;

import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rebuilds the server name list from a "list" array and flags a reconnect when the current host is
 * no longer listed.
 */
public class AltServerListCallback implements ResultCallback {
    public final ServerListManager serverLogic;

    public AltServerListCallback(ServerListManager serverLogic) {
        this.serverLogic = serverLogic;
    }

    @Override
public void onSuccess(String response) throws Exception {
        if (Log.isEnabled()) {
            Log.warn("ServerListLogic", response);
        }
        JSONObject json = new JSONObject(response);
        JSONObject[] servers = null;
        // getInt throws a JSONException when "ret" is absent, so onSuccess fails before any reset
        // of the servers.
        int check = json.getInt("ret");

        // Only ret 200 is treated as success; any other code just resets the servers.
        if (check == 200) {
            JSONArray array = json.getJSONArray("list");
            // サーバー数
            int serverNum = array.length();
            // Entries are copied into an array first; getJSONObject throws if any element is not
            // an object, before allServers is touched.
            servers = new JSONObject[serverNum];

            for (int i = 0; i < serverNum; i++) {
                servers[i] = array.getJSONObject(i);
            }

            if (Log.isEnabled()) {
                Log.warn("ServerListLogic", "serverNum: " + serverNum);
            }

            // 名前を格納
            WelvorixLogic lLogic;
            // Cleared before refilling so names from an earlier response do not pile up.
            serverLogic.allServers.clear();
            for (int i = 0; i < serverNum; i++) {
                JSONObject server = servers[i];
                // getString throws on an entry without "name", leaving allServers only partly
                // refilled.
                serverLogic.allServers.add(server.getString("name"));
            }

            ServerListManager.instance.resetServers();

            lLogic = WelvorixLogic.getInstance();
            // The host check runs only outside DEBUG builds and only while a native connection
            // handle exists (nativeHandle not 0).
            if (ApplicationBuildManager.buildType != ApplicationBuildManager.BuildType.DEBUG) {
                if (lLogic.welvorixHandle != 0) {
                    boolean isActive = false;
                    ServerListManager manager = ServerListManager.getInstance();
                    // The key is "host:port", for example "example:8080"; it must match the entry
                    // format in availableServers or every check reads as missing.
                    String host = WelvorixLogic.serverHost + ":" + lLogic.serverPort;
                    if (manager.availableServers.contains(host)) {
                        // The matched host is taken out of availableServers; if no entry matches,
                        // needsReconnect is set.
                        manager.availableServers.remove(host);
                        isActive = true;
                    }
                    if (!isActive) {
                        // The flag is only ever set to true here; finding the host leaves it as it
                        // was rather than clearing it.
                        lLogic.reconnectRequested.set(true);
                    }
                }
            }
        } else {
            ServerListManager.instance.resetServers();
        }
    }

    @Override
    public void onFailure(Exception e) {
        e.printStackTrace();
        if (Log.isEnabled()) {
            Log.warn("ServerListLogic", "error");
        }
        // Same outcome as a non-200 ret: allServers keeps its old names and only resetServers
        // runs.
        ServerListManager.instance.resetServers();
    }
}
