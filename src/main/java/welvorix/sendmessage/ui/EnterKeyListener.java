/*
 * Sends the typed text when Enter arrives as an editor action from the input method, and lets
 * every other key event pass through.
 */
package welvorix.sendmessage.ui;

import android.view.KeyEvent;
import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * SendMessage画面のEnterキーイベントを処理するクラス.
 * エディタアクションによるEnterキー押下を検出し、メッセージ送信処理を実行します.
 * それ以外のEnterキーイベントは処理しません.
 */
public class EnterKeyListener implements View.OnKeyListener {
    public final SendMessageActivity activity;

    public EnterKeyListener(final SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only ACTION_DOWN triggers the send, so one press sends once and the matching ACTION_UP
        // returns false. FLAG_EDITOR_ACTION separates an IME action from a plain hardware Enter,
        // and returning true consumes the event.
        if (event.getAction() == KeyEvent.ACTION_DOWN
         && keyCode == KeyEvent.KEYCODE_ENTER
         && (event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0) {
            SendMessageActivity.sendText(activity);
            return true;
        }
        return false;
    }
}
