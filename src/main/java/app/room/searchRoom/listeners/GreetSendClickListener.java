/*
 * Handles the greeting confirmation button: it closes the current dialog, then compares the
 * entered text with the room's greeting. On an exact match it stores the room as
 * mainTabLogic.selectedRoom and passes it to searchLogic.saveRoomData; otherwise it shows a
 * failure confirm dialog given a ResetDialogClickListener.
 */
package app.room.searchRoom.listeners;

import android.view.View;
import android.widget.EditText;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.searchroom.SearchPublicRoomActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.RoomData;

/**
 * ダイアログの挨拶確認ボタンのリスナー
 */
public class GreetSendClickListener implements View.OnClickListener {
    public final SearchPublicRoomActivity activity;
    public final EditText text;
    public final RoomData data;

    public GreetSendClickListener(SearchPublicRoomActivity activity, EditText text, RoomData data) {
        this.activity = activity;
        this.text = text;
        this.data = data;
    }

    /**
     * リスナー本体
     */
    @Override
    public void onClick(View v) {
        // The open dialog is dismissed and cleared first, so the activity's dialog field is free
        // for the failure dialog assigned below.
        this.activity.dialog.dismiss();
        this.activity.dialog = null;
        RoomData roomData;
        // The comparison is exact and case-sensitive with no trimming, so "Hello " does not match
        // "Hello".
        if(text.getText().toString().equals(data.getGreeting())) {  //入力された挨拶が一致した時
            roomData = data;
            // 検索
            this.activity.mainTabLogic.selectedRoom = roomData;
            this.activity.searchLogic.saveRoomData(roomData,null);
        }else{  //違う時
            // 失敗ダイアログを表示する
            (this.activity.dialog = CommonVariable.getInstance()
                    .showConfirmDialog(this.activity, R.string.greet_dialog_failed_title, R.string.greet_dialog_failed_message, new ResetDialogClickListener(this.activity))).show();
        }
    }
}
