/*
 * Maps each kind of permission request to the Android permission names it covers and to a request
 * code, and wraps the AndroidX check, rationale and request calls around those names. A caller
 * usually checks hasPermission first, may check shouldShowRationale, and then calls
 * requestPermission. The system's answer reaches the activity's onRequestPermissionsResult with
 * requestCode, and the activity compares it with a constant's requestCode to learn which request
 * was answered.
 */
package com.veldevo.welvorix.android.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 権限の確認とリクエスト。
 */
public class PermissionManager {

    /**
     * 権限リクエストの種類。
     */
    public enum PERMISSION {
        /**
         * Request codes differ even where the names repeat: CAMERA and CAMERA2 hold the same
         * permission but answer with 4 and 6. A result can therefore be traced to the constant
         * that asked.
         */
        LOCATION(1, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
        STORAGE(2, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        CONTACTS(3, Manifest.permission.READ_CONTACTS),
        CAMERA(4, Manifest.permission.CAMERA),
        MICROPHONE(5, Manifest.permission.RECORD_AUDIO),
        CAMERA2(6, Manifest.permission.CAMERA),
        MICROPHONE2(7, Manifest.permission.RECORD_AUDIO),
        MICROPHONE3(8, Manifest.permission.RECORD_AUDIO),
        PHONE(9, Manifest.permission.READ_PHONE_STATE);
        //************************************************************************************
        // フィールド
        //************************************************************************************
        public final String[] permissions;
        /**
         * The values run from 1 to 9 with no repeats, so a request code maps back to a single
         * constant.
         */
        public final int requestCode;
        //************************************************************************************
        // メソッド
        //************************************************************************************

        /**
         * コンストラクタ
         */
        PERMISSION(int requestCode, String... permissions) {
            this.requestCode = requestCode;
            // The varargs array is stored as given, and every caller reaches that same array
            // through the public field. A write into it would change the request for the whole
            // app.
            this.permissions = permissions;
        }
    }

    /**
     * True when every Android permission of the request is granted.
     */
    public static boolean hasPermission(Context context, PERMISSION permission) {
        // Every name must be granted. For STORAGE with only read granted, the loop reaches the
        // write check and returns false.
        for (String name : permission.permissions) {
            if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the system advises explaining any permission of the request before asking again.
     */
    public static boolean shouldShowRationale(Activity activity, PERMISSION permission) {
        for (String name : permission.permissions) {
            // One name that calls for a rationale is enough, and the loop stops there. LOCATION
            // returns true even if only the fine permission calls for one.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks for all permissions of the request; the answer comes to the activity's
     * onRequestPermissionsResult with the request's requestCode.
     */
    public static void requestPermission(Activity activity, PERMISSION permission) {
        ActivityCompat.requestPermissions(activity, permission.permissions, permission.requestCode);
    }
}
