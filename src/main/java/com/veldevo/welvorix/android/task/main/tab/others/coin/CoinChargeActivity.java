/*
 * Drives the coin purchase screen. onCreate binds a fresh billing manager and asks the charge
 * handler for the user's coins and the server's price list. The handler reports back through the
 * BillingListener methods, which often arrive off the UI thread and so hop onto it. A tapped row
 * calls purchase, which marks billingLogic busy, checks owned purchases and hands on to
 * RestoreCallback. The purchase then ends in onBillingDone or showBillingError. One dialog slot,
 * dialog, is shared by every message, so at most one is on screen.
 */
package com.veldevo.welvorix.android.task.main.tab.others.coin;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.base.AppBaseActivity;
import app.billing.BillingHelper;
import app.billing.InventoryCallbackAdapter;
import app.billing.Purchase;
import app.billing.SkuDetails;
import app.billing2.BillingManager;
import app.billing2.BillingStub;
import app.billing2.RestoreCallback;
import app.callback.BillingListener;
import app.model.BillingSignal;
import app.stream.event.EventMarker;
import app.welvorix.callback.CoinChargeHandler;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.GpMaster;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.logic.BillingLogic;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Buys coins through Google Play: the server's price list, the user's coins, and for a chosen
 * product the purchase, the server's receipt check, the credit and the consume (or the restore of
 * a purchase that was paid but never credited). The coin charge handler calls back through
 * BillingListener.
 */
public class CoinChargeActivity extends AppBaseActivity implements BillingListener {

    /**
     * Shared with the charge handler and the billing manager. Its busy flag and product map
     * coordinate the purchase steps.
     */
    public final BillingLogic billingLogic = new BillingLogic();
    public final CoinChargeHandler chargeHandler = new CoinChargeHandler();
    /**
     * Kept in the same order as the adapter rows, so a row's position picks its product in the
     * click handler.
     */
    public final ArrayList<GpMaster> products = new ArrayList<>();
    public ArrayAdapter<String> productAdapter;
    public TextView coinText;
    /**
     * The single open dialog, or null. Each dialog's buttons clear it back to null.
     */
    public AlertDialog dialog = null;

    // region implements BillingListener
    /**
     * The price list and the store's prices are in: the products can be bought.
     */
    @Override
    public void onBillingStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The manager or its helper can be missing. Prices is then null and every row
                // falls back to the server price.
                BillingManager manager = (BillingManager) getBillingState();
                Map<Integer, SkuDetails> prices = manager == null || manager.iabHelper == null ? null : manager.iabHelper.inventoryMap;
                // The list and the rows are rebuilt from scratch, so a repeated callback never
                // duplicates rows.
                products.clear();
                products.addAll(billingLogic.gpMasters);
                productAdapter.clear();
                for (GpMaster product : products) {
                    // Store prices are looked up by the product's integer id. A product the store
                    // does not know gets null and the server price.
                    SkuDetails details = prices == null ? null : prices.get(product.getId());
                    productAdapter.add(getString(R.string.coin_charge_item, product.getCoin(), priceText(product, details)));
                }
                productAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public BillingStub getBillingItem() {
        return CommonVariable.getInstance().purchaseHelper;
    }

    @Override
    public EventMarker getBillingState() {
        return CommonVariable.getInstance().billingHelper;
    }

