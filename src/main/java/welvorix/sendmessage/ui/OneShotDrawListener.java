/*
 * Moves the stamp pager to a chosen page on the first draw after registration, then unregisters
 * itself from the stampTabs view tree observer.
 */
package welvorix.sendmessage.ui;

import android.view.ViewTreeObserver;

import com.veldevo.welvorix.android.task.main.tab.rooms.sendmessage.SendMessageActivity;

/**
 * 初回描画時に一度だけタブ選択を反映し、その後自身を登録解除するリスナー.
 */
public class OneShotDrawListener implements ViewTreeObserver.OnDrawListener {
    public final SendMessageActivity activity;
    public final ViewTreeObserver.OnDrawListener drawListener;
    public final int pageIndex;
    public boolean handled;

    public OneShotDrawListener(final SendMessageActivity activity, final int pageIndex) {
        this.activity = activity;
        this.pageIndex = pageIndex;
        // Lets the posted Runnable below name this listener, since inside that anonymous class
        // this means the Runnable.
        this.drawListener = this;
        handled = false;
    }

    public void onDraw() {
        if (handled) {
            return;
        }

        // Set first so any draws before the posted removal runs do nothing.
        handled = true;
        activity.stampViewPager.setCurrentItem(pageIndex, false);

        // 登録解除は描画処理の外で行う
        activity.stampTabs.post(new Runnable() {
            @Override
            public void run() {
                // Removal only matches if this listener was added to the stampTabs observer;
                // removing an OnDrawListener inside onDraw throws IllegalStateException.
                activity.stampTabs.getViewTreeObserver().removeOnDrawListener(drawListener);
            }
        });
    }
}
