package app.model;

/**
 * Callback handed to the moving login's request; the handler reads what it needs from the
 * implementation.
 */
public interface LoginCallback {
}
