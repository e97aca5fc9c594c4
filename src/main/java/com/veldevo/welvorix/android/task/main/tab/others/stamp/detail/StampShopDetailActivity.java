/*
 * Shows one shop stamp for a StampDetailLogic handed over by LogicManager id. The logic drives
 * this screen through StampDetailView. showStamp fills the texts and, for a new stamp id, starts
 * the cover and frame downloads. Each frame arrives through StampDownloadCallback, and a 200 ms
 * timer task keeps the progress current. Buying posts to the server, and StampDetailCallback
 * reports back through showStamp or showError. The gift and taste screens get the same logic under
 * a fresh id. Fields under the logic's lock (timer, cache, count, search texts) are also touched
 * by other threads.
 */
package com.veldevo.welvorix.android.task.main.tab.others.stamp.detail;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.base.AppBaseActivity;
import app.callback.StampDetailView;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.PostRequest;
import app.net.RequestFactory;
import app.welvorix.callback.ImageManager;
import app.welvorix.callback.LogicManager;
import app.welvorix.callback.StampDetailCallback;
import app.welvorix.callback.StampDetailTimerTask;
import app.welvorix.callback.StampDownloadCallback;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.coin.CoinChargeActivity;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.gift.StampShopPresentActivity;
import com.veldevo.welvorix.android.task.main.tab.others.stamp.detail.taste.StampShopTasteActivity;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.MainUserData;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One stamp of the shop: its picture and frames, its author and price, and what can be done with
 * it (buy it with coins, give it to a friend, find stamps of the same taste or author). It is the
 * main view of the shared StampDetailLogic from onCreate until onDestroy.
 */
public class StampShopDetailActivity extends AppBaseActivity implements StampDetailView {

    /**
     * Null when the handed-over id did not resolve. onResume and onDestroy check for that.
     */
    public StampDetailLogic detailLogic = null;
    /**
     * The id whose frames are loaded, -1 before the first. It keeps a repeated showStamp from
     * reloading.
     */
    public long shownStampId = -1L;
    /**
     * The single open dialog. Buttons and onPause clear it.
     */
    public AlertDialog dialog = null;

    public ImageView stampImage;
    public TextView nameText;
    public TextView authorText;
    public TextView gistText;
    public TextView priceText;
    public TextView coinText;
    public ProgressBar frameProgress;
    public LinearLayout frameList;
    public Button buyButton;

    // region implements StampDetailView
    @Override
    public void close() {
        finish();
    }

