/*
 * Click handler for the preset icon selection screen that clears the activity's permissionDialog
 * reference and then asks PermissionManager to request, for that activity, the permission given at
 * construction.
 */
package app.room.presetIcon;

import android.view.View;


import com.veldevo.welvorix.android.permission.PermissionManager.PERMISSION;
import com.veldevo.welvorix.android.task.main.tab.rooms.roomsetting.presetIcon.SelectIconActivity;
import com.veldevo.welvorix.android.permission.PermissionManager;

/**
 * プリセットアイコン選択activityのクリックリスナー
 */
public class PresetIconClickListener implements View.OnClickListener {
    // このクラスが所属しているactivity
    public final SelectIconActivity activity;
    // 処理に渡すパーミッション
    public final PERMISSION permission;

    /**
     * コンストラクタ
     * @param activity 参照するActivityのインスタンス
     * @param permission 処理に渡すパーミッション
     */
    public PresetIconClickListener(SelectIconActivity activity, PERMISSION permission) {
        // クラス内参照用のフィールドにセット
        this.activity = activity;
        // The permission is fixed per instance, so every click on one listener requests the same
        // permission.
        this.permission = permission;
    }

    /**
     * リスナーの本体
     * ボタンをクリックすると呼び出される
     * @param v 呼び出し元のView
     */
    @Override
    public void onClick(View v) {
        // ダイアログの参照をnullに戻しておく
        this.activity.permissionDialog = null;
        // activityとパーミッションを渡して処理する
        PermissionManager.requestPermission(activity, permission);
    }
}
