/*
 * Keeps one local video window and a map of remote windows keyed by sender id, and routes incoming
 * image sources to them. handleSource creates a remote window the first time a receive source
 * appears, or the local window on a send source, then forwards the source to the listener.
 * applyChunks sets each existing window's renderer from a batch of streams. The local window is
 * guarded by lock, while the remote map is a concurrent map used without it. Subclasses must also
 * be VideoLayoutUpdater, because window creation casts this to that type.
 */
package app.stream.window;

import app.session.video.AnimatedVideoWindow;
import app.session.video.VideoLayoutUpdater;

import com.veldevo.welvorix.core.av.video.VideoWindow;
import com.veldevo.welvorix.core.logic.RoomLogic;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class VideoWindowManager {

    /**
     * May be null; both handleSource branches check it before forwarding a source.
     */
    public VideoViewCallback listener;

    public final ConcurrentMap<Long, VideoWindow> windows = new ConcurrentHashMap<>();
    public VideoWindow localWindow = null;

    public final Object lock = new Object();

    public RoomLogic logic;

    /**
     * New remote windows get half of each dimension.
     */
    public int width, height;


    public VideoWindowManager(RoomLogic logic, int width, int height) {
        this.logic = logic;

        this.width = width;
        this.height = height;
    }

    public void applyChunks(ArrayList<ImageSource> buffers) {
        for(ImageSource _source : buffers) {
            // Negative types, such as EmptyImageSource's -1, are skipped before the cast; every
            // other source must be an ImageStream or the cast throws.
            if(_source.getType() < 0) {
                continue;
            }
            ImageStream source = (ImageStream) _source;

            if(_source.getType() == ImageBufferFactory.TYPE_SEND) {
                synchronized(lock) {
                    if(localWindow != null) {
                        // The local renderer is only replaced while the window is marked stopped;
                        // handleSource sets that flag for an existing local window and hideLocal
                        // clears it.
                        if(localWindow.stopped) {
                            localWindow.renderer = source;
                        }
                    }
                }
            } else {
                // Any type other than send looks up a remote window by sender id; a stream whose
                // window does not exist yet is dropped.
                VideoWindow window = windows.get(source.senderId);
                if(window != null) {
                    window.renderer = source;
                }
            }
        }
    }

    public void handleSource(ImageSource source) {
        // For an ImageStream this is the sender id, so both methods key remote windows the same
        // way.
        long timestamp = source.getTimestamp();
        if(source.getType() == ImageBufferFactory.TYPE_RECEIVE) {
            VideoWindow window = windows.get(timestamp);
            if(window == null) {
                //リモート表示ウィンドウ(なければ新規追加)
                VideoWindow.VideoSize size;
                // Hero mode gives new remote windows the MEDIUM size; otherwise they are LARGE.
                if(logic.isHeroMode()) {
                    size = VideoWindow.VideoSize.MEDIUM;
                } else {
                    size = VideoWindow.VideoSize.LARGE;
                }

                VideoLayoutUpdater updater = (VideoLayoutUpdater) this;
                // For example, a manager of 1280 by 720 creates a remote window of 640 by 360.
                VideoWindow newWindow = new AnimatedVideoWindow(updater, width / 2, height / 2, size, updater.handler);
                newWindow.timestamp = timestamp;
                try {
                    if(logic.roomWindow != null) {
                        newWindow.label = logic.roomWindow.getFriendNameFromDb(timestamp);
                    } else {
                        newWindow.label = "";
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                newWindow.hide();
                windows.put(timestamp, newWindow);
            } else {
                // A fullscreen window returns early, so the listener does not receive this source.
                if(window.fullscreen) {
                    return;
                }
                if(!window.stopped) {
                    window.hide();
                }
            }


            if(listener != null) {
                listener.onSource(source);
            }
        } else if(source.getType() == ImageBufferFactory.TYPE_SEND) {
            // Creation, the stopped flag, the timestamp and the listener call all run under lock,
            // so applyChunks and hideLocal see a consistent local window.
            synchronized(lock) {
                if(localWindow == null) {
                    //ローカル表示ウィンドウ(なければ新規追加)
                    VideoLayoutUpdater updater = (VideoLayoutUpdater) this;
                    localWindow = new AnimatedVideoWindow(updater, updater.handler);
                } else {
                    if(!localWindow.stopped) {
                        localWindow.stopped = true;
                    }
                }
                if(timestamp != localWindow.timestamp) {
                    localWindow.timestamp = timestamp;
                }


                if(listener != null) {
                    listener.onSource(source);
                }
            }
        }
    }

    public abstract void onWindowCreated(VideoWindow window);

    /**
     * Only clears the stopped flag, which stops applyChunks from replacing the local renderer; the
     * window itself is kept.
     */
    public void hideLocal() {
        synchronized(lock) {
            if(localWindow != null) {
                localWindow.stopped = false;
            }
        }
    }

    /**
     * Refreshes the local window and every remote window, then empties the remote map; localWindow
     * itself is kept.
     */
    public void releaseAll() {
        synchronized(lock) {
            if(localWindow != null) {
                localWindow.refresh();
            }
        }

        for (Map.Entry<Long, VideoWindow> entry : windows.entrySet()) {
            VideoWindow window = entry.getValue();
            window.refresh();
        }
        windows.clear();
    }
}
