/*
 * Shows the stamps that match a taste title, or an author text when there is no title, taken from
 * a StampDetailLogic passed in through LogicManager. onCreate and onNewIntent read the logic from
 * the registry index in the intent, unregister that index, and copy the logic's name and
 * description into tasteLogic. onResume then sets the toolbar title and posts a StampTasteRequest.
 * Results come back through tasteLogic's callback, which is this activity, by way of the
 * StampTasteListener methods. The Back key and the home button both call tasteLogic.notifyCallback
 * instead of finishing the activity directly.
 */
package com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.taste;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.base.AppBaseActivity;
import app.stamp.StampListAdapter;
import app.stamp.taste.TasteNoDataDialogTask;
import app.callback.StampTasteListener;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.StampTasteHolder;
import app.welvorix.callback.StampTasteRequest;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.model.VersionCheckListenerManager;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.data.AndroidStampData;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.StampShopDetailActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import crypto.text.TextUtils2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

public class StampShopTasteActivity extends AppBaseActivity implements StampTasteListener {
    public Toolbar toolbar;
    public ListView stampListView;
    public StampListAdapter stampAdapter;
    /**
     * Stays null if the intent has no usable registry index, and the application is then reset.
     * Item clicks update its selected stamp before the detail screen opens.
     */
    public StampDetailLogic stampDetailLogic = null;

    /**
     * Holds the title and text used for the request, and the listener that receives results. The
     * listener is set as the last step of onCreate and cleared first in onDestroy.
     */
    public final StampTasteHolder tasteLogic = new StampTasteHolder();
    /**
     * Becomes true only when onNewIntent gets FLAG_ACTIVITY_REORDER_TO_FRONT. finish() reads it to
     * decide whether to bring the task forward.
     */
    public boolean shouldMoveTaskToFront = false;
    /**
     * Is non-null while an error dialog is showing, so repeated errors do not stack dialogs on top
     * of each other.
     */
    public AlertDialog errorDialog = null;

    @Override
    public void onCloseRequested() {
        finish();
    }

