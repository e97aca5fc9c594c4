/*
 * Callbacks an image completion uses to report, per room, when it starts, when each post
 * completes, fails or is removed, and when it is cleared and finished.
 */
package app.welvorix.sdk.client.logic;

/**
 * The owner of an image completion (ImageCompletionData): told how each image post of a room
 * ends and when the room's completion starts, empties and finishes.
 */
public interface CompletionNotifier {

    void notifyStarted(long roomId);

    void notifyComplete(long roomId, int postId, boolean timedOut);

    void notifyFailed(long roomId, int postId, boolean timedOut);

    void notifyRemoved(long roomId, int postId);

    void notifyCleared(long roomId);

    void notifyFinished(long roomId);
}
