/*
 * Tracks which tutorial screen is showing and steps through the screens. Scenes are grouped by
 * type and numbered from 1 inside each group, and advanceScene looks up the next number in the
 * current group. A caller must first set currentScene to a scene in some group, because END only
 * ever advances to END.
 */
package com.veldevo.welvorix.core.logic;

import app.welvorix.callback.RefCountedHolder;

@SuppressWarnings("unused")
public class TutorialLogic implements RefCountedHolder {

	public static enum SCENE_TYPE {
		WELCOME, FRIEND, GROUP_ROOM, INVITE_FRIEND, ROOM, OTHER,
	}

	/**
	 * Each scene carries its group, the number of scenes in that group as count, and its 1-based
	 * place as index; END has 0 for both.
	 */
	public static enum TUTORIAL_SCENE {
		WELCOME(SCENE_TYPE.WELCOME, 5, 1), PRIVACY(SCENE_TYPE.WELCOME, 5, 2), NO_CLOUD(
				SCENE_TYPE.WELCOME, 5, 3), HIGH_SPEED(SCENE_TYPE.WELCOME, 5, 4), GROUP(
				SCENE_TYPE.WELCOME, 5, 5),

		FRIEND(SCENE_TYPE.FRIEND, 1, 1),

		GROUP_ROOM(SCENE_TYPE.GROUP_ROOM, 2, 1), PUBLIC_ROOM(SCENE_TYPE.GROUP_ROOM, 2, 2),

		INVITE_FRIEND(SCENE_TYPE.INVITE_FRIEND, 1, 1),

		IN_ROOM(SCENE_TYPE.ROOM, 4, 1), ROOM_VIDEO(SCENE_TYPE.ROOM, 4, 2), ROOM_BUZZ(
				SCENE_TYPE.ROOM, 4, 3), ROOM_3D(SCENE_TYPE.ROOM, 4, 4),

		END(SCENE_TYPE.OTHER, 0, 0), ;

		public final SCENE_TYPE scene_type;
		public final int count;
		public final int index;

		private TUTORIAL_SCENE(SCENE_TYPE scene_type, int count, int index) {
			this.scene_type = scene_type;
			this.count = count;
			this.index = index;
		}

		public int getCount() {
			return this.count;
		}

		public int getIndex() {
			return this.index;
		}

		public SCENE_TYPE getSceneType() {
			return this.scene_type;
		}

		/**
		 * Scans every constant for a matching group and index and falls back to END. For example,
		 * GROUP (WELCOME, index 5) asked for index 6 gives END.
		 */
		public static TUTORIAL_SCENE valueOf(SCENE_TYPE type, int i) {
			for (TUTORIAL_SCENE v : values()) {
				if (v.scene_type == type && v.index == i) {
					return v;
				}
			}
			return END;
		}

	}

	public TUTORIAL_SCENE currentScene = TUTORIAL_SCENE.END;

	public TUTORIAL_SCENE advanceScene() {
		currentScene = TUTORIAL_SCENE.valueOf(currentScene.getSceneType(),
				currentScene.getIndex() + 1);
		return currentScene;
	}

	public TutorialLogic() {}
}
