/*
 * Three no-argument callbacks, one per outcome; none passes any detail about the result.
 */
package app.model;

/**
 * Result of asking the server to call the user with the verification code: the call is made,
 * the code was refused, or the request failed.
 */
public interface CallMeListener {

    void onCallSuccess();

    void onCallFailure();

    void onCallThrowable();
}
