/*
 * Declares nothing, so it works purely as a marker for implementing types.
 */
package app.model;

public interface SignalY {
}
