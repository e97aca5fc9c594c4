/*
 * Empty marker interface for window events; it declares no methods.
 */
package app.stream.window;

public interface WindowEvents {
}
