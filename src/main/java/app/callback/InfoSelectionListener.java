/*
 * Receives the two document texts as plain strings, switches between InformationLogic.SCREEN
 * values, and goes back.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.InformationLogic;

/**
 * The information screen: terms of use, privacy policy and the other information pages.
 */
public interface InfoSelectionListener {

    void setTermsOfUse(String text);

    void setPrivacyPolicy(String text);

    void showScreen(InformationLogic.SCREEN screen);

    void goBack();
}
