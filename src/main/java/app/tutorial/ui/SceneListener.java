/*
 * Callback that receives the scene type once a tutorial sequence reaches its end.
 */
package app.tutorial.ui;

import com.veldevo.welvorix.core.logic.TutorialLogic;

public interface SceneListener {
    public void onSceneFinished(TutorialLogic.SCENE_TYPE sceneType);
}
