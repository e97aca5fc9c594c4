/*
 * On click it sends the POST_NOTIFICATION scene to the sceneListener held by activity.notifyLogic.
 * When that listener is null the click does nothing. NotifyDelayClickListener works the same way
 * with DELAY_RECEIVE.
 */
package ui.notify.setting;

import android.view.View;

import app.callback.SceneListener;

import com.veldevo.welvorix.android.task.main.tab.others.notification.NotifySettingActivity;
import com.veldevo.welvorix.core.logic.NotifySettingLogic;

/**
 * 通知設定画面の投稿通知ボタンの
 * クリックリスナー
 */
public class NotifyPostClickListener implements View.OnClickListener {
    public final NotifySettingActivity activity;
    public NotifyPostClickListener(NotifySettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        SceneListener sceneListener = activity.notifyLogic.sceneListener;
        if (sceneListener != null) {
            sceneListener.onNextScene(NotifySettingLogic.NEXT_SCENE.POST_NOTIFICATION);
        }
    }
}
