/*
 * One call is made per choice, with the scene given as a NotifySettingLogic.NEXT_SCENE value.
 */
package app.callback;

import com.veldevo.welvorix.core.logic.NotifySettingLogic;

/**
 * Callback of the notification settings menu: opens the chosen scene.
 */
public interface SceneListener {
    void onNextScene(NotifySettingLogic.NEXT_SCENE next);
}
