/*
 * Checked exception that carries an optional message and no result code.
 */
package com.veldevo.android.billing;

public class Base64DecoderException extends Exception {

	public static final long serialVersionUID = 1L;

	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(String s) {
		super(s);
	}
}
