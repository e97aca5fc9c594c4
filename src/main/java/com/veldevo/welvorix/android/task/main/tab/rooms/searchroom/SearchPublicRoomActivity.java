/*
 * Shows the results of a public room search and lets the user open a room or send a greeting to
 * join one. Two logic objects are handed over as integer ids through the intent and looked up in
 * LogicManager. The search logic then calls back into this activity through RoomListListener,
 * usually off the UI thread, so each callback that touches views posts its work with
 * runOnUiThread. The shared castList and the flags searching, searchError and hasMore feed
 * updateViewVisibility. That method decides which of the list, error text, progress frame and
 * lower bar are shown.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.searchroom;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.common.CodePointLengthFilter;
import app.db.SqliteWrapper;
import app.chat.model.RoomItem;
import app.base.AppBaseActivity;
import app.welvorix.client.android.task.main.tab.rooms.RoomListAdapter;
import app.room.searchRoom.listeners.ButtonHeightOnShowListener;
import app.room.searchRoom.listeners.DismissDialogClickListener;
import app.room.searchRoom.listeners.GreetLimitWatcher;
import app.room.searchRoom.listeners.GreetSendClickListener;
import app.room.searchRoom.listeners.SearchRoomToggleListener;
import app.callback.RoomListListener;
import app.storage.Log;
import app.welvorix.callback.LogicManager;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.android.ui.view.MarqueeView;
import com.veldevo.welvorix.core.DetailRoomData;
import com.veldevo.welvorix.core.RoomData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import com.veldevo.welvorix.core.logic.SearchPublicRoomLogic;
import com.veldevo.welvorix.core.logic.SettingRoomLogic;

import java.util.ArrayList;

public class SearchPublicRoomActivity extends AppBaseActivity implements RoomListListener {

    /**
     * Static, so the item list outlives any one instance. It is rebuilt in place on every
     * showRoomList and read under its own lock in setRoomListLoading.
     */
    public static final ArrayList<RoomItem> castList = new ArrayList<RoomItem>();

    public MainTabLogic mainTabLogic = null;
    public SearchPublicRoomLogic searchLogic = null;
    public RoomListAdapter adapter = null;
    public ListView listView = null;
    public FrameLayout searchProgress = null;
    public TextView errorMessage = null;
    public RelativeLayout belowLayout = null;

    /**
     * These three flags are the only inputs to updateViewVisibility besides the views themselves.
     * Change them, then call that method.
     */
    public boolean searching = false;
    public boolean searchError = false;
    public boolean hasMore = false;

    /**
     * Only one dialog is tracked at a time, whether it is the greeting dialog or the connection
     * error dialog. A non-null value blocks a second one from opening until it is dismissed or
     * cleared.
     */
    public boolean greetPending = false;
    public AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_public_room);

        Intent intent = getIntent();
        // Each id is read and then unregistered at once, so the registry entry is used once. A
        // missing or stale id yields null, which resets the application instead of building a
        // screen without logic.
        int cmdId = intent.getIntExtra("main_tab_logic", -1);
        mainTabLogic = (MainTabLogic) LogicManager.instance.getLogic(cmdId);
        LogicManager.instance.unregisterLogic(cmdId);

        if (mainTabLogic == null) {
            resetApplication();
            return;
        }

        int pid = intent.getIntExtra("search_public_room_logic", -1);
        searchLogic = (SearchPublicRoomLogic) LogicManager.instance.getLogic(pid);
        LogicManager.instance.unregisterLogic(pid);
        if (searchLogic == null) {
            resetApplication();
            return;
        }

        // The listener must be set before showRoomList below, because that call reports back
        // through this same interface.
        searchLogic.setListener(this);

        setupToolbarWithNavigation(getString(R.string.public_room_search_title));

        listView = (ListView) findViewById(R.id.castListView);
        // The adapter starts on the static castList. showRoomList later gives it a fresh copy of
        // that list.
        adapter = new RoomListAdapter(this, 0, castList);
        listView.setAdapter(adapter);
        // The search was sent before this screen took the listener: what has arrived is shown.
        searchLogic.showRoomList(searchLogic.roomShow, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ListView lv = (ListView) parent;
                RoomItem item = (RoomItem) lv.getItemAtPosition(position);
                if (item == null) return;

                RoomData room = item.roomData;
                if (room == null) return;

                // Joined rooms skip the greeting. A host or guest goes straight to the room, and
                // so does anyone when the room is not polite. Only a non-member opening a polite
                // room gets the greeting dialog.
                int clientType = mainTabLogic.listState.getClientType(room.getId());

                if (clientType != SettingRoomLogic.CLIENT_TYPE.HOST.getIndex() && clientType != SettingRoomLogic.CLIENT_TYPE.GUEST.getIndex() && room.isPolite()) {

                    // Checking dialog == null stops repeated taps from stacking dialogs.
                    // isFinishing avoids showing a window on a closing activity.
                    if (dialog == null && !isFinishing()) {

                        greetPending = false;

                        SearchPublicRoomActivity currentCtx = SearchPublicRoomActivity.this;

                        LayoutInflater inflater = currentCtx.getLayoutInflater();
                        View customLayout = inflater.inflate(R.layout.room_greet_dialog, null);
                        final FrameLayout greetLayout = (FrameLayout) customLayout.findViewById(R.id.greetHintLayout);
                        final Button button = (Button) customLayout.findViewById(R.id.hintButton);
                        final LinearLayout hintLayout = (LinearLayout) customLayout.findViewById(R.id.hintLayout);
                        final ImageView openCloseIndicator = (ImageView) customLayout.findViewById(R.id.openCloseIndicator);
                        Drawable openDrawable = currentCtx.getDrawable(R.drawable.news_open);
                        openCloseIndicator.setImageDrawable(openDrawable);
                        hintLayout.setVisibility(View.GONE);

                        if (room.getHint() == null || room.getHint().replaceAll("\u3000", " ").trim().isEmpty()) {
                            greetLayout.setVisibility(View.GONE);
                        } else {
                            greetLayout.setVisibility(View.VISIBLE);
                            TextView hint = (TextView) customLayout.findViewById(R.id.greetHint);
                            hint.setText(room.getHint());
                        }

                        EditText editMessage = (EditText) customLayout.findViewById(R.id.roomGreet);
                        editMessage.addTextChangedListener(new GreetLimitWatcher(currentCtx, customLayout));
                        // Replaces any existing filters on the field with this single filter,
                        // built with a limit of 20.
                        InputFilter[] inputFilters = new InputFilter[]{new CodePointLengthFilter(20)};
                        editMessage.setFilters(inputFilters);
                        button.setOnClickListener(new SearchRoomToggleListener(currentCtx, hintLayout, openCloseIndicator));
                        customLayout.findViewById(R.id.positiveButton).setOnClickListener(new GreetSendClickListener(currentCtx, editMessage, room));
                        customLayout.findViewById(R.id.negativeButton).setOnClickListener(new DismissDialogClickListener(currentCtx));
                        AlertDialog.Builder builder = new AlertDialog.Builder(currentCtx);
                        builder.setView(customLayout);
                        // Not cancelable, so the dialog closes only through the listeners on its
                        // buttons or through onPause.
                        builder.setCancelable(false);
                        dialog = builder.create();
                        dialog.setOnShowListener(new ButtonHeightOnShowListener(currentCtx, button, hintLayout));
                        dialog.show();
                    }
                } else {

                    // Stores the room on the shared MainTabLogic before saving it, so whatever the
                    // save leads to can read the selection from there.
                    mainTabLogic.selectedRoom = room;
                    searchLogic.saveRoomData(room, null);
                }

            }
        });

        searchProgress = (FrameLayout) findViewById(R.id.searchProgress);
        errorMessage = (TextView) findViewById(R.id.errorMessage);
        belowLayout = (RelativeLayout) findViewById(R.id.belowLayout);

        Button researchButton = (Button) findViewById(R.id.researchButton);
        researchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both branches clear hasMore, so the lower bar hides after a tap. A new search is
                // started only when the arrived list is not already the latest; otherwise a toast
                // reports that there is nothing more.
                if (searchLogic.isArrivedListLatest()) {
                    Toast.makeText(getApplicationContext(), R.string.public_room_search_no_more, Toast.LENGTH_LONG).show();
                } else {
                    searchLogic.onResume();
                }
                hasMore = false;
                updateViewVisibility();
            }
        });

        updateViewVisibility();
    }

    @Override
    public void onDestroy() {
        // Gives up this activity's hold on the search logic's listener.
        if (searchLogic != null) {
            searchLogic.setListener(null);
        }
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:  // 戻るボタンを押したときに呼ばれる
                // The listener is this activity, set in onCreate, so this normally ends in
                // finish(). It returns true even when no listener is set.
                RoomListListener listener = searchLogic.listener;
                if (listener != null) {
                    listener.onRoomListLoaded();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only ACTION_DOWN of the back key is consumed and routed like the home button. ACTION_UP
        // and every other key fall through to super.
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_BACK:
                        RoomListListener listener = searchLogic.listener;
                        if (listener != null) {
                            listener.onRoomListLoaded();
                        }
                        return true;
                }
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    public boolean resumed = false;

    @Override
    public void onPause() {

        super.onPause();

        // After onResume has run once, pausing leaves MarqueeView.running on. It is switched off
        // only when the activity pauses before its first resume.
        if (!resumed) {
            MarqueeView.running = false;
        }

        // The progress dialog and any tracked dialog are closed on every pause. Nulling dialog
        // lets a new one open after resume.
        CommonVariable.getInstance().dismissProgressDialog(this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        MarqueeView.running = true;
        resumed = true;
    }

    @Override
    public String getRoomName(long roomId) {
        String roomName = SqliteWrapper.getInstance().getRoomName(getApplicationContext(), roomId);
        return roomName;
    }

    @Override
    public boolean isRoomJoinable(DetailRoomData roomData) {

        // Tries an update first and falls back to an insert. Update succeeds gives true. Update
        // fails and insert succeeds gives false. Both fail gives true.
        if (!SqliteWrapper.getInstance().updateRoomData(getApplicationContext(), roomData)) {
            return !SqliteWrapper.getInstance().addRoomData(getApplicationContext(), roomData);
        }
        return true;
    }

    @Override
    public int getRoomCount(long roomId) {

        // The value returned as the count is the room's position as stored in SqliteWrapper.
        int count = SqliteWrapper.getInstance().getRoomPosition(getApplicationContext(), roomId);
        return count;
    }

    @Override
    public void onRoomListBack() {
        // The logic calls this off the UI thread, so all view and dialog work is posted to it.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // Run inline on this thread rather than as a callback. It posts its own runnable
                // to dismiss the progress dialog.
                onRoomListEmpty();

                searching = false;
                // The views are updated before the finishing and dialog checks, so they are fixed
                // even when no error dialog is shown.
                updateViewVisibility();

                if (isFinishing()) {
                    return;
                }

                if (dialog != null) {
                    return;
                }

                dialog = CommonVariable.getInstance().showConfirmDialog(SearchPublicRoomActivity.this, R.string.connection_error_dialog_title, R.string.connection_error_dialog_message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the field on click lets a later error or greeting open a dialog
                        // again.
                        dialog = null;
                    }
                });
                dialog.show();
            }
        });
    }

    @Override
    public void onRoomListError() {
    }

    @Override
    public void onRoomListRefresh() {
        Intent intent = new Intent(this, RoomActivity.class);
        // Hands MainTabLogic to RoomActivity in the same way this screen received it. The receiver
        // is expected to look up and unregister the id.
        int pid = LogicManager.instance.registerLogic(mainTabLogic);
        intent.putExtra("main_tab_logic", pid);
        startActivity(intent);
    }

    @Override
    public void onRoomListNext() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while finishing, because a progress dialog shown then would have no live
                // window behind it.
                if (isFinishing()) {
                    return;
                }

                CommonVariable.getInstance().showProgressDialog(SearchPublicRoomActivity.this);

            }
        });

    }

    @Override
    public void onRoomListLoaded() {
        finish();
    }

    @Override
    public void onRoomListClose() {
    }

    @Override
    public void onRoomListEmpty() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (Log.isEnabled()) {
                    Log.warn("SearchPublicRoomActivity", "dismissConnectProgressDialog");
                }

                CommonVariable.getInstance().dismissProgressDialog(SearchPublicRoomActivity.this);
            }
        });

    }

    @Override
    public void showRoomList(final ArrayList<RoomData> roomList, final boolean more) {

        if (Log.isEnabled()) {
            Log.warn("SearchPublicRoomActivity", new StringBuilder("setCastData:").append(roomList.size()).toString());
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The list is rebuilt from scratch each time, so earlier results are dropped, not
                // appended. Every item gets Section.UNKNOWN.
                castList.clear();
                for (RoomData roomData : roomList) {
                    RoomItem roomItem = RoomItem.create(roomData, RoomData.Section.UNKNOWN);
                    castList.add(roomItem);
                }

                if (adapter != null) {
                    // The adapter gets a copy, so later changes to castList do not reach it until
                    // the next call here.
                    adapter.items = new ArrayList<>(castList);
                    adapter.notifyDataSetChanged();
                }
                searching = false;
                searchError = false;

                // A false value leaves hasMore as it was. Only setRoomListLoading and the research
                // button clear it.
                if (more) {
                    hasMore = true;
                }

                updateViewVisibility();
            }
        });
    }

    @Override
    public void setRoomListLoading(final boolean more) {

        if (Log.isEnabled()) {
            Log.warn("SearchPublicRoomActivity", "showSearchErrorMessage");
        }

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Locks on castList while reading its emptiness. searchError is set only when
                // nothing is listed and the arrived list is already the latest; an empty but
                // outdated list is not shown as an error.
                synchronized (castList) {
                    searching = false;
                    searchError = castList.isEmpty() && searchLogic.isArrivedListLatest();
                    // Unlike showRoomList, this overwrites hasMore, so false here hides the lower
                    // bar.
                    hasMore = more;
                    updateViewVisibility();

                }
            }
        });

    }

    public final void updateViewVisibility() {

        // The guard lets this be called before the views are looked up in onCreate, and after an
        // early return, without failing.
        if (listView == null || searchProgress == null || errorMessage == null) {
            return;
        }
        if (Log.isEnabled()) {
            Log.warn("SearchPublicRoomActivity", new StringBuilder("setViewVisible: search:").append(searching).append(" error:").append(searchError).toString());
        }

        // While searching, only the progress frame is visible.
        if (searching) {
            listView.setVisibility(View.GONE);
            errorMessage.setVisibility(View.GONE);
            belowLayout.setVisibility(View.GONE);
            searchProgress.setVisibility(View.VISIBLE);

        } else {
            if (searchError) {
                // INVISIBLE rather than GONE keeps the list's space in the layout while the error
                // text is shown.
                listView.setVisibility(View.INVISIBLE);
                errorMessage.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                errorMessage.setVisibility(View.GONE);
            }

            // When not searching, the lower bar follows hasMore whether or not there is an error.
            if (hasMore) {
                belowLayout.setVisibility(View.VISIBLE);
            } else {
                belowLayout.setVisibility(View.GONE);
            }

            searchProgress.setVisibility(View.GONE);
        }
    }
}
