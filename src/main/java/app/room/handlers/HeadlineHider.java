package app.room.handlers;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import app.storage.Log;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;

/**
 * ヘッドライン（通知バー）を下にスライドアウトさせるアニメーション。
 */
public class HeadlineHider implements Runnable {

    public final RoomActivity activity;

    public HeadlineHider(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.animationState == RoomActivity.AnimationState.SHOW) {
            // アニメーションを動かす(下にスライドアウト)
            // 実行中のアニメーションがあれば、その位置から始める
            float start = 0.0f;
            if (activity.animator != null && activity.animator.isStarted()) {
                start = (Float)activity.animator.getAnimatedValue();
                activity.animator.cancel();
            }
            activity.animator = ObjectAnimator.ofFloat(activity.headlineView, "translationY", start, activity.headlineView.getHeight());
            activity.animator.setDuration(500);
            activity.animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn("RoomActivity", "headlineOut onAnimationStart");
                    }
                    activity.animationState = RoomActivity.AnimationState.HIDE;
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn("RoomActivity", "headlineOut onAnimationEnd");
                    }
                    activity.headlineView.setVisibility(View.INVISIBLE);
                    activity.animator = null;
                    if (activity.hideAnimator != null && !activity.hideAnimator.isStarted()) {
                        activity.hideAnimator.start();
                    }
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn("RoomActivity", "headlineOut onAnimationCancel");
                    }
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (Log.isEnabled()) {
                        Log.warn("RoomActivity", "headlineOut onAnimationRepeat");
                    }
                }
            });
            activity.animator.start();
        }
    }
}
