/*
 * Lets the user pick one friend and send the current stamp to them as a gift. onCreate takes the
 * StampDetailLogic handed over by id through LogicManager and registers this activity as its
 * secondary view. It then wires the decision button to sendStampToFriend and asks the logic for
 * friends with inviteFriendsWithoutStamp. The logic then drives the screen through the
 * StampDetailView2 methods; those that touch views post their work with runOnUiThread. The dialog
 * field holds the one open dialog: each show method returns early while it is set, and each dialog
 * button clears it. Confirming a send posts a gift request whose StampDetailHandler is built on
 * the same logic.
 */
package com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.gift;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;

import app.welvorix.callback.LogicManager;
import app.welvorix.callback.StampDetailHandler;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.callback.StampDetailView2;
import app.base.AppBaseActivity;
import app.clientset.ClientSelectAdapter;
import app.db.SqliteWrapper;
import app.util.AppUtils;


import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.coin.CoinChargeActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import androidx.appcompat.app.AlertDialog;

public class StampShopPresentActivity extends AppBaseActivity implements StampDetailView2 {

    /**
     * Set only in onCreate from LogicManager. When it stays null, onCreate resets the app and
     * onDestroy skips the cleanup.
     */
    public StampDetailLogic detailLogic = null;
    /**
     * Null until showFriends runs; rebuilt on each showFriends call and cleared in onDestroy.
     */
    public ClientSelectAdapter friendAdapter;

