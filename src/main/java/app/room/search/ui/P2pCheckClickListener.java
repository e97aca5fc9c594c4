/*
 * Click listener for the P2P option: it flips the held checkbox, so tapping the option's button
 * toggles it, and then logs the CHECK_P2P analytics event on every click, whether the box ends up
 * checked or unchecked.
 */
package app.room.search.ui;

import android.view.View;
import android.widget.CheckBox;

import app.analytics.EventLogger;

import com.veldevo.welvorix.android.analytics.FACustomEvent;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;

/**
 * 公開ルーム検索タスクのP2Pの選択に対応するボタンがクリックされたとき選択部分を切り替える
 */
public class P2pCheckClickListener implements View.OnClickListener {
    /**
     * 選択されているかを示すCheckBoxインスタンス
     */
    public final CheckBox checkBox;

    /**
     * コンストラクタ
     * @param activity このリスナーが登録されている公開ルーム検索タスクのActivity(未使用)
     * @param checkBox 選択されているかを示すCheckBoxのインスタンス
     */
    public P2pCheckClickListener(SearchRoomActivity activity, CheckBox checkBox) {
        // Only the checkbox is stored; the activity argument is not kept.
        this.checkBox = checkBox;
    }

    /**
     * リスナーの本体
     * @param v 選択肢のボタン
     */
    @Override
    public void onClick(View v) {
        // チェック状態を切り替える
        this.checkBox.setChecked(!this.checkBox.isChecked());
        // カスタムイベントを記録する
        EventLogger.logEvent(FACustomEvent.CHECK_P2P);
    }
}
