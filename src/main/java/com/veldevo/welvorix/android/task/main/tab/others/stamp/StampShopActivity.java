/*
 * Shows a list of stamps for sale, filled by two asynchronous POST requests, one for campaign info
 * and one for the stamp list, whose handlers report back through the presenter to this activity's
 * StampDetailListener methods. onCreate takes a StampDetailLogic handed over by integer id through
 * LogicManager and unregisters it at once; if none arrives, the app is reset. Tapping a row stores
 * that row's stamp in the logic and starts the detail screen, passing the logic on by id. The back
 * key and the toolbar home button go through presenter.cancelCallback instead of finishing
 * directly.
 */
package com.veldevo.welvorix.android.task.main.tab.others.stamp;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.welvorix.callback.CampaignInfo;
import app.welvorix.callback.CoinChargeHandler;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.StampListCallback;
import app.welvorix.callback.StampShopCampaignHandler;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.callback.StampDetailListener;
import app.base.AppBaseActivity;
import app.stamp.StampListAdapter;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.data.AndroidStampData;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.StampShopDetailActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

/**
 * Stamp shop screen; it hands the list and the campaign request to the presenter, which calls back
 * through StampDetailListener from other threads.
 */
public class StampShopActivity extends AppBaseActivity implements StampDetailListener {

    /**
     * Created at field initialisation, so it already exists when onCreate hands it to the adapter,
     * the request handlers and the item click listener.
     */
    public final CampaignInfo presenter = new CampaignInfo();
    /**
     * Set to null in onDestroy; the UI-thread runnables check for null because a network response
     * can arrive after the screen is gone.
     */
    public StampListAdapter stampAdapter;
    public ListView stampListView;

    /**
     * Filled only in onCreate from LogicManager; onCreate stops early when it stays null, so later
     * code may assume it is set.
     */
    public StampDetailLogic detailLogic = null;

    /**
     * Non-null while an error dialog is on screen; onLoadFailed checks it so that repeated
     * failures open one dialog, not a stack of them.
     */
    public AlertDialog dialog = null;


