/*
 * On click it sends the DELAY_RECEIVE scene to the sceneListener held by activity.notifyLogic.
 * When that listener is null the click does nothing. NotifyPostClickListener works the same way
 * with POST_NOTIFICATION.
 */
package ui.notify.setting;

import android.view.View;

import app.callback.SceneListener;

import com.veldevo.welvorix.android.task.main.tab.others.notification.NotifySettingActivity;
import com.veldevo.welvorix.core.logic.NotifySettingLogic;

/**
 * 通知設定画面の遅延受信機能を
 * 利用するボタンクリックリスナー
 */
public class NotifyDelayClickListener implements View.OnClickListener {
    public final NotifySettingActivity activity;
    public NotifyDelayClickListener(NotifySettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SceneListener sceneListener = activity.notifyLogic.sceneListener;
        if (sceneListener != null) {
            sceneListener.onNextScene(NotifySettingLogic.NEXT_SCENE.DELAY_RECEIVE);
        }
    }
}
