package app.welvorix;

/**
 * Declares no fields or methods of its own.
 */
public class EmptyHolder {
}