    @Override
    public void showCampaign(final long campaignId) {
        // Negative ids are dropped without touching the list; the header row starts with -1 in
        // onCreate.
        if (campaignId < 0) return;
        runOnUiThread(new Runnable() {
            public void run() {
                if (stampAdapter != null) {
                    // Position 0 is always the header row that onCreate and onStampListLoaded put
                    // first; its campaign id is changed only when its section type is 1.
                    AndroidStampData data = stampAdapter.getItem(0);
                    if (data != null && data.getSectionType() == 1) {
                        data.setCampaignId(campaignId);
                    }
                    stampAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    @Override
    public void onCancel() {
        finish();
    }

    @Override
    public void onLoadFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns early while finishing or while a dialog is open; the dialog listener
                // clears the field, so a later failure can show a new one.
                if (isFinishing() || dialog != null) return;
                dialog = CommonVariable.getInstance().showConfirmDialog(StampShopActivity.this,
                        R.string.connection_error_dialog_title, R.string.stamp_shop_dialog_error,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The field is cleared before cancelCallback so any follow-up
                                // failure is not blocked by a stale reference.
                                dialog = null;
                                presenter.cancelCallback();
                            }
                        });
                dialog.show();
            }
        });
    }

    @Override
    public void onStampLoaded() {
        // Runs on the UI thread when reached from the item click listener, so it needs no
        // runOnUiThread.
        Intent intent = new Intent(this, StampShopDetailActivity.class);
        // An Intent extra cannot carry the logic object, so it is registered again and only the
        // returned id travels under the key "stamp_detail_logic", which the receiving screen reads
        // and unregisters.
        intent.putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(detailLogic));
        startActivity(intent);
    }


    @Override
    public void onStampListLoaded(final ArrayList<StampData> stamps) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (stampAdapter != null) {
                    // Rebuilds the list from scratch in a fixed order: the header row built from
                    // presenter.lastStampId, the title row, then each stamp in order. The first
                    // stamp therefore sits at position 2.
                    stampAdapter.clear();
                    stampAdapter.add(new AndroidStampData(presenter.lastStampId));
                    stampAdapter.add(new AndroidStampData(getString(R.string.stamp_shop_list_title)));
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
        // Only ACTION_DOWN of the back key is consumed, so one press triggers one cancel; the
        // matching ACTION_UP goes on to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // バックキーを無効化
            presenter.cancelCallback();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_shop);

        // -1 is the default meaning no id was passed.
        int logicId = getIntent().getIntExtra("stamp_detail_logic", -1);
        if (logicId != -1) {
            detailLogic = (StampDetailLogic) LogicManager.instance.getLogic(logicId);
            // LogicManagerからlogicを除去する
            LogicManager.instance.unregisterLogic(logicId);
        }
        // Covers both a missing extra and an id that LogicManager could not resolve.
        if (detailLogic == null) {
            resetApplication();
            return;
        }

        setupToolbarWithNavigation(getString(R.string.stamp_shop_title));
        stampListView = (ListView) findViewById(R.id.stampList);
        ArrayList<AndroidStampData> stamps = new ArrayList<AndroidStampData>();
        stampAdapter = new StampListAdapter(this, 0, stamps);
        // The header and title rows are added before any response arrives, so position 0 exists
        // for showCampaign even if the campaign reply comes first.
        stampAdapter.add(new AndroidStampData(-1L));
        stampAdapter.add(new AndroidStampData(getString(R.string.stamp_shop_list_title)));

        stampListView.setAdapter(stampAdapter);
        // Puts the clicked row's stamp data into detailLogic, then goes through presenter.callback
        // rather than calling this directly. After onDestroy sets that callback to null, a late
        // click does nothing.
        stampListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ListView listView = (ListView) adapterView;
                AndroidStampData stamp = (AndroidStampData) listView.getItemAtPosition(i);
                detailLogic.setStamp(stamp.getStampData());
                StampDetailListener shopView = presenter.callback;
                if (shopView != null) {
                    shopView.onStampLoaded();
                }
            }
        });

        stampAdapter.campaignInfo = presenter;

        presenter.detailLogic = detailLogic;
        // The callback is set before either request is sent, so no response can arrive while it is
        // still unset.
        presenter.setCallback(this);

        // キャンペーン情報の取得
        PostRequest campaignRequest = RequestFactory.createPostRequest(new StampShopCampaignHandler(presenter));
        // Reset before the campaign request so the header row built in onStampListLoaded never
        // uses a value from an earlier visit.
        presenter.lastStampId = -1L;
        JSONObject campaignJson = new JSONObject();
        try {
            // JSONObject.put with String keys and these values is not expected to throw; a
            // JSONException is rethrown unchecked instead of sending a partial body.
            campaignJson.put("user_id", MainUserData.getInstance().userId);
            campaignJson.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(campaignJson);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) campaignRequest).execute(ApiEndpoints.campaignEndpoint, campaignJson.toString());

        // スタンプ一覧の取得
        PostRequest stampsRequest = RequestFactory.createPostRequest(new StampListCallback(presenter));
        JSONObject stampsJson = new JSONObject();
        try {
            stampsJson.put("user_id", MainUserData.getInstance().userId);
            // The stamp list request adds the user's locale index, which the campaign request does
            // not send.
            stampsJson.put("locale", MainUserData.getInstance().locale.getIndex());
            stampsJson.put("res_code", 1);
            VersionCheckListenerManager.addCommonParams(stampsJson);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) stampsRequest).execute(ApiEndpoints.stampListEndpoint, stampsJson.toString());

        (new CoinChargeHandler()).requestCoinCharge();
    }


    @Override
    public void onDestroy() {
        // Detaches this activity first so presenter callbacks arriving during or after destruction
        // no longer reach it.
        presenter.setCallback(null);
        // Null when onCreate returned early for a missing logic.
        if (stampAdapter != null) {
            stampAdapter.clear();
            stampAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button takes the same cancel path as the back key.
            presenter.cancelCallback();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Dismissing the dialog on pause and clearing the field lets onLoadFailed show a fresh
        // dialog after the screen resumes.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
