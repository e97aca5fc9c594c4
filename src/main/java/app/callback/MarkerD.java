package app.callback;

/**
 * Marker type of the app-wide handler that logic code receives for the app's window and
 * storage (the ChatEventHandler). It declares no methods.
 */
public interface MarkerD {
}
