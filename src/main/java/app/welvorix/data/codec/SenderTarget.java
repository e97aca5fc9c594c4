/*
 * Abstract base that stores a mutable sender id and also exposes it through getSenderId.
 */
package app.welvorix.data.codec;

public abstract class SenderTarget {

	public long senderId;  /* 送信元ID */

    public SenderTarget(long senderId) {
        this.senderId = senderId;
    }

    public long getSenderId() {
        return senderId;
    }
}
