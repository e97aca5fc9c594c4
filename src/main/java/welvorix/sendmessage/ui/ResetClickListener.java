/*
 * Each click asks the activity's shared sendLogic to retry sending; the listener keeps only the
 * activity reference and does nothing else.
 */
package welvorix.sendmessage.ui;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * SendMessage画面のボタンのクリックイベントを処理するクラス.
 * クリック時、SendMessageLogicの送信開始処理を呼び出します.
 */
public class ResetClickListener implements View.OnClickListener {
    public final SendMessageActivity activity;

    public ResetClickListener(final SendMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.sendLogic.retrySending();
    }
}
