/*
 * Close handler for the QR-reading screen. It frees the activity's dialog7 slot and then finishes
 * the activity.
 */
package app.friends.qrread;

import android.view.View;

import com.veldevo.welvorix.android.task.main.tab.friends.addfriend.qrcode.QRReadActivity;

public class QRReadCloseListener
        implements View.OnClickListener {

    public final QRReadActivity activity;

    public QRReadCloseListener(QRReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.dialog7 = null;
        activity.finish();
    }
}
