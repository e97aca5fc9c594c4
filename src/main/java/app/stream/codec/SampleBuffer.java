/*
 * Sender-keyed holder that adds nothing beyond the sender id passed to its base.
 */
package app.stream.codec;

import app.welvorix.data.codec.SenderBase;

public class SampleBuffer extends SenderBase {

    public SampleBuffer(long senderId) {
        super(senderId);
    }
}
