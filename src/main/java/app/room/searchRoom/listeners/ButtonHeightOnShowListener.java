/*
 * OnShowListener that, once a dialog is shown, sets a button's height to the current height of a
 * reference LinearLayout so the two match.
 */
package app.room.searchRoom.listeners;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.LinearLayout;

import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.SearchPublicRoomActivity;

/**
 * ダイアログ表示後にそのボタンの高さを変更するリスナー
 */
public class ButtonHeightOnShowListener implements DialogInterface.OnShowListener {
    //対象のボタンのインスタンスを保持
    public final Button button;
    //参照用のレイアウトのインスタンスを保持
    public final LinearLayout layout;

    /**
     * コンストラクタ
     * @param activity 未使用
     * @param button 対象のボタン
     * @param layout 参照用のLinearLayout
     */
    public ButtonHeightOnShowListener(SearchPublicRoomActivity activity, Button button, LinearLayout layout) {
        //クラス内参照用のフィールドにセット
        this.button = button;
        // The height is read in onShow rather than here, because before the dialog is shown the
        // layout may not be measured yet and getHeight() would return 0.
        this.layout = layout;
    }

    /**
     * リスナーの本体
     */
    @Override
    public void onShow(DialogInterface dialogInterface) {
        //ボタンの高さを参照用レイアウトの高さに合わせる
        button.setHeight(layout.getHeight());
    }
}
