package app.welvorix.callback;

import java.util.HashSet;

/**
 * The owner of a room's post completion (CompletionData): told when the completion ends, fails
 * or its push could not be sent, and asked whom a push must not wake.
 */
public interface CompletionSender {

    void finishCompletion(long roomId);

    void failCompletion(long roomId);

    void onSendFailed(long roomId);

    HashSet<Long> getIgnoreList(long roomId, HashSet<Integer> postIds);
}