    @Override
    public void moveToScene(StampDetailLogic.NEXT_SCENE next) {
        Intent intent;
        switch (next) {
            case COIN_CHARGE:
                intent = new Intent(this, CoinChargeActivity.class);
                // The coin screen works on its own and gets no logic.
                break;
            case STAMP_PRESENT:
                intent = new Intent(this, StampShopPresentActivity.class);
                // A fresh LogicManager id on every move, because the receiving screen unregisters
                // the id it reads.
                intent.putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(detailLogic));
                break;
            default:
                // Every other scene, such as TASTE_SEARCH, opens the taste screen.
                intent = new Intent(this, StampShopTasteActivity.class);
                intent.putExtra("stamp_detail_logic", LogicManager.instance.registerLogic(detailLogic));
                break;
        }
        startActivity(intent);
    }

    @Override
    public void showStamp(final StampData stamp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress dialog closes even when no stamp came back, such as after a
                // purchase without a result.
                CommonVariable.getInstance().dismissProgressDialog(StampShopDetailActivity.this);
                if (stamp == null || isFinishing()) {
                    return;
                }
                bindStamp(stamp);
                // A purchase shows the same stamp again: its frames are already here.
                if (stamp.getId() != shownStampId) {
                    // Recorded before loading, so a quick second call for the same stamp does
                    // nothing.
                    shownStampId = stamp.getId();
                    loadImages(stamp);
                }
            }
        });
    }

    @Override
    public void showImages(final ArrayList<Integer> orders, final ArrayList<byte[]> images) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each call rebuilds the row from the full list, so duplicate frames never pile
                // up.
                frameList.removeAllViews();
                // 64 dp in pixels. Example: density 2.0 gives 128 px squares.
                int size = (int) (64 * getResources().getDisplayMetrics().density);
                for (byte[] image : images) {
                    ImageView frame = new ImageView(StampShopDetailActivity.this);
                    frame.setImageBitmap(BitmapFactory.decodeByteArray(image, 0, image.length));
                    frameList.addView(frame, new LinearLayout.LayoutParams(size, size));
                }
                // The spinner only hides once as many frames as the stamp has are shown. A partial
                // list keeps it running.
                if (images.size() >= detailLogic.getStampSize()) {
                    frameProgress.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void update() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int size = detailLogic.getStampSize();
                // Example: size 8 and unusedCount 5 show 5 of 8 with the bar visible. A count of 9
                // is capped at 8 and the bar hides.
                int loaded = Math.min(detailLogic.unusedCount, size);
                frameProgress.setMax(size);
                frameProgress.setProgress(loaded);
                frameProgress.setVisibility(loaded < size ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void showError(final StampDetailLogic.ERROR_TYPE error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonVariable.getInstance().dismissProgressDialog(StampShopDetailActivity.this);
                // A second error while a dialog is open is dropped.
                if (isFinishing() || dialog != null) return;
                // Every one-button error dialog only frees the dialog slot.
                View.OnClickListener close = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog = null;
                    }
                };
                switch (error) {
                    case COIN_NOT_ENOUGH:
                        // Too few coins: the dialog offers the coin charge screen.
                        dialog = CommonVariable.getInstance().showTwoButtonDialog(StampShopDetailActivity.this,
                                R.string.stamp_detail_regist_not_enough_error_title,
                                R.string.stamp_detail_regist_not_enough_error_message,
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog = null;
                                        // The slot is cleared before leaving, so the dialog does
                                        // not block the next one.
                                        detailLogic.navigateTo(StampDetailLogic.NEXT_SCENE.COIN_CHARGE);
                                    }
                                }, close);
                        break;
                    case ALREADY_HAVE:
                        dialog = CommonVariable.getInstance().showConfirmDialog(StampShopDetailActivity.this,
                                R.string.stamp_detail_regist_already_have_error_title,
                                R.string.stamp_detail_regist_already_have_error_message, close);
                        break;
                    case CANNOT_USE:
                        dialog = CommonVariable.getInstance().showConfirmDialog(StampShopDetailActivity.this,
                                R.string.stamp_detail_regist_cannot_use_title,
                                R.string.stamp_detail_regist_cannot_use_message, close);
                        break;
                    default:
                        dialog = CommonVariable.getInstance().showConfirmDialog(StampShopDetailActivity.this,
                                R.string.connection_error_dialog_title,
                                R.string.connection_error_dialog_message, close);
                        break;
                }
                dialog.show();
            }
        });
    }
    // endregion

    /**
     * Texts and buttons for the stamp; an owned stamp cannot be bought again.
     */
    public void bindStamp(StampData stamp) {
        nameText.setText(stamp.getName());
        authorText.setText(getString(R.string.stamp_detail_author, stamp.getAuthor()));
        gistText.setText(stamp.getGist());
        // A price of 0 is shown as free, and anything else as a coin amount.
        if (stamp.getPriceJa() == 0) {
            priceText.setText(R.string.stamp_price_free);
        } else {
            priceText.setText(getString(R.string.stamp_price_coin, stamp.getPriceJa()));
        }
        coinText.setText(getString(R.string.coin_count, MainUserData.getInstance().coin));
        // Ownership comes from the logic, not from the stamp, so onResume calls this again to
        // refresh the button.
        boolean owned = detailLogic.hasStamp();
        buyButton.setEnabled(!owned);
        buyButton.setText(owned ? R.string.stamp_detail_owned : R.string.stamp_detail_buy);
    }

    /**
     * The cover picture, then every frame; the logic collects the frames in order and the timer
     * shows the progress until the last one has arrived.
     */
    public void loadImages(StampData stamp) {
        // The cover loads through Picasso, separately from the frames.
        Picasso.get().load(ImageManager.getInstance().getStampPath(stamp.getId())).fit().into(stampImage);
        frameList.removeAllViews();
        // Under the logic's lock, because the running timer task and download callbacks share the
        // timer, cache and count. The old timer is cancelled so two tasks never run at once.
        synchronized (detailLogic) {
            if (detailLogic.refreshTimer != null) {
                detailLogic.refreshTimer.cancel();
                detailLogic.refreshTimer = null;
            }
            detailLogic.imageCache.clear();
            detailLogic.unusedCount = 0;
        }
        // A stamp without frames needs no timer and no downloads.
        if (stamp.getSize() <= 0) {
            frameProgress.setVisibility(View.GONE);
            return;
        }
        frameProgress.setVisibility(View.VISIBLE);
        detailLogic.refreshTimer = new Timer();
        // Runs at once and then every 200 ms until it is cancelled here, by the next load or by
        // onDestroy.
        detailLogic.refreshTimer.schedule(new StampDetailTimerTask(detailLogic), 0, 200);
        for (int i = 0; i < stamp.getSize(); i++) {
            // Frames are numbered from 1 on the server side, while the callback gets the 0-based
            // index: frame 1 goes to slot 0.
            ImageManager.getInstance().loadStampFrameImage(stamp.getId(), i + 1, new StampDownloadCallback(detailLogic, i));
        }
    }

    /**
     * Buys the stamp with the user's coins; StampDetailCallback shows the result.
     */
    public void buyStamp() {
        // Closed again by showStamp or showError when the answer comes, or by onPause.
        CommonVariable.getInstance().showProgressDialog(this);
        PostRequest request = RequestFactory.createPostRequest(new StampDetailCallback(detailLogic));
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", MainUserData.getInstance().userId);
            json.put("stamp_id", detailLogic.stamp.getId());
            json.put("res_code", 1);
            // The common parameters are added to the same body before it is sent.
            VersionCheckListenerManager.addCommonParams(json);
        } catch (JSONException e) {
            // JSONObject.put only throws here for invalid values, and that case is turned into a
            // crash rather than a silent non-request.
            throw new RuntimeException(e);
        }
        ((AsyncPostRequest) request).execute(ApiEndpoints.BUY_STAMP, json.toString());
    }

    /**
     * The taste screen searches by nameText, or by descriptionText (the author) when nameText is
     * null.
     */
    public void searchSimilar(String taste, String author) {
        // Both texts are set together under the lock, so the taste screen never reads a half-set
        // pair.
        synchronized (detailLogic) {
            detailLogic.nameText = taste;
            detailLogic.descriptionText = author;
        }
        // Example: the author button passes taste null, so the taste screen searches by author.
        detailLogic.navigateTo(StampDetailLogic.NEXT_SCENE.TASTE_SEARCH);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back goes through the logic, which closes the gift screen first when one is open.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            detailLogic.goBack();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_detail);

        // The logic is handed over as a LogicManager id and unregistered right after lookup.
        int logicId = getIntent().getIntExtra("stamp_detail_logic", -1);
        // A missing extra gives -1, and the logic stays null.
        if (logicId != -1) {
            detailLogic = (StampDetailLogic) LogicManager.instance.getLogic(logicId);
            LogicManager.instance.unregisterLogic(logicId);
        }
        if (detailLogic == null || detailLogic.stamp == null) {
            // Cleared so onResume and onDestroy skip a logic without a stamp.
            detailLogic = null;
            resetApplication();
            return;
        }

        setupToolbarWithNavigation(getString(R.string.stamp_detail_title));
        stampImage = (ImageView) findViewById(R.id.stampMainImage);
        nameText = (TextView) findViewById(R.id.stampName);
        authorText = (TextView) findViewById(R.id.stampAuthor);
        gistText = (TextView) findViewById(R.id.stampGist);
        priceText = (TextView) findViewById(R.id.stampPrice);
        coinText = (TextView) findViewById(R.id.coinText);
        frameProgress = (ProgressBar) findViewById(R.id.frameProgress);
        frameList = (LinearLayout) findViewById(R.id.frameList);
        buyButton = (Button) findViewById(R.id.buyButton);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while any dialog is open do nothing.
                if (dialog != null) return;
                dialog = CommonVariable.getInstance().showTwoButtonDialog(StampShopDetailActivity.this,
                        R.string.stamp_detail_regist_check_title,
                        R.string.stamp_detail_regist_check_message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog = null;
                                // The slot is freed first, so errors from the purchase can show
                                // their own dialog.
                                buyStamp();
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
        findViewById(R.id.presentButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logic decides the move and calls moveToScene back.
                detailLogic.navigateTo(StampDetailLogic.NEXT_SCENE.STAMP_PRESENT);
            }
        });
        findViewById(R.id.tasteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSimilar(detailLogic.stamp.taste, detailLogic.stamp.getAuthor());
            }
        });
        findViewById(R.id.authorButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchSimilar(null, detailLogic.stamp.getAuthor());
            }
        });

        // Attached before the first showStamp, so a stamp chosen later on another screen is shown
        // here too.
        detailLogic.setView(this);
        // Fills the screen at once from the stamp the logic already holds.
        showStamp(detailLogic.stamp);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The taste screen brings this screen back with the logic it already shares; its new
        // stamp came through showStamp, and the handed-over id is only released.
        int logicId = intent.getIntExtra("stamp_detail_logic", -1);
        if (logicId != -1) {
            // Releasing the id keeps the handed-over registration from staying in LogicManager.
            LogicManager.instance.unregisterLogic(logicId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (detailLogic == null) {
            return;
        }
        // Coming back to the front allows the next scene change again; coins may have changed.
        detailLogic.navigating = false;
        if (detailLogic.stamp != null) {
            // Refreshes the coin count and the buy button, since a purchase or a charge may have
            // happened elsewhere.
            bindStamp(detailLogic.stamp);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonVariable.getInstance().dismissProgressDialog(this);
        // The dismissed dialog's buttons never ran, so the slot is freed here.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        if (detailLogic != null) {
            // The view is detached before the timer stops, so a last tick or download does not
            // update this screen.
            detailLogic.setView(null);
            synchronized (detailLogic) {
                if (detailLogic.refreshTimer != null) {
                    detailLogic.refreshTimer.cancel();
                    detailLogic.refreshTimer = null;
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Home takes the same route as the back key.
            detailLogic.goBack();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