    @Override
    public void onBillingOk() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCoin();
            }
        });
    }

    @Override
    public void onBillingWait() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity cannot show the progress dialog.
                if (isFinishing()) return;
                CommonVariable.getInstance().showProgressDialog(CoinChargeActivity.this);
            }
        });
    }

    /**
     * Asks for the coins and the price list again.
     */
    @Override
    public void onBillingRetry() {
        // The same two requests, in the same order, as onCreate.
        chargeHandler.requestCoinCharge();
        chargeHandler.requestPriceList();
    }

    @Override
    public void onBillingDone() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonVariable.getInstance().dismissProgressDialog(CoinChargeActivity.this);
                showCoin();
                showDialog(R.string.coin_charge_complete_title, R.string.coin_charge_complete_message, null);
            }
        });
    }

    @Override
    public void showBillingError(final BillingLogic.ERROR_TYPE type, final BillingSignal result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonVariable.getInstance().dismissProgressDialog(CoinChargeActivity.this);
                switch (type) {
                    case NEED_RESTORE:
                        // A paid purchase waits for its coins: confirming sends it to the server.
                        if (isFinishing() || dialog != null) return;
                        // The positive button clears the slot and shows the progress dialog before
                        // confirming, so the wait is visible until the result callback dismisses
                        // it.
                        dialog = CommonVariable.getInstance().showTwoButtonDialog(CoinChargeActivity.this,
                                R.string.coin_charge_restore_title, R.string.coin_charge_restore_message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog = null;
                                        onBillingWait();
                                        result.onConfirm();
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog = null;
                                        // Declining releases the busy flag that purchase set, or
                                        // no later purchase could start.
                                        billingLogic.busy = false;
                                    }
                                });
                        dialog.show();
                        break;
                    case ALREADY_OWNED:
                        showDialog(R.string.coin_charge_already_owned_title, R.string.coin_charge_already_owned_message, null);
                        break;
                    default:
                        showDialog(R.string.coin_charge_failed_title, R.string.coin_charge_failed_message, null);
                        break;
                }
            }
        });
    }

    /**
     * The coins or the price list could not be loaded: the screen closes after the message.
     */
    @Override
    public void onBillingClose() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonVariable.getInstance().dismissProgressDialog(CoinChargeActivity.this);
                showDialog(R.string.connection_error_dialog_title, R.string.connection_error_dialog_message, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
    }
    // endregion

    public void showCoin() {
        // The count is read from the shared user data at call time, so this is called again after
        // every credit.
        coinText.setText(getString(R.string.coin_count, MainUserData.getInstance().coin));
    }

    /**
     * The store's price when it has the product, else the server's price for the user's language.
     */
    public String priceText(GpMaster product, SkuDetails details) {
        // Example: a store price string is shown as is. Otherwise a Japanese user sees price_ja
        // 120 as "¥120", and others see price_en 1.5 as "$1.50".
        if (details != null) {
            return details.price;
        }
        if (MainUserData.getInstance().locale == MainUserData.Locale.ja_JP) {
            return String.format(Locale.JAPAN, "¥%d", product.getPrice_ja());
        }
        return String.format(Locale.US, "$%.2f", product.getPrice_en());
    }

    public void showDialog(int titleId, int messageId, final Runnable afterClose) {
        // A message that arrives while another dialog is open is dropped, not queued.
        if (isFinishing() || dialog != null) return;
        dialog = CommonVariable.getInstance().showConfirmDialog(this, titleId, messageId, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog = null;
                if (afterClose != null) {
                    afterClose.run();
                }
            }
        });
        dialog.show();
    }

    /**
     * Starts the purchase of one product: owned but unconsumed purchases are looked for first
     * (RestoreCallback then buys or offers the restore). The logic stays busy until the purchase
     * ends, so one purchase runs at a time.
     */
    public void purchase(GpMaster product) {
        // The product map translates the integer id into the store product id. A missing map or
        // entry leaves productId null and nothing happens.
        Map<Integer, String> productMap = billingLogic.getProductMap();
        String productId = productMap == null ? null : productMap.get(product.getId());
        BillingManager manager = (BillingManager) getBillingState();
        // The busy check makes taps during a running purchase do nothing.
        if (productId == null || manager == null || billingLogic.busy) {
            return;
        }
        // Set before any asynchronous step, so a second tap cannot slip in. It is cleared again
        // only when the purchase ends or the restore is declined.
        billingLogic.busy = true;
        // A new listener is attached for each purchase, bound to the same billingLogic.
        manager.listener = new app.welvorix.callback.BillingListener(billingLogic);
        onBillingWait();
        BillingHelper helper = manager.iabHelper;
        // RestoreCallback receives the owned purchases and decides between buying productId and
        // offering the restore.
        RestoreCallback restoreCallback = new RestoreCallback(manager, manager.listener, productId);
        if (helper.setupDone) {
            // The inventory query is asynchronous. Its result reaches restoreCallback through the
            // adapter.
            helper.connection.queryInventory(false, null, new InventoryCallbackAdapter(helper, restoreCallback));
        } else {
            // Without the billing service nothing is owned; the purchase call reports the setup error.
            restoreCallback.onRestoreFinished(new ArrayList<Purchase>());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_charge);
        setupToolbarWithNavigation(getString(R.string.coin_charge_title));

        coinText = (TextView) findViewById(R.id.coinText);
        ListView productList = (ListView) findViewById(R.id.productList);
        productAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        productList.setAdapter(productAdapter);
        productList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight into products because the adapter was filled in the same
                // order.
                purchase(products.get(position));
            }
        });
        showCoin();

        // A new billing manager binds the billing service for this screen.
        CommonVariable.getInstance().resetBilling(this, billingLogic);
        // The logic is set before the view and before the requests, so the first answers already
        // find it.
        chargeHandler.billingLogic = billingLogic;
        chargeHandler.setView(this);
        chargeHandler.requestCoinCharge();
        chargeHandler.requestPriceList();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog cannot outlive the visible screen. It comes back with the next
        // onBillingWait.
        CommonVariable.getInstance().dismissProgressDialog(this);
    }

    @Override
    public void onDestroy() {
        // The view is detached first, so late handler answers no longer reach a destroyed
        // activity, and the open dialog is closed so it does not leak.
        chargeHandler.setView(null);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
