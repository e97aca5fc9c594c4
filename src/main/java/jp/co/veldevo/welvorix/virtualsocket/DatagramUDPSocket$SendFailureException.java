/*
 * Checked exception that holds only a message and adds no fields or behaviour.
 */
package jp.co.veldevo.welvorix.virtualsocket;

@SuppressWarnings("serial")
public class DatagramUDPSocket$SendFailureException extends Exception {
	public DatagramUDPSocket$SendFailureException(final String message) {super(message);}
}
