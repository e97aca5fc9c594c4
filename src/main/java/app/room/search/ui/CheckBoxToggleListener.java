package app.room.search.ui;

import android.view.View;
import android.widget.CheckBox;

import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.search.SearchRoomActivity;

/**
 * クリックされたときにチェックボックスのON/OFFを切り替えるリスナー
 */
public class CheckBoxToggleListener implements View.OnClickListener {
    //対象のCheckBoxを保持
    public final CheckBox checkBox;

    /**
     * コンストラクタ
     * @param activity 未使用
     * @param checkBox 参照用に使うCheckBox
     */
    public CheckBoxToggleListener(SearchRoomActivity activity, CheckBox checkBox) {
        //参照用フィールドにセット
        this.checkBox = checkBox;
    }

    /**
     * リスナーの本体
     */
    @Override
    public void onClick(View v) {
        //ON/OFFを切り替え
        this.checkBox.setChecked(!this.checkBox.isChecked());
    }
}
