package chat.cache;

import android.content.Context;

import app.db.SqliteWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * In-memory set of strings loaded through {@link SqliteWrapper}.
 */
public class StringSetCache {
    /**
     * Every access to this set is synchronized on the set itself.
     */
    public static final HashSet<String> cachedIds = new HashSet<String>();

    public static void clearCache() {
        synchronized (cachedIds) {
            cachedIds.clear();
        }
    }

    /**
     * Returns a copy, so callers can iterate it while other threads change the cache.
     */
    public static Set<String> snapshotCache() {
        synchronized (cachedIds) {
            return new HashSet<String>(cachedIds);
        }
    }

    public static void savePreference(Context context, String key, String contentLocation, boolean downSized) {
        SqliteWrapper.getInstance().renameDownloadedFilePath(context, key, contentLocation, downSized);
    }

    public static void putPreference(Context context, String key, String contentLocation, boolean downSized) {
        SqliteWrapper.getInstance().renameDownloadedFilePath(context, key, contentLocation, downSized);
    }

    /**
     * addAll runs under the same lock that clearCache and snapshotCache take on the set.
     */
    public static void loadIntoCache(Context context, String uri, boolean downSized) {
        Set<String> set = SqliteWrapper.getInstance().deleteDownloadedFilePaths(context, uri, downSized);
        synchronized (cachedIds) {
            cachedIds.addAll(set);
        }
    }

}
