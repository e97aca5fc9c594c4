/*
 * Callbacks for the FAQ screens: switch to a FAQLogic.SCREEN, show QuizItem entries, and handle
 * back and close.
 */
package app.callback;

import app.welvorix.data.QuizItem;
import com.veldevo.welvorix.core.logic.FAQLogic;

public interface FAQListener {
    void onFAQBack();
    void showFAQScreen(FAQLogic.SCREEN screen);
    void showFAQItems(QuizItem[] items);
    void onFAQClose();
}
