package app.room.search.ui;

import android.view.MotionEvent;
import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;

/**
 * タッチされたViewにフォーカスを当てるリスナー
 */
public class RequestFocusOnTouchListener implements View.OnTouchListener {
    /**
     * コンストラクタ
     * @param activity このリスナーが登録されている SearchRoomActivity インスタンス(未使用)
     */
    public RequestFocusOnTouchListener(SearchRoomActivity activity) {
    }

    /**
     * リスナーの本体
     * @param v このリスナーが登録されているView
     * @param event MotionEvent(未使用)
     * @return 常にfalse(イベントを消費しない)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Viewにフォーカスを当てる
        v.requestFocus();
        // Returning false lets the view handle the touch itself, such as placing the cursor.
        return false;
    }
}
