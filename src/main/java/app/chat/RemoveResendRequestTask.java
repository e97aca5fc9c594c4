/*
 * A TimerListener whose three callbacks report how a resend of friend requests ended. onPause
 * deletes the rows of the sent targets. All three callbacks clear the activity's resendInProgress
 * flag, so the next resend is not blocked.
 */
package app.chat;

import android.content.Context;

import app.db.SqliteWrapper;
import app.model.TimerListener;

import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.core.MainUserData;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Result of resending the friend requests kept in resend_request_table: the requests the server
 * took are removed from the table; in every case the screen may resend again.
 */
public class RemoveResendRequestTask implements TimerListener {

    public final AllBaseActivity activity;
    /**
     * Ids of the users whose requests were resent; only their rows are deleted on success.
     */
    public final ArrayList<Long> targetIds;

    public RemoveResendRequestTask(AllBaseActivity activity, ArrayList<Long> targetIds) {
        this.activity = activity;
        this.targetIds = targetIds;
    }

    /**
     * The request could not be sent; the rows stay for the next connection change.
     */
    @Override
    public void onStart() {
        activity.resendInProgress = false;
    }

    /**
     * The server took the requests.
     */
    @Override
    public void onPause() {
        Context context = activity.getApplicationContext();
        SQLiteDatabase database = SqliteWrapper.getInstance().openWritableDatabase(context);
        // Without a writable database, nothing is deleted and the rows stay, but the flag is still
        // cleared below.
        if (database != null) {
            String userId = String.valueOf(MainUserData.getInstance().userId);
            for (Long targetId : targetIds) {
                // One DELETE is run per target, limited to request_type 0 and the current user:
                // targets 5 and 9 give two statements, and rows of other request types stay.
                database.execSQL("DELETE FROM resend_request_table WHERE target_id = ? AND request_type = 0"
                        + " AND as_whom = ?;", new Object[]{targetId, userId});
            }
        }
        activity.resendInProgress = false;
    }

    /**
     * The server refused the requests; they are kept.
     */
    @Override
    public void onEnd() {
        activity.resendInProgress = false;
    }
}
