/*
 * Tutorial scene callback that restores the room activity's orientation when a scene finishes; the
 * scene type is ignored, so every scene ends the same way.
 */
package app.room.handlers;

import app.tutorial.ui.SceneListener;

import com.veldevo.welvorix.android.task.main.tab.rooms.room.RoomActivity;
import com.veldevo.welvorix.core.logic.TutorialLogic;

public class TutorialSceneListener implements SceneListener {

    public final RoomActivity activity;

    public TutorialSceneListener(RoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSceneFinished(TutorialLogic.SCENE_TYPE currentScene) {
        RoomActivity.restoreOrientation(activity);
    }
}
