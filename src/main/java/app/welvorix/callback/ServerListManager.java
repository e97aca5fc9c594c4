/*
 * Keeps a full and an available list for servers and for server names, behind a lazily created
 * singleton. The take methods hand out a random available entry and remove it, and refill the
 * available list from the full list once it is empty, so each entry is handed out once before any
 * repeats. startPolling schedules a task that requests the main and alternative server lists, and
 * the main list's callback rebuilds the name lists.
 */
package app.welvorix.callback;

import app.melvovia.ScheduledPoolExecutor;
import app.welvorix.TaskScheduler;
import app.net.ApiEndpoints;
import app.net.AsyncTextGetRequest;
import app.net.RequestFactory;
import app.util.AppUtils;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;

import java.util.ArrayList;

public class ServerListManager {
	
	public ArrayList<String> availableNames = new ArrayList<String>();
	public ArrayList<String> availableServers = new ArrayList<String>();

	public ArrayList<String> allNames = new ArrayList<String>();
	public ArrayList<String> allServers = new ArrayList<String>();

	public static ServerListManager instance;

	public static synchronized ServerListManager getInstance() {
		if (instance == null) {
			instance = new ServerListManager();
		}
		return instance;
	}

	public synchronized String takeServer() {
		if (!availableServers.isEmpty()) {
			// Math.random() stays below 1, so the index stays in range: with 3 servers, 0.7 gives
			// 2.1, truncated to 2.
			int index = (int)(Math.random() * availableServers.size());
			return availableServers.remove(index);
		} else if (!allServers.isEmpty()) {
			resetServers();  // allServerからavaliableServerにコピーして利用可能リストをリセット
			int index = (int)(Math.random() * availableServers.size());
			return availableServers.remove(index);
		} else {
			// With both lists empty the result is an empty string, not null.
			return "";
		}

	}
	
	public synchronized String takeServerName() {
		if (!availableNames.isEmpty()) {
			int index = (int)(Math.random() * availableNames.size());
			return availableNames.remove(index);
		} else if (!allNames.isEmpty()) {
			resetServerNames();  // allNamesからavaliableNamesにコピーして利用可能リストをリセット
			int index =  (int)(Math.random() * availableNames.size());
			return availableNames.remove(index);
		} else {
			return "";
		}

	}
	
	/**
	 * Stops the polling executor so a later startPolling can create a new one, and empties only
	 * the available lists; the full lists are kept.
	 */
	public void shutdown() {
		if (executor != null) {
			((ScheduledPoolExecutor) executor).executor.shutdown();
			executor = null;
		}
		availableNames.clear();
		availableServers.clear();
	}

	public final synchronized void resetServers() {
		availableServers.clear();
		availableServers.addAll(allServers);
	}

	public final synchronized void resetServerNames() {
		availableNames.clear();
		availableNames.addAll(allNames);
	}

	public TaskScheduler executor = null;

	public void startPolling() {
		// Returns early when polling already runs or in DEBUG builds, so a repeated call does not
		// start a second scheduler.
		if (executor != null) {
			return;
		}

		if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.DEBUG) {
			return;
		}

		executor = AppUtils.executorFactory.createScheduledExecutorService(1);

		// Each run issues both list requests; the task is scheduled with no initial delay and a
		// period of 3 * 60 * 1000 = 180000.
		final Runnable task = new Runnable() {
			@Override
			public void run() {
				((AsyncTextGetRequest) RequestFactory.createTextRequest(new ServerListCallback(ServerListManager.this))).execute(ApiEndpoints.serverList);
				((AsyncTextGetRequest) RequestFactory.createTextRequest(new AltServerListCallback(ServerListManager.this))).execute(ApiEndpoints.altServerList);
			}
		};

		((ScheduledPoolExecutor) executor).scheduleAtFixedRate(task, 0, 3 * 60 * 1000);
	}

}
