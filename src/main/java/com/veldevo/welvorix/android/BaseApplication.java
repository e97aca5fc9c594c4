/*
 * Keeps process-wide state for the app and wires up its core services when the process starts.
 * onCreate configures analytics, user locale and device data, logging, native libraries, server
 * polling and a crash handler, then loads the emoji table into TextUtils2. A nested lifecycle
 * tracker counts visible activities and moves appStatus between foreground and background,
 * starting or stopping server polling and chat logic as the count crosses one and zero. Activities
 * share data through public fields and the static instance, and lazy getters build file-browser
 * helpers on first use.
 */
package com.veldevo.welvorix.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import app.files.manager.FileManager;
import app.files.settings.FileSettings;
import app.chat.ChatEventHandler;
import app.analytics.EventLogger;
import app.base.AppBaseActivity;
import app.ui.common.BooleanOption;
import app.media.capture.CameraAudioCapture;
import app.notify.SnsPublisher;
import app.storage.Log;
import app.welvorix.callback.WelvorixLogic;
import app.welvorix.callback.NotificationSender;
import app.welvorix.callback.ServerListManager;
import app.net.RequestFactory;
import app.net.Session;
import app.util.AppUtils;
import crypto.text.Crypter;
import crypto.text.TextUtils2;

import com.veldevo.welvorix.android.gcm.NotificationActivity;
import com.veldevo.welvorix.android.system.NotificationReminderService;
import com.veldevo.welvorix.android.task.call.CallActivity;
import com.veldevo.welvorix.android.task.call.CallService;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.builder.ApplicationBuildManager;
import com.veldevo.welvorix.core.data.ChatLogData;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.SystemLogic;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.michaldabski.filemanager.favourites.FavouritesManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseApplication extends Application {
	
	private static final String TAG = "BaseApplication";
	
	public enum AppStatus {
		UNKNOWN,
		BACKGROUND,
		RETURNED_TO_FOREGROUND,
		FOREGROUND,
	}
	
	/**
	 * Each transition copies the old value into previousStatus first, so the pair always shows the
	 * last change.
	 */
	public AppStatus appStatus = AppStatus.UNKNOWN;
	public AppStatus previousStatus = AppStatus.UNKNOWN;
	/**
	 * Keeps one counter that tracks started AppBaseActivity screens, plus CallActivity screens
	 * from creation to destruction.
	 */
	public class ActivityTracker implements ActivityLifecycleCallbacks {
		public int activityCount = 0;
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Only CallActivity is counted at creation; other activities are counted when they
			// start.
			if(!(activity instanceof CallActivity)) {
				return;
			}
			activityCount++;
		}

		@Override
		public void onActivityStarted(Activity activity) {
			// Activities outside AppBaseActivity leave the counter alone, but the notification
			// screen's visibility is still recorded.
			if(!(activity instanceof AppBaseActivity)) {
				if(activity instanceof NotificationActivity) {
					notificationActive = true;
				}
				return;
			}
			if(activity instanceof RoomActivity) {
				RoomActivity previousActivity = (RoomActivity)activity;
				// The room being shown becomes activeRoomId, and stopping it resets this to 0.
				activeRoomId = previousActivity.roomLogic.resumeRoom();
			}
			activityCount++;
			// Example: with no screens visible the count goes from 0 to 1, so the app counts as
			// returning and polling restarts; a second screen makes it 2 and sets FOREGROUND.
			if(activityCount == 1) {
				previousStatus = appStatus;
				appStatus = AppStatus.RETURNED_TO_FOREGROUND;
				ServerListManager.getInstance().startPolling();
				// Clearing this flag makes the version check run again after each return to the
				// foreground.
				LoginLogic.versionChecked = false;
				
				if(Log.isEnabled()) {
					Log.log(TAG, "application start/restart");
				}
			}
			else {
				if(activityCount > 1) {
					previousStatus = appStatus;
					appStatus = AppStatus.FOREGROUND;
				}
			}
			if(Log.isEnabled()) AppUtils.logBuilderInt(AppUtils.newBuilderWith("onActivityStarted:"), activityCount, TAG);
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
			if(!(activity instanceof AppBaseActivity)) {
				if(activity instanceof NotificationActivity) {
					notificationActive = false;
				}
				return;
			}
			if(activity instanceof RoomActivity) {
				activeRoomId = 0;
			}
			activityCount--;
			// Only the last visible screen stopping sends the app to the background.
			if(activityCount == 0) {
				previousStatus = appStatus;
				appStatus = AppStatus.BACKGROUND;
				if(Log.isEnabled()) {
					Log.log(TAG, "application pause");
				}
				// From now on unread chats are reminded of once a day, at the time the app was left.
				Calendar leftAt = Calendar.getInstance();
				AppUtils.scheduleServiceAlarm(getApplicationContext(), NotificationReminderService.class, leftAt.get(Calendar.HOUR_OF_DAY), leftAt.get(Calendar.MINUTE), 1, new Bundle());
				// With skipPauseWork set, the app still goes to BACKGROUND and the reminder is
				// still scheduled, but chat logic keeps running and server polling stays on.
				if(!skipPauseWork) {
					WelvorixLogic.getInstance().pause();
					ServerListManager.getInstance().shutdown();
				}
			}
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// When the counter is already zero, destroying any activity stops the call service.
			if(activityCount == 0) {
				Intent service = new Intent(getApplicationContext(), CallService.class);
				stopService(service);
			}
			if(!(activity instanceof CallActivity)) {
				return;
			}
			// This balances the increment that onActivityCreated made for the same CallActivity.
			activityCount--;
			if(activityCount == 0) {
				previousStatus = appStatus;
				appStatus = AppStatus.BACKGROUND;
				if(Log.isEnabled()) {
					Log.log(TAG, "application pause");
				}
				WelvorixLogic.getInstance().pause();
				ServerListManager.getInstance().shutdown();
			}
		}
	}
	
	/**
	 * True only while the notification screen is started.
	 */
	public boolean notificationActive = false;
	public long activeRoomId = 0;

	public final Crypter platform = new PlatformWrapper();
	public final ChatEventHandler sdkHelper = new ChatEventHandler();

    /**
     * Read by onActivityStopped when the last screen stops, to decide whether to pause chat logic
     * and stop polling.
     */
    public boolean skipPauseWork = false;

	/**
	 * Returns 0 if the package manager cannot find this app's own package.
	 */
	public static int getVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		int versionCode = 0;
		try {
			versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public Camera camera = null;
	
	@Override
    public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// install the secondary dex files when the VM cannot load them by itself
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			try {
				ApplicationInfo applicationInfo = null;
				try {
					// If the application info cannot be read, MultiDex.install is not called, and
					// startup goes on.
					applicationInfo = getApplicationInfo();
				} catch (RuntimeException ignored) {
				}

				if (applicationInfo != null) {
					MultiDex.install(this);
				}
			} catch (final Exception e) {
				// A failed install is rethrown with its message, so startup stops here.
				throw new RuntimeException(AppUtils.newBuilderWith("MultiDex installation failed (").append(e.getMessage()).append(").").toString());
			}
		}
	}

	public Bitmap pendingBitmap = null;
	public long timestamp = 0;
	public String label = null;
	public CharSequence pendingSubtitle = null;

	public ChatLogData chatLog = null;
    public FileSettings fileSettings = null;
    public FavouritesManager favouritesManager = null;
    public FileManager fileManager = null;

    /**
     * Hands over the pending bitmap once and clears the field, so a second call returns null until
     * a new bitmap is set.
     */
    public Bitmap takePendingBitmap() {
    	Bitmap result = pendingBitmap;
		pendingBitmap = null;
    	return result;
    }
	public static BaseApplication instance;
	public int getBuildNumber() {
		int ret = 0;
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			// Keeps the last three digits of the version code; for example, 2045 gives 45. Returns
			// 0 if the package is not found.
			ret = pInfo.versionCode % 1000;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public FileSettings getFileSettings() {
		// Built once from the file-explorer preferences and cached, so later preference changes
		// are not read again here.
		if (fileSettings == null) {
			Context context = getApplicationContext();
			// load user fileSettings
			FileSettings result = new FileSettings();
			SharedPreferences shPref =  context.getSharedPreferences("FileExplorerPreferences", Context.MODE_PRIVATE);
			String path = shPref.getString("start_folder", null);
			if (path == null) {
				String[] dirs = android.os.Environment.getExternalStorageDirectory().list();
				// With no saved folder, the Download folder under external storage is used if that
				// storage can be listed, and the root directory if not.
				if (dirs != null) result.startFolder = new File(android.os.Environment.getExternalStorageDirectory().getPath() + "/Download/");
				else result.startFolder = new File("/");
			}
			else result.startFolder = new File(path);


			// Sort mode and layout default to 0 when never saved.
			result.sortBy = shPref.getInt("sort_by", 0);
			result.cardLayout = shPref.getInt("card_layout", 0);

			fileSettings = result;
		}
		return fileSettings;
	}

	public FavouritesManager getFavouritesManager() {
		if (favouritesManager == null) {
			favouritesManager = new FavouritesManager(getApplicationContext());
		}
		return favouritesManager;
	}

	public FileManager getFileManager() {
		if (fileManager == null) {
			fileManager = new FileManager(getApplicationContext());
		}
		return fileManager;
	}

	/**
	 * Returns the Wi-Fi address if Wi-Fi is connected; otherwise it returns the first non-loopback
	 * IPv4 address of any interface, or null if there is none.
	 */
	public String getIpAddress2() throws SocketException {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connMgr == null) {
			return null;
		}
		NetworkInfo wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Is Wi-Fi on?
		if (wifiNetwork.isConnected()) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				return null;
			}
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// The address comes as an int with the first octet in the lowest byte; for example,
			// 0x0101A8C0 is formatted as 192.168.1.1.
			int ipAddress = wifiInfo.getIpAddress();

			String ip = String.format(Locale.getDefault(),
					"%d.%d.%d.%d",
					(ipAddress & 0xff),
					(ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff),
					(ipAddress >> 24 & 0xff));
			return ip;
		}
		// Is Wi-Fi disabled or network Wi-Fi not connected?
		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
			NetworkInterface intf = en.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLoopbackAddress()&&inetAddress instanceof Inet4Address){
					return inetAddress.getHostAddress();
				}
			}
		}
		return null;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		try {
			EventLogger.firebaseAnalytics = FirebaseAnalytics.getInstance(BaseApplication.this);
			// Analytics collection is on only for release builds, and a failure here is only
			// printed so that startup goes on.
			if (ApplicationBuildManager.buildType == ApplicationBuildManager.BuildType.RELEASE) {
				EventLogger.firebaseAnalytics.setAnalyticsCollectionEnabled(true);
			}
			else {
				EventLogger.firebaseAnalytics.setAnalyticsCollectionEnabled(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		Locale locale = Locale.getDefault();
		MainUserData.getInstance().locale = MainUserData.Locale.codeOf(locale.toString());
		// Logging is turned on or off for the whole process by the build type.
		Log.listener = new BooleanOption(ApplicationBuildManager.buildType.isLogEnable());

		NotificationSender.instance.sender = new SnsPublisher();
		
		MainUserData.getInstance().osVersion = AppUtils.newBuilderWith("Android ").append(Build.VERSION.RELEASE).toString();
		MainUserData.getInstance().deviceModel = Build.MODEL;
		// A single handler object receives both chat-log callbacks and events from the chat logic.
		WelvorixLogic.getInstance().chatLogListener = sdkHelper;
		WelvorixLogic.getInstance().eventHandler = sdkHelper;

		// Set before the native and database setup below, so code reached from that setup can use
		// BaseApplication.instance.
		instance = this;

		PlatformWrapper.InitializeFreeImage();

		// The SQLCipher native libraries have to be loaded before any encrypted database is
		// opened.
		SQLiteDatabase.loadLibs(this);
		platform.initCrypter();
		PlatformWrapper.setAssetManager(getResources().getAssets());
		PlatformWrapper.initGeoLite2pp("", getFilesDir().getPath());

		skipPauseWork = false;
		registerActivityLifecycleCallbacks(new ActivityTracker());

		RequestFactory.session = new Session();
		ServerListManager.getInstance().startPolling();
		SystemLogic.reportException(sdkHelper, null);

		// The previous default handler is kept so it can run after this app's cleanup.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread paramThread, Throwable paramThrowable) {
				try {
					if (Log.isEnabled()) {
						paramThrowable.printStackTrace();
						Log.debug(TAG, "uncaughtException");
					}
					// The throwable is saved and the camera released before the crash goes on, so
					// the camera is not left held by a dead process.
					CommonVariable.getInstance().saveException(paramThrowable);
					CameraAudioCapture.INSTANCE.stopCamera();
					if (camera != null) {
						// release the camera for other applications
						camera.release();
						camera = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Running this in finally passes the crash on to the earlier handler even if
					// the cleanup above throws.
					if (handler != null) {
						handler.uncaughtException(paramThread, paramThrowable);
					}
				}
			}
		});

		// Chat logic starts out paused at process start.
		WelvorixLogic.getInstance().pause();

		PlatformWrapper.setAssetManager(getAssets());
		int resourceId = getResources().getIdentifier("emoji", "raw", this.getPackageName());

		// 임베디드파일을 읽어오기
		if (resourceId == 0) {
			if (Log.isEnabled()) Log.warn(TAG, "file read error");
			return;
		}

		ArrayList<String> list = new ArrayList<>();
		ArrayList<String[]> emojiList = new ArrayList<>();
		try {
			InputStream inputStream = getResources().openRawResource(resourceId);
			// The whole resource is read into one buffer sized by available() and decoded with the
			// default charset.
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();

			String string = new String(buffer);
			// Each entry is an object with a "deputy" string and a "code" array of strings; entry
			// i becomes list[i] and emojiList[i], so the two lists stay index-aligned.
			JSONArray jsonOut = new JSONArray(string);
			final int outLength = jsonOut.length();
			for (int i = 0; i < outLength; ++i) {
				JSONObject object = jsonOut.getJSONObject(i);
				String deputy = object.getString("deputy");
				JSONArray in = object.getJSONArray("code");
				final int codeLength = in.length();
				String[] group = new String[codeLength];
				for (int j = 0; j < codeLength; ++j) {
					group[j] = in.getString(j);
				}
				list.add(deputy);
				emojiList.add(group);
			}
		} catch (IOException | JSONException ex) {
			// On a read or parse error nothing is published, so partly parsed lists never reach
			// TextUtils2.
			ex.printStackTrace();
			return;
		}


		// Both lists are assigned only after the whole file parses, which keeps them the same
		// length.
		TextUtils2.cachedList = list;
		TextUtils2.wordGroups = emojiList;
	}
	
	@Override
    public void onTerminate() {
		// Server polling is stopped here, as when the app goes to the background.
		ServerListManager.getInstance().shutdown();
    	super.onTerminate();
    }
}
