/*
 * Reacts to the switch on the moving screen. It animates the height of the moving-id panel between
 * 0 and its measured height, over 300 ms. Turning it on also posts a request to the ONE_TIME_ID
 * endpoint, whose result goes to MovingCallbackTask. The activity's animator field is shared
 * across calls, so a new toggle starts from the point the previous animation had reached. The
 * panel becomes visible at the start of an expand and is removed from layout at the end of a
 * collapse; applyButtonHeight runs after each of those visibility changes.
 */
package app.others.moving;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.welvorix.callback.MovingCallbackTask;
import app.model.VersionCheckListenerManager;
import app.net.ApiEndpoints;
import app.net.AsyncPostRequest;
import app.net.ImageRequest;
import app.net.PostRequest;
import app.net.RequestFactory;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.account.moving.MovingActivity;
import com.veldevo.welvorix.core.MainUserData;

import org.json.JSONException;
import org.json.JSONObject;

public class MovingCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final MovingActivity activity;

    public MovingCheckedListener(MovingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.mainLayout);

        final LinearLayout movingIdLayout = (LinearLayout) activity.findViewById(R.id.moving_id_layout);

        // The full panel height is measured against the main layout's current width, so it matches
        // the width the panel will have on screen.
        final int measuredHeight = MovingActivity.measureHeight(activity, movingIdLayout, layout.getWidth());

        float startValue = 0;
        ValueAnimator animator1 = activity.animator;
        if (animator1 != null)
        {
            // Read before end(), because end() jumps the value to its final point. For example, a
            // collapse stopped at 0.4 and toggled back on runs from 0.4 to 1 instead of jumping.
            startValue = (float) animator1.getAnimatedValue();

            // end() still runs the old listeners' onAnimationEnd. An old collapse therefore sets
            // the panel to GONE here, and the new expand's onAnimationStart shows it again.
            activity.animator.end();

            // Cleared after end() so the old listeners cannot fire again from this animator.
            activity.animator.removeAllListeners();
        }

        float endValue = isChecked ? 1 : 0;

        if (isChecked)
        {
            // The request is sent only when a logic listener is present; the animation runs either
            // way.
            if (activity.logic.listener != null)
            {
                PostRequest postRequest = RequestFactory.createPostRequest(
                        new MovingCallbackTask(
                                activity.logic
                        )
                );

                // Reset to empty before the request is sent, so the key from any earlier request
                // is not kept.
                activity.logic.roomKey = "";

                JSONObject bodyObject = new JSONObject();
                try {
                    bodyObject.put("user_id", MainUserData.getInstance().userId);

                    bodyObject.put("type", 1);

                    bodyObject.put("res_code", 1);

                    VersionCheckListenerManager.addCommonParams(bodyObject);

                } catch (JSONException dummy) {
                    throw new RuntimeException(dummy);
                }
                // Same pattern as the other POSTs: the body is serialized, then sent through the
                // AsyncPostRequest cast.
                ImageRequest imageRequest = ApiEndpoints.ONE_TIME_ID;
                String body = bodyObject.toString();
                ((AsyncPostRequest) postRequest).execute(imageRequest, body);
            }
        }

        // Replaces the shared animator so the next toggle can read and stop this one.
        activity.animator = ValueAnimator.ofFloat(startValue, endValue);
        activity.animator.setDuration(300);

        activity.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        /* UIの制御処理を行う */
                        ViewGroup.LayoutParams params = movingIdLayout.getLayoutParams();
                        float f = (float) animation.getAnimatedValue();
                        // Height scales linearly with the animated fraction: a measured 240 px at
                        // f = 0.5 gives 120 px.
                        params.height = (int)(measuredHeight * f);
                        movingIdLayout.setLayoutParams(params);
                    }
                });
            }
        });

        activity.animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is set at the start of an expand, so the panel can be seen while it
                // grows from 0.
                if (isChecked)
                {
                    //表示状態にする
                    movingIdLayout.setVisibility(View.VISIBLE);
                    activity.applyButtonHeight();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Collapse removes the panel from layout only after the height reaches 0, so the
                // shrink can be seen.
                if (!isChecked) {
                    //非表示状態にする
                    movingIdLayout.setVisibility(View.GONE);
                    activity.applyButtonHeight();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}
        });

        activity.animator.start();
    }
}