    public AlertDialog dialog = null;
    /**
     * Filters the list through the adapter's ClientFilter on every change. It is attached to the
     * search view only in showFriends, after friendAdapter exists. Submit returns false, leaving
     * it to the default handling.
     */
    public SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            friendAdapter.new ClientFilter().filter(query);
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };


    // region implements StampDetailView2
    @Override
    public void openCoinCharge() {
        startActivity(new Intent(this, CoinChargeActivity.class));
    }

    @Override
    public void finishScreen() {
        finish();
    }

    @Override
    public void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the progress dialog for a screen that is already closing.
                if (isFinishing()) return;
                CommonVariable.getInstance().showProgressDialog(StampShopPresentActivity.this);
            }
        });
    }

    @Override
    public void showError(final StampDetailLogic.ERROR_TYPE error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is dismissed before the guard, so the spinner goes away even when no
                // new dialog can be shown.
                dismissProgress(StampShopPresentActivity.this);
                if (isFinishing() || dialog != null) return;
                int titleId = 0, messageId = 0;
                View.OnClickListener positive = null, negative = null;
                // Picks texts and listeners by enum ordinal: 0 is the already-have case, 1 not
                // enough coins, 2 cannot use, and 3 a connection error. Reordering ERROR_TYPE
                // would change which message appears.
                switch (error.ordinal()) {
                    case 1:
                        titleId = R.string.stamp_detail_regist_not_enough_error_title;
                        messageId = R.string.stamp_detail_regist_not_enough_error_message;
                        // This is the only case with a second button; its positive action leads to
                        // coin charging.
                        positive = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                                // Read at click time rather than captured; after onDestroy sets
                                // the secondary view to null, the click only closes the dialog.
                                StampDetailView2 view = detailLogic.secondaryView;
                                if (view != null) {
                                    view.openCoinCharge();
                                }
                            }
                        };
                        negative = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                            }
                        };
                        break;
                    case 3:
                        titleId = R.string.connection_error_dialog_title;
                        messageId = R.string.connection_error_dialog_message;
                        positive = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                            }
                        };
                        break;
                    case 2:
                        titleId = R.string.stamp_present_regist_cannot_use_title;
                        messageId = R.string.stamp_present_regist_cannot_use_message;
                        positive = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                            }
                        };
                        break;
                    case 0:
                        titleId = R.string.stamp_present_regist_already_have_error_title;
                        messageId = R.string.stamp_present_regist_already_have_error_message;
                        positive = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                            }
                        };
                        break;
                }
                // For cases 0, 2 and 3, negative is still null when the dialog is built.
                dialog = CommonVariable.getInstance().showTwoButtonDialog(StampShopPresentActivity.this,
                        titleId, messageId, positive, negative);
                dialog.show();
            }
        });
    }

    @Override
    public void showRegistConfirm() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgress(StampShopPresentActivity.this);
                if (isFinishing() || dialog != null) return;
                // The positive button sends the gift; the negative one only closes the dialog.
                dialog = CommonVariable.getInstance().showTwoButtonDialog(
                        StampShopPresentActivity.this,
                        R.string.stamp_present_regist_check_title,
                        R.string.stamp_present_regist_check_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                                // Progress is shown through the logic's current secondary view,
                                // which is this activity while it is registered.
                                StampDetailView2 view = detailLogic.secondaryView;
                                if (view != null) {
                                    view.showProgress();
                                }
                                // The response goes to a StampDetailHandler built on detailLogic,
                                // not to this activity directly.
                                PostRequest request = RequestFactory.createPostRequest(new StampDetailHandler(detailLogic));
                                JSONObject json = new JSONObject();
                                try {
                                    // JSONの設定
                                    json.put("purchaser_id", MainUserData.getInstance().userId);
                                    // Needs detailLogic.targetFriend and detailLogic.stamp to be
                                    // non-null here; a null throws NullPointerException before any
                                    // request is sent.
                                    json.put("receiver_id", detailLogic.targetFriend.getId());
                                    json.put("stamp_id", detailLogic.stamp.getId());
                                    // res_code 1 plus the common params, as in the shop screen's
                                    // requests.
                                    json.put("res_code", 1);
                                    VersionCheckListenerManager.addCommonParams(json);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                ((AsyncPostRequest) request).execute(ApiEndpoints.giftEndpoint, json.toString());
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                            }
                        });
                dialog.show();
            }
        });
    }

    @Override
    public void showRegistCompleteDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same order as showError: drop the progress dialog, then show the result unless
                // finishing or already showing a dialog.
                dismissProgress(StampShopPresentActivity.this);
                if (isFinishing() || dialog != null) return;
                dialog = CommonVariable.getInstance().showConfirmDialog(
                        StampShopPresentActivity.this,
                        R.string.stamp_present_regist_complete_title,
                        R.string.stamp_present_regist_complete_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                            }
                        });
                dialog.show();
            }
        });
    }


    @Override
    public void showFriends(final ArrayList<UserData> clients) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call replaces the adapter. The clients are copied into a new list, so later
                // filtering and clearing never touch the caller's list.
                ListView friendListView = (ListView) findViewById(R.id.friendListView);
                ArrayList<UserData> users = new ArrayList<UserData>();
                users.addAll(clients);
                friendAdapter = new ClientSelectAdapter(StampShopPresentActivity.this, 0, users);
                friendListView.setAdapter(friendAdapter);
                friendListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Keeps one visible selection: when another row is selected, that row's
                        // cached view has its checkbox cleared first.
                        if (friendAdapter.selectedPosition != -1 && friendAdapter.selectedPosition != i) {
                            View oldView = friendAdapter.getCachedView(friendAdapter.selectedPosition);
                            CheckBox oldCheckBox = (CheckBox) oldView.findViewById(R.id.clientCheckBox);
                            oldCheckBox.setChecked(false);
                        }
                        CheckBox clickedObj = (CheckBox) view.findViewById(R.id.clientCheckBox);
                        // The clicked box is set from selectedPosition as read here: checked when
                        // nothing is selected, unchecked otherwise. This listener never writes
                        // selectedPosition itself.
                        if (friendAdapter.selectedPosition == -1) {
                            clickedObj.setChecked(true);
                        } else {
                            clickedObj.setChecked(false);
                        }
                    }
                });
                // The search view is set up only after friendAdapter exists, so queryListener
                // never meets a null adapter.
                SearchView searchView = (SearchView) findViewById(R.id.friendSearchView);
                AppUtils.setupSearchView(searchView, R.color.text_black, false, queryListener, null);
            }
        });
    }

    @Override
    public boolean isFriendHidden(long friendId) {
        // Queries the local database synchronously on whatever thread the logic calls from.
        return SqliteWrapper.getInstance().isFriendHidden(getApplicationContext(), friendId);
    }

    @Override
    public void showNotSelectedError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike showError, this does not dismiss a progress dialog; it only guards
                // against closing and duplicate dialogs.
                if (isFinishing() || dialog != null) return;
                dialog = CommonVariable.getInstance().showConfirmDialog(
                        StampShopPresentActivity.this,
                        R.string.stamp_present_not_select_error_title,
                        R.string.stamp_present_not_select_error_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                            }
                        });
                dialog.show();
            }
        });
    }

    @Override
    public void showNoFriendError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || dialog != null) return;
                dialog = CommonVariable.getInstance().showConfirmDialog(
                        StampShopPresentActivity.this,
                        R.string.stamp_present_no_friend_error_title,
                        R.string.stamp_present_no_friend_error_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                                // With no friend to choose from, the screen closes once the dialog
                                // is acknowledged.
                                finish();
                            }
                        });
                dialog.show();
            }
        });
    }
    // endregion


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is routed to detailLogic.goBack, so the logic decides how to leave, for
        // example through finishScreen.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // バックキーを無効化
            detailLogic.goBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_present);

        // Same handover as the shop screen: the id comes under "stamp_detail_logic" and the logic
        // is unregistered as soon as it is read.
        int logicId = getIntent().getIntExtra("stamp_detail_logic", -1);
        if (logicId != -1) {
            detailLogic = (StampDetailLogic) LogicManager.instance.getLogic(logicId);
            // LogicManagerからlogicを除去する
            LogicManager.instance.unregisterLogic(logicId);
        }
        if (detailLogic == null) {
            resetApplication();
            return;
        }
        // Registered before any call into the logic, so every view callback that the logic
        // triggers can reach this screen.
        detailLogic.setSecondaryView(this);

        setupToolbarWithNavigation(getString(R.string.stamp_present_title));

        Button decisionButton = (Button) findViewById(R.id.decisionButton);
        decisionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a selection, the friend is taken from allClients at selectedPosition.
                // Without one, null is passed, and the logic then decides whether to report that
                // nothing was selected.
                if (friendAdapter != null && friendAdapter.selectedPosition != -1) {
                    UserData selectedFriend = friendAdapter.allClients.get(friendAdapter.selectedPosition);
                    detailLogic.sendStampToFriend(selectedFriend);
                } else {
                    // 選択されていない場合はnull
                    detailLogic.sendStampToFriend(null);
                }
            }
        });

        // Called last, after the secondary view is set and the button is wired, so showFriends or
        // showNoFriendError has a fully set-up screen to act on.
        detailLogic.inviteFriendsWithoutStamp();
    }


    @Override
    public void onDestroy() {
        if (detailLogic == null) {
            super.onDestroy();
            return;
        }
        // Unregistering stops the logic from calling into a destroyed activity.
        detailLogic.setSecondaryView(null);

        if (friendAdapter != null) {
            friendAdapter.clear();
            friendAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button takes the same goBack path as the back key.
            detailLogic.goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Both the progress dialog and any open dialog are closed on pause; clearing the field
        // lets the show methods open dialogs again after resume.
        CommonVariable.getInstance().dismissProgressDialog(this);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Static so the anonymous runnables can pass the outer activity explicitly when dismissing the
     * shared progress dialog.
     */
    public static void dismissProgress(StampShopPresentActivity activity) {
        CommonVariable.getInstance().dismissProgressDialog(activity);
    }
}
