package app.ui.maintab;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import app.storage.Log;

import java.util.List;

/**
 * Item click handler for a list of phone numbers. The list position picks the recipient of an SMS
 * with a preset body.
 */
public class SmsShareClickListener implements AdapterView.OnItemClickListener {

    public final MainTabHolder owner;

    public final List phones;

    public final String message;

    public SmsShareClickListener(MainTabHolder owner, List phones, String message) {
        this.owner = owner;
        this.phones = phones;
        this.message = message;
    }

    /**
     * Callback method to be invoked when an item in this view has been
     * clicked.
     * <p>
     * Implementers can call getItemAtPosition(position) if they need
     * to access the data associated with the selected item.
     *
     * @param parent   The AdapterView where the click happened.
     * @param view     The view within the AdapterView that was clicked (this
     *                 will be a view provided by the adapter)
     * @param position The position of the view in the adapter.
     * @param id       The row id of the item that was clicked.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Any open dialog is dismissed and its reference cleared before leaving for the messaging
        // app, so it is not left showing on return.
        if(owner.activity.currentDialog != null) {
            owner.activity.currentDialog.dismiss();
            owner.activity.currentDialog = null;
        }
        // Assumes phones holds Strings in the same order as the adapter rows. A position outside
        // the list throws.
        String phoneNumber = (String) phones.get(position);
        if (Log.isEnabled()) {
            Log.warn("MainTabActivity", "send sms: to " + phoneNumber);
        }
        // The sms: scheme with ACTION_SENDTO limits the chooser to messaging apps. The "sms_body"
        // extra fills in the message text.
        final String mailto = "sms:" + phoneNumber;
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse(mailto));
        intent.putExtra("sms_body", message);
        owner.activity.startActivity(intent);
    }
}
