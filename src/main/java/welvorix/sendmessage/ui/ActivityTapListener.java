/*
 * Relays each click on the attached view to SendMessageActivity.toggleMenus with the activity
 * supplied at construction, holding no state beyond that reference.
 */
package welvorix.sendmessage.ui;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * SendMessage画面のタップを処理するクラス. タップ時に選択状態の更新処理を呼び出します.
 */
public class ActivityTapListener implements View.OnClickListener {
    public final SendMessageActivity activity;

    public ActivityTapListener(final SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SendMessageActivity.toggleMenus(activity);
    }
}
