/*
 * A periodic task that closes files whose TimedId was last accessed more than 2000 ms ago,
 * removing them from the shared timedIds map while holding that map's lock.
 */
package app.welvorix.callback;

import com.veldevo.welvorix.android.PlatformWrapper;

import java.util.ArrayList;
import java.util.Map;

import app.stream.split.TimedId;

// 一定時間アクセスのないファイルを閉じる
public class FileCloseTask implements Runnable {
    public final WelvorixLogic welvorixLogic;

    public FileCloseTask(WelvorixLogic welvorixLogic) {
        this.welvorixLogic = welvorixLogic;
    }

    @Override
    public void run() {
        synchronized (welvorixLogic.timedIds) {
            // Keys are gathered first and removed in a second loop, so the map is not changed
            // while its entry set is being iterated.
            ArrayList<String> toRemove = new ArrayList<>();
            for (Map.Entry<String, TimedId> entry : welvorixLogic.timedIds.entrySet()) {
                // Example: lastAccessed 1000 and now 3500 give 3000 < 3500, so the file is closed;
                // with now 3000 the test is false and the file stays open.
                if (entry.getValue().lastAccessed + 2000 < System.currentTimeMillis()) {
                    toRemove.add(entry.getKey());
                }
            }

            for (String key : toRemove) {
                TimedId timedId = welvorixLogic.timedIds.remove(key);
                if (timedId == null) continue;
                PlatformWrapper fileHandler = welvorixLogic.fileHandler;
                long fileId = timedId.touchId();
                // A null fileHandler throws after this entry has already been removed, and keys
                // later in toRemove stay in the map.
                if (fileHandler == null) {
                    throw new NullPointerException();
                }
                PlatformWrapper.fileClose(fileId);
            }
        }
    }
}
