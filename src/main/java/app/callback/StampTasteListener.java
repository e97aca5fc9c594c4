/*
 * Stamps arrive as one list; opening a detail, closing and errors carry no data.
 */
package app.callback;

import com.veldevo.welvorix.core.StampData;

import java.util.ArrayList;

/**
 * Callbacks for the screen of stamps with the same taste or author.
 */
public interface StampTasteListener {
    void onCloseRequested();
    void showConnectionError();
    void openStampDetail();
    void showStamps(ArrayList<StampData> stamps);
}
