/*
 * Stores a theme choice as an integer index: valueOf turns an unknown index into DEFAULT, and
 * setTheme saves the index through loginLogic only when loginLogic is set.
 */
package com.veldevo.welvorix.core.logic;

public class SettingThemeLogic
{
	public LoginLogic loginLogic = null;

	public static enum Theme
	{
		DEFAULT(0),
		YELLOW(1),
		BLUE(2),
		PINK(3),
		BLACK(4);

		public final int index;

		private Theme(int index) { this.index = index; }

		public int getIndex() { return index; }

		public static Theme valueOf(int index)
		{
			for (Theme theme : values())
				if (theme.getIndex() == index) return theme;
			return DEFAULT;
		}
	}

	public void setTheme(Theme theme)
	{
		if (loginLogic == null) return;
		loginLogic.saveThemeIndex(theme.getIndex());
	}
}
