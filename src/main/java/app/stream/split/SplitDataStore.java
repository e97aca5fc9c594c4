/*
 * Tracks which pieces of a split transfer, numbered 0 to total minus 1, have arrived, under a
 * string key and a type byte. markReceived records an index and the arrival time, which
 * SplitReclaimTask reads to decide when to ask for missing pieces. isComplete, findMissing and
 * receivedCount read the same set under its lock.
 */
package app.stream.split;

import app.storage.Log;

import java.util.HashSet;
import java.util.Timer;

// 分割受信の受信済みインデックスを管理
@SuppressWarnings("FieldCanBeLocal")
public class SplitDataStore {
    public final String key;
    public final int total;
    public final HashSet<Integer> receivedIndexes = new HashSet<>();
    public final byte type;

    public final Timer timer = new Timer();
    /**
     * Zero until the first markReceived; it is updated on every call, including duplicates, and is
     * also restamped by SplitReclaimTask after it sends queries.
     */
    public long lastReceived = 0;

    public SplitDataStore(String key, int total, byte type) {
        this.key = key;
        this.total = total;
        this.type = type;
    }

    public void markReceived(int index) {
        // Stamped before the duplicate check, so a repeated index also pushes back the next
        // reclaim.
        lastReceived = System.currentTimeMillis();

        synchronized(receivedIndexes) {
            // A duplicate index is ignored and does not change the count or log again.
            if(receivedIndexes.contains(index)) {
                return;
            } else {
                receivedIndexes.add(index);
                if(Log.isEnabled()) {
                    Log.warn("SplitDataStore", "received: key:" + key +
                            " index:" + index + " total:" + receivedIndexes.size() + "/" + total);
                }
            }
        }
    }

    /**
     * Returns the lowest index not yet received, or -1 when complete; for example, total 4 with
     * {0, 2} received returns 1.
     */
    public int findMissing() {
        if(!isComplete()) {
            synchronized(receivedIndexes) {
                for(int i = 0; i < total; i++) {
                    if(!receivedIndexes.contains(i)) {
                        return i;
                    }
                }
            }
        }

        return -1;
    }

    public boolean isComplete() {
        synchronized(receivedIndexes) {
            // Completion is a count check: with total 3, the set {0, 1, 2} is complete; a total of
            // 0 is complete from the start.
            return total <= receivedIndexes.size();
        }
    }

    public int receivedCount() {
        synchronized(receivedIndexes) {
            return receivedIndexes.size();
        }
    }
}
