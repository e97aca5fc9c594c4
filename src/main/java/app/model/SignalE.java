/*
 * Has no methods, so it adds nothing beyond a type marker.
 */
package app.model;

public interface SignalE {
}
