/*
 * Empty marker interface, implemented by VideoWindowHolder.
 */
package app.stream.window;

public interface WindowMarker {
}
