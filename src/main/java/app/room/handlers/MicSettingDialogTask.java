/*
 * Shows a dialog that asks whether to use the external or the internal microphone. The external
 * button passes true and the internal button passes false to RoomActivity.postCastStateOnUi. The
 * dialog is stored as the activity's currentDialog, and the guard below refuses to open another
 * one while a dialog is recorded there.
 */
package app.room.handlers;

import android.content.DialogInterface;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import androidx.appcompat.app.AlertDialog;

public class MicSettingDialogTask implements Runnable {

    public final RoomActivity activity;

    public MicSettingDialogTask(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Nothing is shown while another dialog is tracked or once the activity is finishing.
        if (activity.currentDialog == null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // タイトル
            builder.setTitle(activity.getString(R.string.room_mic_setting_title));
            // メッセージ
            builder.setMessage(activity.getString(R.string.room_mic_setting_message));
            builder.setPositiveButton(activity.getString(R.string.room_mic_setting_external_mic), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    RoomActivity.postCastStateOnUi(activity, true);
                }
            });
            builder.setNegativeButton(activity.getString(R.string.room_mic_setting_internal_mic), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    RoomActivity.postCastStateOnUi(activity, false);
                }
            });
            // キャンセル不可
            builder.setCancelable(false);
            // Because the dialog cannot be cancelled, back presses and outside taps do not close
            // it; it closes only through one of the two buttons.
            activity.currentDialog = builder.create();
            activity.currentDialog.show();
        }
    }
}
