package com.veldevo.welvorix.android.permission;

import android.Manifest;

/**
 * 権限リクエストの種類。
 */
public enum PermissionManager$PERMISSION {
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
    public final int requestCode;
    //************************************************************************************
    // メソッド
    //************************************************************************************

    /**
     * コンストラクタ
     */
    PermissionManager$PERMISSION(int requestCode, String... permissions) {
        this.requestCode = requestCode;
        this.permissions = permissions;
    }
}
