/*
 * Forwards every click on the view it is attached to into SendMessageActivity.toggleMenus, passing
 * the activity given at construction, so the screen decides what the toggle does.
 */
package welvorix.sendmessage.ui;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * SendMessage画面のタップを処理するクラス. タップ時に選択状態の更新処理を呼び出します.
 */
public class ActivityClickListener implements View.OnClickListener {
    public final SendMessageActivity activity;
    public ActivityClickListener(final SendMessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        SendMessageActivity.toggleMenus(activity);
    }
}
