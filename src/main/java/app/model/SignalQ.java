/*
 * Method-less marker interface; implementing it requires no code at all.
 */
package app.model;

public interface SignalQ {
}
