/*
 * Empty marker interface for events; it declares no methods.
 */
package app.stream.event;

public interface EventMarker {
}
