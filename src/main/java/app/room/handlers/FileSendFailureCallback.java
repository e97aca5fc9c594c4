/*
 * Progress callback for a failed file send. onPrepared dismisses the progress dialog and then, on
 * the UI thread, shows a confirm dialog with the file-send failure title and message, unless the
 * activity is finishing. onFinish only dismisses the progress dialog. The dialog's click and
 * cancel handlers have empty bodies, so neither choice runs any further code.
 */
package app.room.handlers;

import android.content.DialogInterface;
import android.view.View;

import app.model.PrepareListener;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class FileSendFailureCallback implements PrepareListener {

    public final RoomActivity activity;

    public FileSendFailureCallback(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared() {
        CommonVariable.getInstance().dismissProgressDialog(activity);
        // onPrepared may be called off the main thread, so the dialog is built and shown on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog cannot be shown for a finishing activity, so the check runs inside the
                // posted runnable, where the activity's state is current.
                if (activity.isFinishing()) {
                    return;
                }

                CommonVariable.getInstance().showConfirmDialogWithCancel(
                        activity,
                        R.string.room_send_file_failure_title,
                        R.string.room_send_file_failure_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            }
                        }
                ).show();
            }
        });
    }

    @Override
    public void onFinish() {
        CommonVariable.getInstance().dismissProgressDialog(activity);
    }
}
