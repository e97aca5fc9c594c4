/*
 * Wraps one VideoWindow as a WindowMarker; the wrapped window is fixed at construction.
 */
package app.stream.window;

import com.veldevo.welvorix.core.av.video.VideoWindow;

public class VideoWindowHolder implements WindowMarker {
    public final VideoWindow window;

    public VideoWindowHolder(VideoWindow v) {
        this.window = v;
    }
}
