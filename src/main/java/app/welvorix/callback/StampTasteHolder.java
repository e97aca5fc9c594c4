/*
 * Holds the state of a stamp taste screen: a title, a text, a stamp list filled by
 * StampTasteRequest, and a listener kept while its registration count from setCallback stays above
 * zero.
 */
package app.welvorix.callback;

import app.callback.StampTasteListener;
import com.veldevo.welvorix.core.StampData;

import java.util.ArrayList;

/**
 * スタンプテイスト画面ロジック
 */
public class StampTasteHolder implements RefCountedHolder {

    public StampTasteListener callback = null;
    public byte refCount = 0;

    public String title = "";
    public String text = "";

    public ArrayList<StampData> stamps = new ArrayList<>();

    /**
     * コールバック設定
     *
     * @param callback コールバック
     */
    public void setCallback(StampTasteListener callback) {
        if (callback == null) {
            this.refCount--;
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
    public void notifyCallback() {
        final StampTasteListener callback = this.callback;
        if (null != callback) {
            callback.onCloseRequested();
        }
    }

    /**
     * Only text is accessed under the object's lock; title, stamps and the listener fields are
     * read and written without it.
     */
    public synchronized void setText(String text) {
        this.text = text;
    }

    public synchronized String getText() {
        return this.text;
    }

}
