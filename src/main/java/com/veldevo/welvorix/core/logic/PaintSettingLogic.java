/*
 * Holds paint settings state: a flag, a navigation listener, wallpaper and theme scenes.
 */
package com.veldevo.welvorix.core.logic;

import app.callback.NavigationListener;

public class PaintSettingLogic {

	public byte stateFlag = 0;

	public NavigationListener listener = null;

	public static enum NEXT_SCENE {
		WALL_PAPER, THEME;
	}

}
