/*
 * Abstract base that only stores a mutable sender id.
 */
package app.welvorix.data.codec;

public abstract class SenderBase {
	
	public long senderId;  /* 送信元ID */

    public SenderBase(long senderId) {
        this.senderId = senderId;
    }

}
