/*
 * Checked exception that wraps an IabResult, so a billing failure can be thrown and its response
 * code read back through getResult or mResult. Each constructor ends in the (IabResult, Exception)
 * form, which takes the exception message from the result's text.
 */
package com.veldevo.android.billing;

/** iab exception **/
public class IabException extends Exception {

	// ---------------------------------------------------------------------------
	// public method
	// ---------------------------------------------------------------------------

	/** result */
	public IabResult getResult() { return this.mResult; }

	// ---------------------------------------------------------------------------
	// constructor
	// ---------------------------------------------------------------------------

	public IabException(IabResult r) { this(r, null); }

	/**
	 * Builds the IabResult from the raw code and message, so the exception text gains the response
	 * description the way IabResult composes it.
	 */
	public IabException(int response, String message) { this(new IabResult(response, message)); }

	public IabException(int response, String message, Exception cause) { this(new IabResult(response, message), cause); }

	/**
	 * The result must be non-null, because its message is read before it is stored.
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.message, cause);
		// Stored as given, so the exception and any other holder of this IabResult share the same
		// object.
		mResult = r;
	}

	// ---------------------------------------------------------------------------
	// public field
	// ---------------------------------------------------------------------------

	// result
	public IabResult mResult;
}
