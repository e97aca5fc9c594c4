/*
 * Each click runs SendMessageActivity.sendText with the stored activity, the same call
 * EnterKeyListener makes for an editor Enter, so both paths send the same way.
 */
package welvorix.sendmessage.ui;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * SendMessage画面の送信ボタンのクリックイベントを処理するクラス.
 * クリック時、メッセージ送信処理を呼び出します.
 */
public class SendActionClickListener implements View.OnClickListener {
    public final SendMessageActivity activity;

    public SendActionClickListener(final SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        SendMessageActivity.sendText(activity);
    }
}
