/*
 * Empty interface with no methods, usable only as a type tag.
 */
package app.model;

public interface SignalZ {
}
