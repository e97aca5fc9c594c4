/*
 * Runnable that shows a non-cancelable message dialog whose OK button only closes it, leaving the
 * trim activity running. The dialog replaces whatever the activity's alertDialog field held and is
 * shown without dimming the window behind it.
 */
package app.trim.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;

public class TrimProgressDialogTask implements Runnable {

    public final TrimActivity activity;

    public TrimProgressDialogTask(TrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.activityContext);
        builder.setMessage(activity.getResources().getString(R.string.trimingcountion));
        // With cancel disabled, the back key and outside taps do not close it; OK is the only way
        // out.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // ダイアログオープン
        activity.alertDialog = builder.create();
        activity.alertDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.alertDialog.show();
    }
}
