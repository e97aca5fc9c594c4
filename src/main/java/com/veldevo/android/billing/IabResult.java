/*
 * Pairs a billing response code with readable text. The text comes from
 * BillingConnection.getResultText, and any caller message is kept in front of it.
 */
package com.veldevo.android.billing;

import app.billing.BillingConnection;

/** iab result **/
public class IabResult {

	/** constructor */
	public IabResult(int r, String message) {
		code = r;
		// A null, empty or whitespace-only message counts as absent, so only the code's text is
		// used.
		if (message == null || message.trim().length() == 0) {
            this.message = BillingConnection.getResultText(r);

        } else {
            // For example, message "purchase failed" with code 3 becomes "purchase failed
            // (response: " + getResultText(3) + ")".
            this.message = message + " (response: " + BillingConnection.getResultText(r) + ")";
        }
	}

	/** failure */
	public boolean isFailure() { return !(code == 0); }

	/** toString */
	public String toString() { return "IabResult: " + message; }

	// code
	public int code; 

	// message
	public String message;
}
