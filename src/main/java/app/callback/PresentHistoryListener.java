/*
 * The history type is read from the screen, and user data is cached and checked by user id. Stamps
 * are shown either as a list or as one detail together with its history type.
 */
package app.callback;

import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.data.UserData;
import com.veldevo.welvorix.core.logic.PresentHistoryLogic;

import java.util.ArrayList;

/**
 * Callbacks for the gift history screen.
 */
public interface PresentHistoryListener {
    PresentHistoryLogic.HISTORY_TYPE getHistoryType();
    void closeScreen();
    boolean hasCachedHistory(long userId);
    void cacheUserData(UserData data);
    void setStamps(ArrayList<StampData> stamps);
    void showStampDetail(StampData stamp, PresentHistoryLogic.HISTORY_TYPE type);
    void showConnectionError();
}
