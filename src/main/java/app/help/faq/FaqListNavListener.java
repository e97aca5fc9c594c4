/*
 * Handles a tapped link span by switching the FAQ activity's logic back to the FAQ list screen;
 * nothing happens while that logic is null.
 */
package app.help.faq;

import app.ui.common.SpanClickListener;

import com.veldevo.welvorix.android.task.main.tab.others.help.FAQActivity;
import com.veldevo.welvorix.core.logic.FAQLogic;

public class FaqListNavListener implements SpanClickListener {

    public final FAQActivity activity;

    public FaqListNavListener(FAQActivity activity) {
        this.activity = activity;
    }

    /**
     * The span position is ignored, so every span wired here leads to the same screen.
     */
    @Override
    public void onSpanClicked(int position) {
        if(activity.logic != null) {
            activity.logic.showScreen(FAQLogic.SCREEN.FAQ_LIST);
        }
    }
}
