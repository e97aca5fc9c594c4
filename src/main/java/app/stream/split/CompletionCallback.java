package app.stream.split;

/**
 * A completion that runs its own timer: close stops it and waits for its running requests.
 */
public interface CompletionCallback {
    void close();
}
