/*
 * Value holder for one tab row: an icon resource id, a title string resource id and a
 * MainTabLogic.NEXT_SCENE value.
 */
package app.others.tabs;

import com.veldevo.welvorix.core.logic.MainTabLogic;

public class TabItem {

    public int iconResId;

    public int titleResId;

    public MainTabLogic.NEXT_SCENE scene;

    public TabItem(int iconResId, int titleResId, MainTabLogic.NEXT_SCENE scene) {
        this.iconResId = iconResId;
        this.titleResId = titleResId;
        this.scene = scene;
    }
}
