/*
 * Shows the user's stamp gift history as a list that switches between received and sent stamps,
 * and opens a detail dialog when a row is tapped. onCreate wires the list and the radio buttons,
 * then posts a history request whose response handler wraps the PresentHistoryLogic instance. The
 * logic reports back through the PresentHistoryListener methods implemented here, and each of
 * those that touches views posts its work with runOnUiThread. The back key and the toolbar home
 * button both go to logic.release() instead of finishing the activity directly.
 */
package com.veldevo.welvorix.android.task.main.tab.others.gift;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.AppUtils;

import app.db.SqliteWrapper;
import app.base.AppBaseActivity;
import app.stamp.history.StampHistoryAdapter;
import app.callback.PresentHistoryListener;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.PresentHistoryResponse;
import app.model.VersionCheckListenerManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.PresentHistoryLogic;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PresentHistoryActivity extends AppBaseActivity implements PresentHistoryListener {

    public final PresentHistoryLogic logic = new PresentHistoryLogic();

    /**
     * Static, so the selected tab is shared by every instance and outlives this activity; onCreate
     * resets it to RECEIVED so a new screen never opens on a tab left over from an earlier one.
     */
    public static PresentHistoryLogic.HISTORY_TYPE historyType = PresentHistoryLogic.HISTORY_TYPE.RECEIVED;

    /**
     * Each field holds the dialog currently on screen, or null; the null checks in showStampDetail
     * and showConnectionError keep at most one of each open at a time.
     */
    public AlertDialog stampDialog, connectionErrorDialog = null;

    public StampHistoryAdapter historyAdapter;

    @Override
    public PresentHistoryLogic.HISTORY_TYPE getHistoryType() {
        return historyType;
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public boolean hasCachedHistory(long user_id) {
        // A user counts as cached only when the local database returns a non-empty friend name for
        // the id.
        String user_name = SqliteWrapper.getInstance().getFriendName(getApplicationContext(), user_id);
        return !user_name.isEmpty();
    }

    @Override
    public void cacheUserData(UserData data) {
        SqliteWrapper.getInstance().addFriendData(getApplicationContext(), data);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the ACTION_DOWN of the back key is consumed here and handed to the logic, so the
        // default back handling never sees that press.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            logic.release();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setStamps(final ArrayList<StampData> stamps) {
        // The logic may call this off the UI thread, so the adapter is changed inside a posted
        // Runnable; clearing first makes each call replace the whole list rather than append to
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                historyAdapter.clear();
                for (StampData stamp : stamps) {
                    historyAdapter.add(stamp);
                }
                historyAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_present_history);
        // The listener is attached before the request is sent, so the response can reach this
        // activity through the logic.
        logic.setListener(this);
        setupToolbarWithNavigation(getString(R.string.present_history_title));
        ListView historyList = (ListView)findViewById(R.id.stampHistoryList);
        historyAdapter = new StampHistoryAdapter(this, 0, new ArrayList<StampData>());
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                StampData stamp = historyAdapter.getItem(position);
                // Clicks are routed through the logic's listener, which is null after onDestroy;
                // the check then skips the detail, and the history type passed is the current
                // static tab.
                PresentHistoryListener listener = logic.listener;
                if (listener != null) {
                    listener.showStampDetail(stamp, listener.getHistoryType());
                }
            }
        });
        RadioGroup historyButton = (RadioGroup)findViewById(R.id.historyChangeButton);
        historyButton.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id matching neither button leaves historyType unchanged, but the logic is
                // still asked to show that history again.
                switch (checkedId) {
                    case R.id.historyReceivedButton:
                        historyType = PresentHistoryLogic.HISTORY_TYPE.RECEIVED;
                        break;
                    case R.id.historySentButton:
                        historyType = PresentHistoryLogic.HISTORY_TYPE.SENT;
                        break;
                }
                logic.showHistory(historyType);
            }
        });
        historyType = PresentHistoryLogic.HISTORY_TYPE.RECEIVED;
        // Starts with both of the logic's stamp lists empty, so only stamps from this request's
        // response can be shown.
        logic.receivedStamps.clear();
        logic.sentStamps.clear();
        // The response handler receives the logic, so results flow into the logic and reach this
        // screen only through its listener callbacks.
        PostRequest request = RequestFactory.createPostRequest(new PresentHistoryResponse(logic));
        JSONObject params = new JSONObject();
        try {
            params.put("user_id", MainUserData.getInstance().userId);
            params.put("user_type", 0);
            params.put("locale", MainUserData.getInstance().locale.getIndex());
            params.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(params);
        } catch (JSONException e) {
            // A failure while building the parameters ends in an unchecked exception, so no
            // request goes out with partial parameters.
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest)request).execute(ApiEndpoints.PRESENT_HISTORY, params.toString());
    }

    @Override
    public void onDestroy() {
        // Detaching the listener first means a response arriving after destruction no longer calls
        // back into this activity or its views.
        logic.setListener(null);
        if (historyAdapter != null) {
            historyAdapter.clear();
            historyAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            logic.release();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // stampDialog is dismissed and cleared, so a new detail dialog can open after resume.
        if (stampDialog != null) {
            stampDialog.dismiss();
            stampDialog = null;
        }
        // Same for the connection error dialog, so showConnectionError can show it again after the
        // activity resumes.
        if (connectionErrorDialog != null) {
            connectionErrorDialog.dismiss();
            connectionErrorDialog = null;
        }
    }

    @Override
    public void showStampDetail(final StampData stamp, final PresentHistoryLogic.HISTORY_TYPE history_type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips when the activity is closing or a detail dialog is already open; the field
                // is cleared again by onPause or the dialog's cancel listener.
                if (isFinishing() || stampDialog != null) {
                    return;
                }
                View dialog_view = getLayoutInflater().inflate(R.layout.stamp_history_dialog, null);
                ImageView stamp_image = (ImageView)dialog_view.findViewById(R.id.stampImage);
                // The stamp image loads asynchronously from the path for the stamp's id, without a
                // fade and with no completion callback.
                Picasso.get().load(ImageManager.getInstance().getStampPath(stamp.getId()))
                        .noFade()
                        .into(stamp_image, null);
                String time_text = AppUtils.formatDateTime(stamp.getPresentAt());
                TextView time = (TextView)dialog_view.findViewById(R.id.presentTime);
                time.setText(time_text);
                TextView stamp_name = (TextView)dialog_view.findViewById(R.id.stampName);
                stamp_name.setText(stamp.getName());
                long user_id = 0;
                int message_id = 0;
                // A received stamp shows its presenter with the "from" text, and a sent stamp
                // shows its receiver with the "to" text.
                if (history_type == PresentHistoryLogic.HISTORY_TYPE.RECEIVED) {
                    user_id = stamp.getPresenterId();
                    message_id = R.string.present_history_from;
                }else if (history_type == PresentHistoryLogic.HISTORY_TYPE.SENT) {
                    user_id = stamp.getReceiverId();
                    message_id = R.string.present_history_to;
                }
                // The name is looked up for the chosen user id and is used both in the label and
                // to build a fallback icon.
                String user_name = SqliteWrapper.getInstance().getFriendName(getApplicationContext(), user_id, true);
                File user_icon_file = new File(CommonVariable.getInstance().getUtilPath(user_id));
                ImageView friend_icon = (ImageView)dialog_view.findViewById(R.id.friendIcon);
                // A stored icon file for the user is preferred; without one, a coloured icon is
                // generated from the user id and name.
                if (user_icon_file.exists()) {
                    Picasso.get().load(user_icon_file)
                            .noFade()
                            .into(friend_icon, null);
                }else {
                    Bitmap color_icon = CommonVariable.getInstance().createColorIcon(user_id, user_name);
                    friend_icon.setImageBitmap(color_icon);
                }
                TextView friend_name = (TextView)dialog_view.findViewById(R.id.friendName);
                // The chosen string resource is a format string that takes the user name as its
                // argument.
                friend_name.setText(getString(message_id, user_name));
                AlertDialog.Builder builder = new AlertDialog.Builder(PresentHistoryActivity.this);
                builder.setView(dialog_view);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clearing stampDialog on cancel lets the next row tap open a new detail
                        // dialog.
                        dialog.cancel();
                        stampDialog = null;
                    }
                });
                stampDialog = builder.create();
                stampDialog.show();
            }
        });
    }

    @Override
    public void showConnectionError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || connectionErrorDialog != null) {
                    return;
                }
                // The confirm dialog's button clears the field before releasing the logic, so a
                // later error can show a fresh dialog.
                connectionErrorDialog = CommonVariable.getInstance()
                        .showConfirmDialog(PresentHistoryActivity.this, R.string.connection_error_dialog_title, R.string.connection_error_dialog_message, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                connectionErrorDialog = null;
                                logic.release();
                            }
                        });
                connectionErrorDialog.show();
            }
        });
    }
}
