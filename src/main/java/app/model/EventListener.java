/*
 * Receives each outcome of registering or authenticating a login id, including overlap and phone
 * number errors, a thrown error, and forced version update text.
 */
package app.model;

public interface EventListener {
	public abstract void onLoginIdRegistSuccess();
	public abstract void onLoginIdOverlapError();
	public abstract void onLoginIdPhoneNumberError();
	public abstract void onLoginIdAuthFailure();
	public abstract void onLoginIdAuthThrowable();
	public abstract void onLoginIdForceVersionUp(String text);
}
