/*
 * Holds shared stamp-detail state: a logic object, a stamp list, the last stamp id (starting at
 * -1) and a listener kept alive by a registration count updated in setCallback.
 */
package app.welvorix.callback;

import app.callback.StampDetailListener;
import com.veldevo.welvorix.core.StampData;
import com.veldevo.welvorix.core.logic.StampDetailLogic;

import java.util.ArrayList;

public class CampaignInfo implements RefCountedHolder {

    public StampDetailLogic detailLogic = null;
    public StampDetailListener callback = null;
    public byte refCount = 0;
    public long lastStampId = -1;

    public ArrayList<StampData> stamps = new ArrayList<>();

    /**
     * コールバック設定
     *
     * @param callback コールバック
     */
    public void setCallback(StampDetailListener callback) {
        if (callback == null) {
            this.refCount--;
            // Only an exact zero clears the listener: after two non-null registrations, one null
            // call leaves it in place.
            if (this.refCount == 0) {
                this.callback = null;
            }
        } else {
            this.refCount++;
            this.callback = callback;
        }
    }

    /**
     * コールバックに通知する
     */
    public void cancelCallback() {
        StampDetailListener callback = this.callback;
        if (null != callback) {
            callback.onCancel();
        }
    }

}
