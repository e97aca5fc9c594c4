/*
 * Images arrive as two lists, one of Integer orders and one of byte arrays. Scenes and errors are
 * StampDetailLogic values, and update takes no data.
 */
package app.callback;

import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import java.util.ArrayList;

/**
 * The stamp detail screen: the stamp, its images, and where to go next.
 */
public interface StampDetailView {

    void close();

    void moveToScene(StampDetailLogic.NEXT_SCENE next);

    void showStamp(StampData stamp);

    void showError(StampDetailLogic.ERROR_TYPE error);

    void showImages(ArrayList<Integer> orders, ArrayList<byte[]> images);

    void update();
}
