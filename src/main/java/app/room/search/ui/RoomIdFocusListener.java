package app.room.search.ui;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;

/**
 * フォーカスが外れたときに検索状態を更新する
 */
public class RoomIdFocusListener implements View.OnFocusChangeListener {
    /**
     * このリスナーが登録されている公開ルーム検索タスクのActivity
     */
    public final SearchRoomActivity activity;

    /**
     * コンストラクタ
     * @param activity このリスナーが登録されている SearchRoomActivity クラス
     */
    public RoomIdFocusListener(SearchRoomActivity activity) {
        this.activity = activity;
    }

    /**
     * リスナー本体
     * @param v リスナーが登録されているView
     * @param hasFocus このViewがフォーカスを保持しているか
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // フォーカスが外れたときのみ処理する
        if (!hasFocus) {
            // Runs only on losing focus, so the state is checked once editing ends.
            SearchRoomActivity.refreshSearchState(this.activity);
        }
    }
}
