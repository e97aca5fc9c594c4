/*
 * Handles the server list response for a ServerListManager. On a ret of 200 it rebuilds the full
 * name list from each entry's "name" and refills the available names from it. Then, outside DEBUG
 * builds and while a connection handle is set, it drops the connected host:port from the available
 * names, or asks WelvorixLogic to reconnect when that name is absent. A non-200 ret or a failed
 * request only refills the available names from the existing full list.
 */
package app.welvorix.callback;

import app.net.ResultCallback;
import app.storage.Log;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListCallback implements ResultCallback {

	public final ServerListManager serverListManager;

	public ServerListCallback(ServerListManager serverListManager) {
		this.serverListManager = serverListManager;
	}

	@Override
	public void onSuccess(String response) throws Exception {
		if (Log.isEnabled()) {
			Log.warn("ServerListLogic", response);
		}

		JSONObject serverListObject = new JSONObject(response);

		if (serverListObject.getInt("ret") != 200) {
			ServerListManager.instance.resetServerNames();
			return;
		}

		JSONArray serverArray = serverListObject.getJSONArray("list");
		int serverNum = serverArray.length();

		JSONObject[] servers = new JSONObject[serverNum];

		// Every entry is read as an object before allNames is cleared, so a non-object entry
		// throws with the old list intact; a missing name later throws with allNames only partly
		// rebuilt.
		for (int i = 0; i < serverNum; i++) {
			servers[i] = serverArray.getJSONObject(i);
		}

		if (Log.isEnabled()) {
			Log.warn("ServerListLogic", "serverNum: " + serverNum);
		}

		serverListManager.allNames.clear();

		for (int i = 0; i < serverNum; i++) {
			JSONObject server = servers[i];

			serverListManager.allNames.add(server.getString("name"));
		}

		ServerListManager.instance.resetServerNames();

		boolean found = false;

		WelvorixLogic welvorix = WelvorixLogic.getInstance();

		// 接続中のサーバ名は利用可能リストから外す
		if ((ApplicationBuildManager.buildType != ApplicationBuildManager.BuildType.DEBUG) && (welvorix.welvorixHandle != 0)) {
			if (ServerListManager.getInstance().availableNames.contains(WelvorixLogic.serverHost + ":" + welvorix.serverPort)) {
				ServerListManager.getInstance().availableNames.remove(WelvorixLogic.serverHost + ":" + welvorix.serverPort);
				found = true;
			}

			if (!found) {
				// 接続中のサーバがリストにない場合は再接続を要求する
				welvorix.reconnectRequested.set(true);
			}
		}
	}

	@Override
	public void onFailure(Exception e) {
		e.printStackTrace();

		if (Log.isEnabled()) {
			Log.warn("ServerListLogic", "error");
		}

		ServerListManager.instance.resetServerNames();
	}
}
