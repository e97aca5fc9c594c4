/*
 * Scenes are given as LoginLogic.SCREEN values, and the title and sub texts are set separately as
 * plain strings.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.LoginLogic;

/**
 * The login screen: it switches between its scenes and shows the texts the server sends for
 * them.
 */
public interface ScreenListener {

    void showScreen(LoginLogic.SCREEN screen);

    void setTitleText(String text);

    void setSubText(String text);
}
