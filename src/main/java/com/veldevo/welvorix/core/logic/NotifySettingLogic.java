/*
 * Holds notification settings state: a flag, a scene listener and two next scenes.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.SceneListener;

public class NotifySettingLogic {

	public byte stateFlag = 0;
 
	public SceneListener sceneListener = null;

	public static enum NEXT_SCENE {
		POST_NOTIFICATION,DELAY_RECEIVE;
	}
}
