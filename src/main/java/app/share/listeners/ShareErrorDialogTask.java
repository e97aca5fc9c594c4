/*
 * Runnable that shows a dialog giving the number of failed share sends, with the number drawn in
 * the theme's accent color. It does nothing while the activity is finishing or while another
 * dialog is held. When the dialog's button is clicked it clears the dialog reference and closes
 * the activity if no room ID was recorded as sent and no friend ID as failed.
 */
package app.share.listeners;

import android.text.Html;
import android.view.View;

import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.share.ShareActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.ShareLogic;

public class ShareErrorDialogTask implements Runnable {

    public final ShareActivity activity;
    public final int errorCount;

    public ShareErrorDialogTask(ShareActivity activity, int errorCount) {
        this.activity = activity;
        this.errorCount = errorCount;
    }

    @Override
    public void run() {
        // Activityが終了処理中の場合は実行しない
        if (activity.isFinishing()) {
            return;
        }

        // ダイアログが既に表示中の場合は実行しない
        if (activity.dialog != null) {
            return;
        }

        // Masking with 0xFFFFFF drops the alpha byte so %06X always gives six hex digits; for
        // example 0xFF3366CC becomes "#3366CC", which goes into the HTML message.
        final String colorCode = String.format("#%06X", 0xFFFFFF & AppUtils.resolveThemeColor(activity.getTheme(), R.attr.colorAccent));
        // The dialog is stored before show, so later runs of this task see it and return early.
        activity.dialog = CommonVariable.getInstance().buildSpannedDialog(activity, R.string.room_send_message_send_error_num_title,
                Html.fromHtml(activity
                        .getString(R.string.room_send_message_send_error_num_message,
                                colorCode,
                                AppUtils.newBuilderWith("").append(errorCount).toString())),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared first so a later task can show a dialog again even if the
                        // activity stays open.
                        activity.dialog = null;

                        final ShareLogic shareLogicInstance = activity.shareLogic;
                        final int s1 = shareLogicInstance.sentRoomIds.size();
                        final int s2 = shareLogicInstance.failedFriendIds.size();
                        // 上記の件数の合計が0の場合はActivityを終了させる
                        if (s1 + s2 == 0) {
                            activity.finish();
                        }
                    }
                }, null, null);
        activity.dialog.show();
    }
}
