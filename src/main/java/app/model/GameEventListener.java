/*
 * Three-outcome callback whose failure case hands an id and a password to the receiver.
 */
package app.model;

public interface GameEventListener {

	public abstract void onSuccess();

	public abstract void onFailure(String id,String password);

	public abstract void onCancel();

}
