/*
 * Shows a one-button dialog reporting how many sends failed, and runs as a Runnable. It skips when
 * the activity is finishing or another dialog is already held in activity.dialog. Closing it
 * clears that field and finishes the activity when sentRoomIds is empty.
 */
package welvorix.sendmessage.ui;

import android.text.Html;
import android.view.View;

import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;

public class SendErrorDialogTask implements Runnable
{
    public final SendMessageActivity activity;
    public final int errorCount;

    public SendErrorDialogTask(final SendMessageActivity activity, final int errorCount)
    {
        this.activity = activity;
        this.errorCount = errorCount;
    }

    @Override
    public void run()
    {
        if (activity.isFinishing())
        {
            return;
        }

        if (activity.dialog != null)
        {
            return;
        }

        final int colorAccent = AppUtils.resolveThemeColor(activity.getTheme(), R.attr.colorAccent);
        // Masking with 0xFFFFFF drops the alpha byte so the format yields exactly six hex digits,
        // e.g. 0xFF3366CC becomes "#3366CC". It is passed as the first format argument before
        // Html.fromHtml parses the message.
        String colorCode = String.format("#%06X", (0xFFFFFF & colorAccent));

        activity.dialog = CommonVariable.getInstance().buildSpannedDialog(activity,
                R.string.room_send_message_send_error_num_title,
                Html.fromHtml(activity.getString(R.string.room_send_message_send_error_num_message, colorCode, AppUtils.newBuilderWith("").append(errorCount).toString())),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Cleared first so a later error can show a new dialog; when sentRoomIds
                        // is empty the activity finishes, otherwise it stays open.
                        activity.dialog = null;
                        if (activity.sendLogic.sentRoomIds.size() == 0)
                        {
                            activity.finish();
                        }
                    }
                }, null, null);

        activity.dialog.show();
    }
}
