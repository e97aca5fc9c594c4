/*
 * Orders map entries of video windows by their size value, largest first, and compares entries of
 * equal size as 0. The manager passed to the constructor is not kept.
 */
package app.stream.window;

import com.veldevo.welvorix.core.av.video.VideoWindow;

import java.util.Comparator;
import java.util.Map;

// ウィンドウの並び替えのために比較を取る
@SuppressWarnings("unchecked")
public class WindowOrderComparator implements Comparator {
    public WindowOrderComparator(VideoWindowManager manager) {}

    //降順
    @Override
    public int compare(Object x, Object y) {
        // Both arguments must be Map.Entry values holding a VideoWindow, or the casts throw
        // ClassCastException.
        Map.Entry xe = (Map.Entry) x;
        Map.Entry ye = (Map.Entry) y;

        int diff = 0;
        // For example, sizes 3 and 1 give -1, which places the larger window first.
        if(((VideoWindow) (xe.getValue())).size.getValue() == ((VideoWindow) (ye.getValue())).size.getValue()) {

        } else if(((VideoWindow) (xe.getValue())).size.getValue() < ((VideoWindow) (ye.getValue())).size.getValue()) {
            diff = 1;
        } else {
            diff = -1;
        }
        return diff;
    }
}
