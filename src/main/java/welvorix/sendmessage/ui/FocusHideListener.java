/*
 * When the attached view gains focus, hides the activity's stamp and emoji menus if they exist and
 * are showing; losing focus changes nothing.
 */
package welvorix.sendmessage.ui;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * SendMessage画面でフォーカス変化時のイベント処理.
 * フォーカスを得た場合、表示中のポップアップを隠します.
 */
public class FocusHideListener implements View.OnFocusChangeListener {
    public final SendMessageActivity activity;

    public FocusHideListener(final SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // フォーカスを得た時のみポップアップを閉じる
        if (hasFocus) {
            // Either menu may still be null before it is built, hence the checks; GONE, unlike
            // INVISIBLE, also frees the menu's layout space.
            if (activity.stampMenu != null && activity.stampMenu.getVisibility() == View.VISIBLE) {
                activity.stampMenu.setVisibility(View.GONE);
            }
            if (activity.emojiMenu != null && activity.emojiMenu.getVisibility() == View.VISIBLE) {
                activity.emojiMenu.setVisibility(View.GONE);
            }
        }
    }
}
