/*
 * Moving screen whose switch and button drive a MovingLogic that issues a moving id and reports
 * errors back through MovingListener. When an id is issued, it is shown and a Timer starts. Each
 * tick of that Timer runs an ExpirationUpdater on the UI thread, which advances elapsedMillis and
 * refreshes the countdown, or cancels the Timer and unchecks the switch at expiry. Once the window
 * first has focus, the button is sized to the layout height. If the switch is off, the id area is
 * hidden. onDestroy stops the Timer and detaches the listener.
 */
package com.veldevo.welvorix.android.task.main.tab.others.account.moving;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.callback.MovingListener;
import app.others.moving.MovingCheckedListener;
import app.others.moving.SegmentToggleListener;
import app.storage.Log;


import com.veldevo.welvorix.android.AllBaseActivity;
import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.user.CommonVariable;
import com.veldevo.welvorix.core.logic.MovingLogic;

import java.util.Timer;
import androidx.appcompat.app.AlertDialog;

public class MovingActivity extends AllBaseActivity implements MovingListener {
    public MovingLogic logic = new MovingLogic();

    public ValueAnimator animator = null;
    public Timer expirationTimer = null;


    /**
     * Milliseconds since the id was issued. It is set by onMovingIdIssued and raised by 1000 on
     * each tick.
     */
    public long elapsedMillis = -1;
    /**
     * Non-null while an error dialog is open, so further errors are ignored until its click
     * listener clears it.
     */
    public AlertDialog errorDialog = null;


    /**
     * Makes the sizing in onWindowFocusChanged happen only once, however often focus changes.
     */
    public boolean layoutMeasured = false;

    public SwitchCompat segmentedControl = null;
    public Button movingButton = null;
    public TextView movingIdView = null;
    public TextView expirationView = null;

    /**
     * Layout height is only real after a layout pass, which is why this runs from
     * onWindowFocusChanged and not onCreate.
     */
    public final void applyButtonHeight() {
        RelativeLayout layout = this.findViewById(R.id.moving_layout);

        int height = layout.getHeight();

        Button button = this.findViewById(com.veldevo.welvorix.android.R.id.moving_button);
        button.setHeight(height);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(com.veldevo.welvorix.android.R.layout.activity_moving);

        this.logic.setListener(this);
        this.setupToolbarWithNavigation(getString(com.veldevo.welvorix.android.R.string.moving_title));

        movingButton = this.findViewById(com.veldevo.welvorix.android.R.id.moving_button);
        movingButton.setOnClickListener(new SegmentToggleListener(this));

        segmentedControl = this.findViewById(R.id.segmented_control);
        segmentedControl.setOnCheckedChangeListener(new MovingCheckedListener(this));

        movingIdView = this.findViewById(R.id.moving_id);
        movingIdView.setText(" ");
        expirationView = this.findViewById(com.veldevo.welvorix.android.R.id.moving_id_expiration);
        // Shows a zero countdown (0 minutes, 0 seconds) until an id is issued.
        expirationView.setText(this.getString(com.veldevo.welvorix.android.R.string.moving_id_expiration, new Object[] { 0,0 }));
    }

    @Override
    public void onDestroy() {
        if(Log.isEnabled()) {
            Log.warn("MovingActivity", "onDestroy");
        }

        // Cancelling stops further ticks from posting updates to a destroyed activity.
        if(this.expirationTimer != null) {
            this.expirationTimer.cancel();
            this.expirationTimer = null;
        }

        // Detaching makes onOptionsItemSelected's null check skip onMovingDone.
        this.logic.setListener(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            MovingListener listener = this.logic.listener;
            if(listener != null) listener.onMovingDone();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // size the button and hide the id area once, after the first layout pass
        if(layoutMeasured == false) {
            this.applyButtonHeight();

            SwitchCompat control = this.findViewById(R.id.segmented_control);
            if(!control.isChecked()) {
                LinearLayout layout = this.findViewById(R.id.moving_id_layout);
                layout.setVisibility(LinearLayout.GONE);
            }

            layoutMeasured = true;
        }
    }

    @Override
    public void onMovingIdIssued(final String movingId, final long expireTime, long elapsedMillis, boolean isReloading) {
        // Marks moving as started before the id and countdown are shown.
        logic.startMoving(true);

        // Seeds the countdown with how much of the id's lifetime has already passed.
        this.elapsedMillis = elapsedMillis;

        // Posting keeps the text change on the UI thread, whatever thread calls this.
        this.runOnUiThread(new Runnable() {
            public void run() {
                movingIdView.setText(movingId);
            }
        });

        // check if timer is already getting started
        if(this.expirationTimer != null) {
            this.expirationTimer.cancel();
            this.expirationTimer = null;
        }

        // start a timer that updates the expiration every second
        this.expirationTimer = new Timer();
        // A zero delay makes the first tick immediate, then one tick follows every 1000 ms at a
        // fixed rate.
        this.expirationTimer.scheduleAtFixedRate(new ExpirationTask(this, expireTime), 0, 1000);
    }

    @Override
    public void onMovingError(MovingLogic.ERROR_TYPE errorType) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                int titleID = 0;
                int messageID = 0;
                View.OnClickListener listener = null;

                // A finishing activity should not show a dialog.
                if (MovingActivity.this.isFinishing()) {
                    return;
                }

                // check if dialog is already open
                if(MovingActivity.this.errorDialog != null) {
                    return;
                }

                // Ordinal 0 sets the connection-error strings and a listener that clears
                // errorDialog and unchecks the switch, so a new error can open a dialog again.
                switch(errorType.ordinal()) {
                    case 0:
                        titleID = R.string.connection_error_dialog_title;
                        messageID = R.string.add_friend_create_onetime_dialog_error;
                        listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                errorDialog = null;
                                segmentedControl.setChecked(false);
                            }
                        };
                        break;
                }

                errorDialog = CommonVariable.getInstance().showConfirmDialog(MovingActivity.this, titleID, messageID, listener);
                errorDialog.show();
            }
        });
    }

    @Override
    public void onMovingDone() {
        this.finish();
    }

    /**
     * Measures the layout at up to maxWidth wide with unconstrained height, and returns the height
     * it needs.
     */
    public static int measureHeight(MovingActivity activity, LinearLayout layout, int maxWidth) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return layout.getMeasuredHeight();
    }
}
