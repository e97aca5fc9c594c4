/*
 * Edits push-notification settings: one switch for all posts and a switch per room. The rooms and
 * the saved switches come from SqliteWrapper. GcmSettingLogic holds the pending changes and calls
 * back through RoomSelectListener. It shows progress (onRoomSelectAll), refreshes the list, and
 * reports failure (onRoomSelectBack) or success (onRoomSelectClear). updateRoomSelection writes
 * what the server accepted. Back and home both go to onRoomSelectDone, which asks about unsaved
 * changes before closing. All dialogs share the one slot, dialog15.
 */
package com.veldevo.welvorix.android.task.main.tab.others.notification.gcmsetting;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import app.base.AppBaseActivity;
import app.callback.RoomSelectListener;
import app.db.SqliteWrapper;
import app.gcm.listener.CheckBoxToggleListener;
import app.gcm.listener.GcmBackCheckRunnable;
import app.gcm.listener.GcmSettingConfirmListener;
import app.gcm.listener.GcmSettingSaveListener;
import app.gcm.listener.GcmSwitchChangeListener;
import app.gcm.listener.RoomListAdapter;
import app.gcm.listener.SwitchToggleClickListener;
import app.welvorix.callback.GcmSettingLogic;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.RoomData;

import java.util.ArrayList;

/**
 * Push notification settings: the switch for all posts and one switch per room. Changes are sent
 * with GcmSettingSaveListener and kept locally once the server accepts them.
 */
public class SettingGcmActivity extends AppBaseActivity implements RoomSelectListener {
    public final GcmSettingLogic gcmLogic = new GcmSettingLogic();
    /**
     * Null until showSelectableRooms runs on the UI thread. onRoomSelectRefresh checks for that.
     */
    public RoomListAdapter adapter = null;
    /**
     * The single open dialog, or null. Explanation, error and completion dialogs all test it, so
     * only one shows at a time.
     */
    public AlertDialog dialog15 = null;

    /**
     * Static, so listener classes holding the activity can close the progress dialog too.
     */
    public static void dismissWaiting(SettingGcmActivity activity) {
        CommonVariable.getInstance().dismissProgressDialog(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_gcm);
        setupToolbarWithNavigation(getString(R.string.setting_gcm_title));

        // The callback is set first, so back and home can reach onRoomSelectDone from the start.
        gcmLogic.setCallback(this);
        gcmLogic.rooms = SqliteWrapper.getInstance().getRooms(getApplicationContext());
        // flagged starts as the saved all-posts switch, and the change check compares against it.
        gcmLogic.flagged = isRoomSelected();

        SwitchCompat allSwitch = (SwitchCompat) findViewById(R.id.allGcmSwitch);
        allSwitch.setChecked(gcmLogic.flagged);
        // The per-room header and list only show while the all-posts switch is on.
        int visibility = gcmLogic.flagged ? View.VISIBLE : View.GONE;
        findViewById(R.id.eachGcmLayout).setVisibility(visibility);
        findViewById(R.id.setRoomList).setVisibility(visibility);
        allSwitch.setOnCheckedChangeListener(new GcmSwitchChangeListener(this, allSwitch));
        findViewById(R.id.allGcmLayout).setOnClickListener(new SwitchToggleClickListener(this, allSwitch));

        ((Button) findViewById(R.id.decisionButton)).setOnClickListener(new GcmSettingSaveListener(this));

        // Builds the room list and, when it is still enabled, the explanation dialog.
        showSelectableRooms(gcmLogic.rooms);
    }

