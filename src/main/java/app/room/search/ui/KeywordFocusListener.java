/*
 * Focus listener for the keyword field that asks SearchRoomActivity to refresh its search view
 * whenever the field loses focus.
 */
package app.room.search.ui;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;

/**
 * フォーカスが外れたときに検索画面の表示を更新する
 */
public class KeywordFocusListener implements View.OnFocusChangeListener {
    /**
     * このリスナーが登録されている公開ルーム検索タスクのActivity
     */
    public final SearchRoomActivity activity;

    /**
     * コンストラクタ
     * @param activity このリスナーが登録されている SearchRoomActivity クラス
     */
    public KeywordFocusListener(SearchRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus does nothing; only leaving the field triggers the refresh.
        if (!hasFocus) {
            SearchRoomActivity.refreshSearchView(this.activity);
        }
    }
}
