/*
 * Runnable that shows a non-cancelable message dialog whose OK button closes it and ends the trim
 * activity with RESULT_CANCELED and an empty Intent. The dialog is stored in the activity's
 * alertDialog field and shown without dimming the window behind it.
 */
package app.trim.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.trim.TrimActivity;

public class TrimFinishDialogTask implements Runnable {

    public final TrimActivity activity;

    public TrimFinishDialogTask(TrimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.activityContext);
        builder.setMessage(activity.getResources().getString(R.string.trimingcountion2));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // The result is set before finish so the caller receives the canceled result.
                activity.setResult(Activity.RESULT_CANCELED, new Intent());
                activity.finish();
            }
        });

        // ダイアログオープン
        activity.alertDialog = builder.create();
        // setFlags with value 0 under the FLAG_DIM_BEHIND mask clears that flag, so the screen
        // behind stays undimmed.
        activity.alertDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.alertDialog.show();
    }
}
