/*
 * Told when a timer starts, pauses and ends; none of these carry values.
 */
package app.model;

public interface TimerListener {

	public abstract void onStart();

	public abstract void onPause();

	public abstract void onEnd();

}
