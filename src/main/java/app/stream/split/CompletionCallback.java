package app.stream.split;

/**
 * Called once when the work finishes.
 */
public interface CompletionCallback {
    void onComplete();
}
