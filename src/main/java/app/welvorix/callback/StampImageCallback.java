/*
 * Passes downloaded stamp image bytes to the main tab view for the stamp id and index fixed at
 * construction.
 */
package app.welvorix.callback;

import app.callback.MainTabNavigator;
import app.model.BinaryListener;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

public class StampImageCallback implements BinaryListener {

    private final StampDetailLogic logic;
    private final long stampId;
    private final int index;

    public StampImageCallback(StampDetailLogic logic, long stampId, int index) {
        this.logic = logic;
        this.stampId = stampId;
        this.index = index;
    }

    @Override
    public void onBytes(byte[] data) {
        MainTabNavigator view = logic.mainTab.view;
        if (view != null) {
            // The view gets index plus one, so index 0 arrives as 1; with no view the bytes are
            // dropped.
            view.setStampImage(stampId, index + 1, data);
        }
    }
}
