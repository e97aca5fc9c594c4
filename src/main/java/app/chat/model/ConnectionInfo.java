/*
 * An immutable row model with one constructor per row kind, so keyed always tells which of the
 * fields are filled.
 */
package app.chat.model;

import app.welvorix.data.QuizItem;

/**
 * One row of the FAQ list. keyed is false for a question row, which carries its QuizItem in
 * client. A keyed row carries text and a row type in netId: 0 the first category header, 1 a later
 * category header, 2 the contact footer.
 */
public class ConnectionInfo {
	public final boolean keyed;
	public final QuizItem client;
	public final String text;
	public final int netId;

	public ConnectionInfo(QuizItem client) {
		this.keyed = false;
		this.client = client;
		// A question row gets empty text and netId -1, which matches none of the keyed row types
		// 0, 1 or 2.
		this.text = "";
		this.netId = -1;
	}

	public ConnectionInfo(String text, int netId) {
		this.keyed = true;
		this.client = null;
		this.text = text;
		this.netId = netId;
	}
}
