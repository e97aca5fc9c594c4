/*
 * Declares no methods, so implementing it only marks a type.
 */
package app.model;

public interface SignalA {
}
