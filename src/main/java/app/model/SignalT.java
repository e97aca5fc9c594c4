/*
 * Method-less marker type; SmsAuthHandler casts values of it to SmsAuthFailureListener before use.
 */
package app.model;

public interface SignalT {
}