    @Override
    public void onDestroy() {
        // Clearing the callback stops late server answers from reaching a destroyed screen. It
        // also turns back into a no-op.
        gcmLogic.setCallback(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paused, the screen drops its progress and its dialog. A dismissed dialog's buttons never
        // ran, so the slot is cleared here.
        dismissWaiting(this);
        if (dialog15 != null) {
            dialog15.dismiss();
            dialog15 = null;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed even when the callback is null, so the screen never closes without the
        // change check.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (gcmLogic.callback != null) {
                gcmLogic.callback.onRoomSelectDone();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (gcmLogic.callback != null) {
                gcmLogic.callback.onRoomSelectDone();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The saved switch for all posts; an unset key counts as on.
     */
    @Override
    public boolean isRoomSelected() {
        // This also serves as the screen's all-posts state at start.
        return SqliteWrapper.getInstance().isSystemSettingEnabled(getApplicationContext(), "AllNotification");
    }

    @Override
    public void onRoomSelectDone() {
        // Unsaved changes are confirmed before leaving.
        if (gcmLogic.hasChanges()) {
            // The confirmation runs on the UI thread, since this may be reached from a callback
            // thread.
            runOnUiThread(new GcmBackCheckRunnable(this));
        } else {
            finish();
        }
    }

    @Override
    public void showSelectableRooms(final ArrayList<RoomData> rooms) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The explanation shows only while the "SettingGcm" setting is on, no other dialog
                // is open and the screen is alive.
                if (SqliteWrapper.getInstance().isSystemSettingEnabled(getApplicationContext(), "SettingGcm")
                        && dialog15 == null && !isFinishing()) {
                    View view = getLayoutInflater().inflate(R.layout.explanation_dialog, null);
                    ((TextView) view.findViewById(R.id.explanation)).setText(R.string.setting_gcm_explanation_message);
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.reshowCheck);
                    // Starts checked. The OK listener gets this box to act on its final state.
                    checkBox.setChecked(true);
                    ((Button) view.findViewById(R.id.reshowButton)).setOnClickListener(new CheckBoxToggleListener(SettingGcmActivity.this, checkBox));
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingGcmActivity.this);
                    builder.setTitle(R.string.setting_gcm_title);
                    builder.setView(view);
                    builder.setPositiveButton(R.string.decision_ok, new GcmSettingConfirmListener(SettingGcmActivity.this, checkBox));
                    builder.setCancelable(false);
                    dialog15 = builder.create();
                    dialog15.show();
                }

                ListView listView = (ListView) findViewById(R.id.setRoomList);
                // A new adapter is built on every call from the given rooms, replacing the
                // previous one.
                adapter = new RoomListAdapter(SettingGcmActivity.this, 0, rooms);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        RoomData data = adapter.getItem(position);
                        // getItem may return null for a position without data. That tap is
                        // ignored.
                        if (data == null) {
                            return;
                        }
                        // The row switch keeps the shown state in the adapter, the logic keeps the
                        // ids to send.
                        SwitchCompat roomSwitch = (SwitchCompat) view.findViewById(R.id.gcmSwitch);
                        roomSwitch.setChecked(!roomSwitch.isChecked());
                        // Example: a room switched from off to on calls toggleId with its id, and
                        // switched back off it calls toggleRoom.
                        if (roomSwitch.isChecked()) {
                            gcmLogic.toggleId(data.getId());
                        } else {
                            gcmLogic.toggleRoom(data.getId());
                        }
                    }
                });
            }
        });
    }

    /**
     * Keeps what the server accepted: the switch for all posts and each room's switch.
     */
    @Override
    public void updateRoomSelection(boolean isSelected, ArrayList<Long> onIds, ArrayList<Long> offIds) {
        SqliteWrapper helper = SqliteWrapper.getInstance();
        helper.setSystemSettingValue(getApplicationContext(), "AllNotification", isSelected);
        // Every room in onIds is stored as on and every room in offIds as off. An id present in
        // both lists ends up off, since the off pass runs second.
        for (Long roomId : onIds) {
            helper.setNotifyEnabled(getApplicationContext(), roomId, true);
        }
        for (Long roomId : offIds) {
            helper.setNotifyEnabled(getApplicationContext(), roomId, false);
        }
        // The lists passed in are emptied after writing, so the caller's lists no longer hold the
        // stored ids.
        onIds.clear();
        offIds.clear();
    }

    /**
     * The saved switch of one room.
     */
    @Override
    public boolean isRoomLocked(long roomId) {
        // Read per room, and answers from the saved table rather than the pending changes.
        return SqliteWrapper.getInstance().isRoomNotifyEnabled(getApplicationContext(), roomId);
    }

    @Override
    public void onRoomSelectBack() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWaiting(SettingGcmActivity.this);
                // The failure message leaves the screen open, so the user can try again.
                if (isFinishing() || dialog15 != null) {
                    return;
                }
                dialog15 = CommonVariable.getInstance().showConfirmDialog(SettingGcmActivity.this,
                        R.string.connection_error_dialog_title,
                        R.string.connection_error_dialog_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog15 = null;
                            }
                        });
                dialog15.show();
            }
        });
    }

    @Override
    public void onRoomSelectClear() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissWaiting(SettingGcmActivity.this);
                if (isFinishing() || dialog15 != null) {
                    return;
                }
                // Success finishes the screen, but only after OK is pressed.
                dialog15 = CommonVariable.getInstance().showConfirmDialog(SettingGcmActivity.this,
                        R.string.setting_gcm_completed_dialog_title,
                        R.string.setting_gcm_completed_dialog_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog15 = null;
                                finish();
                            }
                        });
                dialog15.show();
            }
        });
    }

    @Override
    public void onRoomSelectAll() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No progress dialog is shown for a finishing activity.
                if (isFinishing()) {
                    return;
                }
                CommonVariable.getInstance().showProgressDialog(SettingGcmActivity.this);
            }
        });
    }

    @Override
    public void onRoomSelectRefresh() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter reads the shared room list, so only a redraw is needed.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
