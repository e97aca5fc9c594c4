/*
 * Stores each downloaded stamp image at its index in StampDetailLogic and counts arrivals in
 * unusedCount. Once the count reaches the stamp's size, the refresh timer is cancelled and
 * cleared. For example, with size 8 the eighth arrival stops the timer, whatever order the images
 * arrive in.
 */
package app.welvorix.callback;

import app.model.BinaryListener;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

public class StampDownloadCallback implements BinaryListener {
  public final StampDetailLogic stampDetailLogic;
  public final int stampIndex;

  public StampDownloadCallback(StampDetailLogic stampDetailLogic, int stampIndex) {

    this.stampDetailLogic = stampDetailLogic;
    this.stampIndex = stampIndex;
  }

  @Override public void onBytes(byte[] bytes) {
    stampDetailLogic.putImage(stampIndex, bytes);
    stampDetailLogic.unusedCount++;
    if (stampDetailLogic.unusedCount >= stampDetailLogic.stamp.getSize()) {
      if (stampDetailLogic.refreshTimer != null) {
        stampDetailLogic.refreshTimer.cancel();
        stampDetailLogic.refreshTimer = null;
      }
    }
  }
}
