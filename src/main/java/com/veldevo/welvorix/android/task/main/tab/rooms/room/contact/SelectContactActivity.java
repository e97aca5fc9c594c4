/*
 * Screen that lets the user pick one friend from a searchable list and returns that pick to the
 * calling activity as a result. It gets a StampDetailLogic from LogicManager by integer handle,
 * registers itself as that logic's secondary view, and asks the logic for friends. The logic
 * answers through showFriends, which drops the opponent and builds the list adapter on the UI
 * thread. The chosen row is read from the adapter's selectedPosition when the decision button is
 * pressed, and onDestroy detaches the view from the logic again.
 */
package com.veldevo.welvorix.android.task.main.tab.rooms.room.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.SearchView;

import app.callback.StampDetailView2;
import app.welvorix.callback.LogicManager;
import app.base.AppBaseActivity;
import app.clientset.ClientSelectAdapter;
import app.db.SqliteWrapper;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import java.util.ArrayList;

public class SelectContactActivity extends AppBaseActivity implements StampDetailView2{

    /** 選択可能なリストのアダプタ */
    public ClientSelectAdapter adapter = null;
    public StampDetailLogic stampLogic = null;
    public long opponentId = -1L;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stamp_present);

        Intent intent = getIntent();
        // The logic arrives as a LogicManager handle, not inside the Intent, and is unregistered
        // right after it is fetched.
        int stampLogicNum = intent.getIntExtra("stamp_detail_logic", -1);
        if (stampLogicNum != -1) {
            stampLogic = (StampDetailLogic) LogicManager.instance.getLogic(stampLogicNum);
            LogicManager.instance.unregisterLogic(stampLogicNum);
        }

        // Without a logic the screen cannot work, so the app is reset and setup stops here.
        if (stampLogic == null) {
            resetApplication();
            return;
        }

        // If the extra is absent this gives 0, so no friend is filtered out unless one has id 0.
        opponentId = intent.getLongExtra("opponent_id", 0L);

        // From here on, the logic's callbacks such as showFriends and finishScreen reach this
        // activity until onDestroy clears it.
        stampLogic.setSecondaryView(this);

        setupToolbarWithNavigation(getString(R.string.contact_select_title));

        // 決定ボタン押下時
        Button decisionButton = (Button)findViewById(R.id.decisionButton);
        decisionButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter stays null until showFriends runs; until then there is
                        // nothing to pick.
                        ClientSelectAdapter adapter = SelectContactActivity.this.adapter;
                        if (adapter == null) {
                            return;
                        }

                        // -1 means nothing is checked yet; otherwise the value indexes allClients.
                        int selectedPosition = adapter.selectedPosition;
                        if (selectedPosition == -1) {
                            return;
                        }
                        UserData callFriend = adapter.allClients.get(selectedPosition);
                        if (callFriend == null) {
                            return;
                        }

                        // The caller receives the chosen friend's id, name and self introduction
                        // under these keys.
                        Intent intent = new Intent();
                        intent.putExtra("user_id", callFriend.getId());
                        intent.putExtra("user_name", callFriend.getName());
                        intent.putExtra("user_self_intro", callFriend.getSelfIntro());

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
        );

        // The friend list comes back through showFriends, possibly off the UI thread.
        stampLogic.inviteFriendsWithoutStamp();
    }

    @Override
    public void onDestroy() {
        // onCreate may have stopped early with no logic, and then there is no view to detach and
        // no adapter to clear.
        if (stampLogic == null) {
            super.onDestroy();
            return;
        }

        // Detached first, so later results from the logic no longer reach this destroyed activity.
        stampLogic.setSecondaryView(null);

        // オブジェクトをクリア
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's up arrow closes the screen directly, while the back key goes through
            // the logic instead.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the key-down half of an event is examined; key-up and other actions fall through to
        // the default handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        int keyCode = event.getKeyCode();
        // Back is consumed and passed to stampLogic.goBack rather than finishing here; the screen
        // closes when the logic calls finishScreen.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            stampLogic.goBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean isFriendHidden(long targetId) {
        // The hidden flag is read from the local SQLite store using the application context, which
        // outlives this activity.
        SqliteWrapper sqliteWrapper = SqliteWrapper.getInstance();
        return sqliteWrapper.isFriendHidden(getApplicationContext(), targetId);
    }

    @Override
    public void showFriends(final ArrayList<UserData> friends) {

        // This runs on the caller's thread, and only the view work below moves to the UI thread.
        // Example: friends with ids 5, 9 and 12 and an opponentId of 9 give a list of 5 and 12.
        final ArrayList<UserData> filtered = new ArrayList<>();
        for (UserData clientData : friends) {

            if (clientData.getId() == opponentId) {
                // 相手ユーザーは除く
                continue;
            }

            filtered.add(clientData);
        }

        // ここから先はメインスレッド上で
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // ビューを更新

                final ListView listView = (ListView)findViewById(R.id.friendListView);

                // アダプタの設定
                adapter = new ClientSelectAdapter(
                        SelectContactActivity.this,
                        0,
                        new ArrayList<>(filtered)
                );
                // Each call to showFriends replaces any previous adapter with a new one over a
                // copy of the filtered list.
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                // 既存のチェックを外す
                                ClientSelectAdapter adapter = SelectContactActivity.this.adapter;
                                // If another row was checked, its cached row view is looked up and
                                // its box unchecked, so the old tick is cleared.
                                final int selectedPosition = adapter.selectedPosition;
                                if (selectedPosition != -1
                                        && selectedPosition != position) {
                                    View cashed = adapter.getCachedView(selectedPosition);
                                    {
                                        CheckBox clientCheckBox = (CheckBox) cashed.findViewById(R.id.clientCheckBox);
                                        clientCheckBox.setChecked(false);
                                    }
                                }

                                // 新しくチェック（トグル）
                                CheckBox clientCheckBox = (CheckBox) view.findViewById(R.id.clientCheckBox);
                                // The tapped row is checked when the adapter records no selection
                                // and unchecked otherwise; this listener does not change
                                // selectedPosition itself.
                                if (SelectContactActivity.this.adapter.selectedPosition == -1) {
                                    clientCheckBox.setChecked(true);
                                }
                                else {
                                    clientCheckBox.setChecked(false);
                                }
                            }
                        }
                );

                // 検索フォーム
                final SearchView searchView = (SearchView) findViewById(R.id.friendSearchView);
                // The search box is wired only after the adapter exists, because queryListener
                // filters through the adapter field.
                AppUtils.setupSearchView(
                        searchView,
                        R.color.text_black,
                        false,
                        queryListener,
                        null
                );
            }// run()
        });
    }

    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit to the SearchView's default behaviour; filtering
            // already happens as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Each text change builds a new ClientFilter for the current adapter; Android's Filter
            // runs asynchronously and publishes its results back to the adapter.
            Filter filter = adapter.new ClientFilter();
            filter.filter(s);
            return true;
        }
    };

    /**
     * The remaining StampDetailView2 callbacks do nothing on this screen, except closing it (back).
     */
    @Override
    public void showRegistConfirm() {

    }

    @Override
    public void showRegistCompleteDialog() {

    }

    @Override
    public void showNotSelectedError() {

    }

    @Override
    public void showError(StampDetailLogic.ERROR_TYPE errorType) {

    }

    @Override
    public void showProgress() {

    }

    @Override
    public void showNoFriendError() {

    }

    @Override
    public void openCoinCharge() {

    }

    @Override
    public void finishScreen() {
        // Closes the screen; if no pick was made, no result was set, so the caller receives
        // RESULT_CANCELED.
        finish();
    }
}// class SelectContactActivity
