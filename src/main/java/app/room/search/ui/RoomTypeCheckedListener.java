/*
 * Radio group listener that switches the search screen between keyword and room ID modes: it sets
 * the activity's keywordSearchMode flag and shows the matching input layout while hiding the other
 * one.
 */
package app.room.search.ui;

import android.view.View;
import android.widget.RadioGroup;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;

/**
 * 公開ルーム検索タスクのキーワードかルームIDかの選択がなされた時に呼び出される
 */
public class RoomTypeCheckedListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * このリスナーが登録されている検索タスクのactivity
     */
    public final SearchRoomActivity activity;

    /**
     * コンストラクタ
     * @param activity このリスナーが登録されているSearchRoomActivityインスタンス
     */
    public RoomTypeCheckedListener(SearchRoomActivity activity) {
        this.activity = activity;
    }

    /**
     * リスナーの本体
     * @param group ラジオグループ
     * @param checkedId 選択されたID(左側が R.id.roomLeftButton,右側が R.id.roomRightButton)
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other checkedId, including -1 when the group's selection is cleared, matches no case
        // and leaves the mode and both layouts as they were.
        switch(checkedId){
            // キーワードが選択された場合
            case R.id.roomLeftButton:
                // The flag and the two visibilities are updated together in each case, so after a
                // handled change keywordSearchMode matches the layout that is visible.
                this.activity.keywordSearchMode = true;
                // キーワード検索layoutを表示
                activity.findViewById(R.id.keywordSearchLayout).setVisibility(View.VISIBLE);
                // ルームID検索layoutを非表示
                activity.findViewById(R.id.roomIdSearchLayout).setVisibility(View.GONE);
                break;
            // ルームIDが選択された場合
            case R.id.roomRightButton:
                this.activity.keywordSearchMode = false;
                // キーワード検索layoutを非表示
                activity.findViewById(R.id.keywordSearchLayout).setVisibility(View.GONE);
                // ルームID検索layoutを表示
                activity.findViewById(R.id.roomIdSearchLayout).setVisibility(View.VISIBLE);
                break;
        }
    }
}
