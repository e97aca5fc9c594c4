/*
 * Delivers one downloaded image of a stamp to the main-tab view and counts arrivals in
 * mainTabLogic.stampIndex. When that count reaches the stamp's size, the stamp is shown and the
 * next stamp in the list is loaded, so stamps load one after another.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.MainTabLogic;
import app.model.BinaryListener;

import java.util.ArrayList;

public class StampLoadCallback implements BinaryListener {
  public final MainTabLogic mainTabLogic;

  public final StampData stampData;

  public final int pageNumber;

  public final int stampIndex;

  public StampLoadCallback(MainTabLogic mainTabLogic, StampData stampData, int pageNumber,
      int stampIndex) {
    this.mainTabLogic = mainTabLogic;
    this.stampData = stampData;
    this.pageNumber = pageNumber;
    this.stampIndex = stampIndex;
  }

  @Override public void onBytes(byte[] bytes) {
    // With no view, the image is dropped and the count does not advance, so this callback starts
    // no further load.
    if (mainTabLogic.view != null) {
      // The page passed to the view is one-based, so pageNumber 0 becomes page 1.
      mainTabLogic.view.setStampImage(stampData.getId(), pageNumber + 1, bytes);
      // Locks on the logic object so concurrent image deliveries do not lose counter increments.
      synchronized (mainTabLogic) {
        mainTabLogic.stampIndex++;
        if (mainTabLogic.stampIndex >= stampData.getSize()) {
          ArrayList<StampData> stampDataList = new ArrayList<StampData>();
          stampDataList.add(stampData);
          if (mainTabLogic.view != null) {
            mainTabLogic.view.showStamps(stampDataList);
          }
          // This callback's own stampIndex is the list position; with 3 stamps, index 2 ends the
          // chain.
          if (mainTabLogic.stamps.size() > stampIndex + 1) {
            mainTabLogic.loadStamp(stampIndex + 1);
          }
        }
      }
    }
  }
}
