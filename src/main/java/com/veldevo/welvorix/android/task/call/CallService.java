/*
 * Foreground service that backs an ongoing call. On creation it publishes itself in the static
 * instance field and takes the current CallLogic and its RoomLogic from CallManager. It then
 * starts a version check whose result goes to a CallServiceStartupTask, and moves to the
 * foreground with a call notification showing the opponent's name, a direction label and an icon.
 * Binding is not supported, START_STICKY asks for a restart after the process is killed, and
 * onDestroy clears the static instance.
 */
package com.veldevo.welvorix.android.task.call;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;

import call.control.CallManager;
import call.control.CallServiceStartupTask;
import app.db.SqliteWrapper;
import app.storage.Log;

import com.veldevo.welvorix.android.BaseApplication;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.CallLogic;
import com.veldevo.welvorix.core.logic.LoginLogic;
import com.veldevo.welvorix.core.logic.RoomLogic;

/**
 * 通話サービス。
 */
public class CallService
        extends Service{
    //************************************************************************************
    // フィールド
    //************************************************************************************

    /**
     * インスタンス
     */
    public static CallService instance;

    //************************************************************************************
    // メソッド
    //************************************************************************************
    @Override
    public IBinder onBind(Intent intent){
        if (Log.isEnabled())
            Log.warn("CallService", "onBind");
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Log.isEnabled())
            Log.warn("CallService", "onCreate");

        // Set before the null checks below, so instance is non-null even when onCreate returns
        // early without going to the foreground.
        instance = this;

        CallLogic callLogic = CallManager.getInstance().getCallLogic();
        // With no call logic or no room logic, onCreate returns before startForeground, so no call
        // notification is shown.
        if (callLogic == null) {
            if (Log.isEnabled())
                Log.warn("CallService", "onCreate: CallLogic is null");
            return;
        }

        RoomLogic roomLogic = callLogic.roomLogic;
        if (roomLogic == null) {
            if (Log.isEnabled())
                Log.warn("CallService", "onCreate: RoomLogic is null");
            return;
        }

        // The startup task gets this service and both logic objects and handles the version
        // check's result; the empty string and false are passed as given.
        LoginLogic.checkVersion(BaseApplication.instance.getBuildNumber(), CommonVariable.getFcmToken(getApplicationContext()), "", false, new CallServiceStartupTask(this, roomLogic, callLogic));

        // Foreground起動する
        // 通知設定
        final SqliteWrapper dbWrapper = SqliteWrapper.getInstance();
        final String name = dbWrapper.getFriendName(getApplicationContext(), callLogic.opponentId, true);

        // The caller gets the outgoing label and the callee the incoming one. The builder's last
        // argument is true only for the callee.
        final String strLabel = callLogic.isCaller() ? getString(R.string.call_outgoing) : getString(R.string.call_incoming);

        final long id = callLogic.opponentId;
        Bitmap bitmap = CommonVariable.getInstance().loadUtilBitmap(id);
        // When no cached bitmap exists for the opponent id, a color icon is generated from the id
        // and the friend name.
        if (bitmap == null) {
            bitmap = CommonVariable.getInstance().createColorIcon(id, name);
        }

        // Id 2 identifies this foreground notification.
        startForeground(2, CallManager.buildCallNotification(this, name, strLabel, bitmap, !callLogic.isCaller()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(Log.isEnabled())
            Log.warn("CallService", "onDestroy");
        // Cleared so the static reference never points at a destroyed service.
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        super.onStartCommand(intent, flags, startId);

        if(Log.isEnabled())
            Log.warn("CallService", "onStartCommand:" + startId);

        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // runs again and reads whatever CallLogic CallManager holds at that time.
        return START_STICKY;
    }
}