    @Override
    public void showConnectionError() {
        // Runs on the UI thread because it builds and shows a dialog. It does nothing if the
        // activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() == true) {
                    return;
                }
                if (errorDialog != null) {
                    return;
                }
                errorDialog = CommonVariable.getInstance().showConfirmDialog(StampShopTasteActivity.this,
                        R.string.connection_error_dialog_title,
                        R.string.stamp_shop_dialog_error,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The field is cleared before notifyCallback runs so that a later
                                // error can show a fresh dialog.
                                errorDialog = null;
                                tasteLogic.notifyCallback();
                            }
                        }
                );
                errorDialog.show();
            }
        });
    }

    @Override
    public void openStampDetail() {
        Intent intent = new Intent(this, StampShopDetailActivity.class);
        // registerLogic returns an int index that travels as the extra. The receiving activity
        // looks the logic up by that index, in the same way this class's onCreate does.
        intent.putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(stampDetailLogic));
        // REORDER_TO_FRONT brings an existing detail activity forward instead of stacking a new
        // instance on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void showStamps(final ArrayList<StampData> stamps) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // stampAdapter is null after onDestroy, so results that arrive late are dropped.
                // Each call replaces the list contents instead of appending to them.
                final ArrayAdapter<AndroidStampData> adapter = stampAdapter;
                if (adapter != null) {
                    adapter.clear();
                    for (int i = 0; i < stamps.size(); i++) {
                        stampAdapter.add(new AndroidStampData(stamps.get(i)));
                    }
                    stampAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down of Back is consumed and passed to tasteLogic. All other key events
        // keep their default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            tasteLogic.notifyCallback();
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Brings this task to the front after finishing. This happens only if the activity is not
        // the task root and was earlier reordered to the front.
        if (isTaskRoot() == false && shouldMoveTaskToFront == true) {
            ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            manager.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_taste);

        final Intent intent = getIntent();
        // -1 means there is no extra. The index is unregistered right after lookup, so each
        // registration is used once.
        final int logicIndex = intent.getIntExtra("stamp_detail_logic", -1);
        if (logicIndex != -1) {
            stampDetailLogic = (StampDetailLogic)LogicManager.instance.getLogic(logicIndex);
            LogicManager.instance.unregisterLogic(logicIndex);
        }
        // Covers both a missing extra and an index that resolves to null. Setup stops here, so the
        // toolbar and list are never created.
        if (stampDetailLogic == null) {
            resetApplication();
            return;
        }
        // onResume requests by title and falls back to the description text when the title is
        // null.
        tasteLogic.title = stampDetailLogic.getNameText();
        tasteLogic.setText(stampDetailLogic.getDescriptionText());

        toolbar = setupToolbar("", true);
        toolbar.inflateMenu(R.menu.menu_stamp_shop);

        stampListView = (ListView)findViewById(R.id.stampList);
        ArrayList<AndroidStampData> stampList = new ArrayList<AndroidStampData>();
        // The adapter starts empty and showStamps fills it once the request returns.
        stampAdapter = new StampListAdapter(this, 0, stampList);
        stampListView.setAdapter(stampAdapter);
        stampListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parentView, View view, int index, long id) {
                ListView listView = (ListView)parentView;
                AndroidStampData data = (AndroidStampData)listView.getItemAtPosition(index);
                // The clicked stamp becomes the logic's current stamp. Navigation then goes
                // through the callback, so a click that arrives after onDestroy, when the callback
                // is null, does nothing.
                stampDetailLogic.setStamp(data.getStampData());
                StampTasteListener listener = tasteLogic.callback;
                if (listener != null) {
                    listener.openStampDetail();
                }
            }
        });

        // The listener is registered only after the adapter exists, so showStamps always finds a
        // list to fill.
        tasteLogic.setCallback(this);
    }

    @Override
    public void onDestroy() {
        // The callback is cleared before the adapter is released so that pending responses stop
        // reaching this activity.
        tasteLogic.setCallback(null);
        if (stampAdapter != null) {
            stampAdapter.clear();
            stampAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final int newFlags = intent.getFlags();
        if ((newFlags & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
            shouldMoveTaskToFront = true;
        }
        // The logic is replaced only when the new intent carries an index; otherwise the current
        // logic is kept. The onResume that follows uses the updated title and text.
        final int logicIndex = intent.getIntExtra("stamp_detail_logic", -1);
        if (logicIndex != -1) {
            stampDetailLogic = (StampDetailLogic)LogicManager.instance.getLogic(logicIndex);
            LogicManager.instance.unregisterLogic(logicIndex);
        }
        if (stampDetailLogic == null) {
            resetApplication();
            return;
        }
        tasteLogic.title = stampDetailLogic.getNameText();
        tasteLogic.setText(stampDetailLogic.getDescriptionText());
    }

    //Menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home arrow behaves the same as the Back key.
            case android.R.id.home: {
                tasteLogic.notifyCallback();
                return true;
            }
            default: {
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed when the activity pauses. Because onResume sends the request
        // again, a new error can show a new dialog.
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Worked example: a title of "Sweet" gives "Taste : Sweet" and sends "taste". A null title
        // with text "Alice" gives "Alice" and sends "author".
        String title = tasteLogic.title;
        String prefix;
        if (title == null) {
            title = tasteLogic.getText();
            prefix = "";
        } else {
            prefix = "Taste : ";
        }
        // When both the title and the text are null, the no-data dialog runs and no request is
        // sent.
        if (title == null) {
            // title, descriptionそろったままチェックしているので
            final Runnable confirmTask = new TasteNoDataDialogTask(this);
            runOnUiThread(confirmTask);
            return;
        }
        toolbar.setTitle(prefix + title);

        // The list is cleared so that stale stamps are not shown while the new request loads.
        // Every resume fetches the list again.
        if (stampAdapter != null) {
            stampAdapter.clear();
            stampAdapter.notifyDataSetChanged();
        }

        PostRequest request = RequestFactory.createPostRequest(new StampTasteRequest(tasteLogic));
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", MainUserData.getInstance().userId);
            // Only one of "taste" or "author" is sent, chosen by the same null check that set the
            // toolbar prefix.
            if (tasteLogic.title != null) {
                object.put("taste", tasteLogic.title);
            } else {
                object.put("author", tasteLogic.getText());
            }
            object.put("locale", MainUserData.getInstance().locale.getIndex());
            object.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(object);
        } catch (JSONException e) {
            // A JSONException is rethrown unchecked, so building the request fails loudly instead
            // of sending partial JSON.
            throw new RuntimeException(e);
        }
        // The JSON text passes through TextUtils2.decodeText. A null result is reported through
        // the listener, if one is still set, in the same way as a connection failure.
        String body = TextUtils2.decodeText(object.toString());
        if (body == null) {
            // The request body could not be built
            StampTasteListener listener = tasteLogic.callback;
            if (listener != null) {
                listener.showConnectionError();
            }
        } else {
            ((AsyncPostRequest) request).execute(ApiEndpoints.STAMP_TASTE_LIST, body);
        }
    }
}
