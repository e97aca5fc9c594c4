/*
 * The next scene is given as a PaintSettingLogic.NEXT_SCENE value; going back takes no argument.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.PaintSettingLogic;

/**
 * The paint settings screen: it goes to the next scene or back.
 */
public interface NavigationListener {

    void navigate(PaintSettingLogic.NEXT_SCENE next);

    void onBack();
}
