/*
 * Pairs a title string resource with the information screen it opens; NONE marks the version row.
 */
package app.help.info;

import com.veldevo.welvorix.core.logic.InformationLogic;

public class InfoItem {
    public int titleResId;
    public InformationLogic.SCREEN screen;


    public InfoItem(int titleResId, InformationLogic.SCREEN screen) {
        this.titleResId = titleResId;
        this.screen = screen;
    }
}
