/*
 * Reports the submitted text, or that input was cancelled without any text.
 */
package app.model;

public interface SubmitListener {

	public abstract void onSubmit(String text2);

	public abstract void onCancelled();

}
