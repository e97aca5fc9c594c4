/*
 * TimerTask that checks a split store and, if no piece has arrived for at least two seconds and
 * pieces are still missing, scans indexes 0 to total minus 1. Each run of consecutive missing
 * indexes is requested again with one reclaim query. All queries from one pass share the same
 * timestamp. After querying, the task restamps the store's lastReceived, so the next pass waits at
 * least another two seconds.
 */
package app.stream.split;

import app.welvorix.callback.WelvorixLogic;
import app.storage.Log;
import app.util.AppUtils;

import java.util.TimerTask;

public class SplitReclaimTask extends TimerTask {
    public final SplitDataStore store;

    public SplitReclaimTask(SplitDataStore store) {
        this.store = store;
    }

    public final void sendReclaim(int min, int max, long timestamp) {
        // A max of -1, or a max equal to min, sends a single index: (3, 3) sends 3 with max -1,
        // while (3, 6) sends 3 and 6 as a range.
        final boolean range = max != -1 && min != max;
        final WelvorixLogic logic = WelvorixLogic.getInstance();
        logic.completionLogic.sendReclaimQuery(
                store.key,
                min, range ? max : -1,
                store.type,
                timestamp);

        if(Log.isEnabled()) {
            Log.warn("SplitDataStore", "sendReclaimQuery: key:" + store.key +
                    " index:" + min +
                    (range ? AppUtils.concatStringInt("-", max) : ""));
        }
    }

    @Override
    public void run() {
        // 直近2秒以内に受信があれば何もしない(受信時にlastReceivedを更新)
        if(store.lastReceived + 2000 <= System.currentTimeMillis()) {
            // 未受信を検索
            if(!store.isComplete()) {
                final long timestamp = System.currentTimeMillis();

                int minIndex = -1;
                int maxIndex = -1;
                for(int i = 0; i < store.total; i++) {
                    boolean exit = false;

                    // The lock is held per index, not over the whole scan, so markReceived can add
                    // pieces meanwhile; an index that arrives after its check is still requested
                    // this pass.
                    synchronized(store.receivedIndexes) {
                        if(store.receivedIndexes.contains(i)) {
                            exit = true;
                        }
                    }

                    if(!exit) {
                        if(minIndex != -1) {
                            // 検出済み
                            if(maxIndex + 1 == i) {
                                maxIndex = i;
                            } else {
                                // minとmaxがある
                                sendReclaim(minIndex, maxIndex, timestamp);

                                // minとmaxを再計算
                                minIndex = i;
                                maxIndex = i;
                            }
                        } else {
                            // 未検出
                            // minとmaxを作って次のループへ
                            minIndex = i;
                            maxIndex = i;
                        }
                    }
                }
                // Trace: total 8 with {0, 1, 4} received sends (2, 3) when index 5 breaks the run,
                // then (5, 7) here after the loop.
                if(minIndex != -1) {
                    // 残りの範囲を送信
                    sendReclaim(minIndex, maxIndex, timestamp);
                }

                // Restamped after sending, so the queries are not repeated for two seconds; a
                // complete store skips this and is never queried.
                store.lastReceived = System.currentTimeMillis();
            }
        }
    }
}
