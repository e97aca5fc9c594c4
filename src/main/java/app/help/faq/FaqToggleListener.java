/*
 * Animates a FAQ row open or closed when it is tapped, keeping the adapter's answerExpanded flag
 * in step with the animation. It shares state with FAQActivity. listLoading blocks further taps
 * until the animation chain ends, and positionMap keeps each row's collapsed height. selectedIndex
 * carries the measured expanded height. Expanding flips the flag and shows the answer when the
 * animation starts, while collapsing does both when it ends.
 */
package app.help.faq;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.animation.HeightAnimation;
import app.storage.Log;

import com.veldevo.welvorix.android.R;
import com.veldevo.welvorix.android.task.main.tab.others.help.FAQActivity;

public class FaqToggleListener implements android.widget.AdapterView.OnItemClickListener {

    public final FAQActivity activity;

    public FaqToggleListener(FAQActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
        // Taps are dropped while an animation runs; listLoading is cleared only when the last
        // animation in the chain ends.
        if(activity.listLoading) {
            return;
        }

        activity.listLoading = true;

        int now = view.getHeight();
        // Both heights start at the row's current height; other becomes the target height.
        int other = view.getHeight();
        final boolean expanding = !activity.faqAdapter.answerExpanded[position];

        final LinearLayout answerLayout = view.findViewById(R.id.faqAnswerLayout);
        final ImageView indicator = view.findViewById(R.id.openCloseIndicator);

        if(expanding) {   // being expanded
            Drawable d = activity.getDrawable(R.drawable.news_close);
            indicator.setImageDrawable(d);
            // The expand target adds the answer layout's measured height at the row's width, and
            // the collapsed height is saved for the later collapse. For example, a 120 px row with
            // a 200 px answer targets 320.
            other += FAQActivity.measureLayoutHeight(activity, answerLayout, view.getWidth());
            activity.positionMap.put(position, now);
        } else {  // being collapsed
            Drawable d = activity.getDrawable(R.drawable.news_open);
            indicator.setImageDrawable(d);
            // Collapsing targets the height recorded when this row was expanded.
            other = activity.positionMap.get(position);
        }

        if(Log.isEnabled()) Log.warn(TAG, "HeightAnimation: " + now + " to " + other);
        final int finalOther = other;
        final HeightAnimation heightAnimation = new HeightAnimation(view, now, other);
        heightAnimation.setDuration(300);
        heightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {
                // The flag flips and the answer becomes visible before growth starts, then the
                // whole row is measured. selectedIndex holds that measured row height, not an
                // index.
                if(expanding) {
                    activity.faqAdapter.answerExpanded[position] = !activity.faqAdapter.answerExpanded[position];
                    answerLayout.setVisibility(View.VISIBLE);
                    activity.selectedIndex = FAQActivity.measureLayoutHeight(activity, (LinearLayout)view, view.getWidth());
                    // the measured target height differs, a second animation follows at the end
                    if(activity.selectedIndex != finalOther) {
                        heightAnimation.cancel();
                    }
                }
            }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) {
                // Collapsing hides the answer only after the shrink has finished, then accepts
                // taps again.
                if(!expanding) {
                    activity.faqAdapter.answerExpanded[position] = !activity.faqAdapter.answerExpanded[position];
                    answerLayout.setVisibility(View.GONE);
                    activity.listLoading = false;
                } else {
                    // If the measured height differed from the first target, a second animation
                    // runs from the starting height to the measured one, for example 120 to 340
                    // after a target of 320. Its end clears listLoading.
                    if(activity.selectedIndex != finalOther) {
                        final HeightAnimation secondAnimation = new HeightAnimation(view, now, activity.selectedIndex);
                        secondAnimation.setDuration(300);
                        secondAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {if(Log.isEnabled()) Log.warn(TAG, "secondAnimation:start");}
                            @Override
                            public void onAnimationRepeat(Animation animation) { }
                            @Override
                            public void onAnimationEnd(Animation animation) {if(Log.isEnabled()) Log.warn(TAG, "secondAnimation:end");activity.listLoading = false;}
                        });
                        activity.mainLayout.startAnimation(secondAnimation);
                    } else {
                        activity.listLoading = false;
                    }
                }
            }
        });

        activity.mainLayout.startAnimation(heightAnimation);
    }


    private final static String TAG = "FAQActivity";
}
