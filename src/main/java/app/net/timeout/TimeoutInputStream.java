/*
 * Wraps a stream with buffering and ends reading early in three cases: a byte budget is spent, the
 * calling thread is interrupted, or a deadline runs out. The deadline is counted from startNanos,
 * not per read. read trims each request to the remaining budget. mark and reset save and restore
 * that budget along with the buffer position.
 */
package app.net.timeout;

import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public final class TimeoutInputStream extends BufferedInputStream {
	public final int maxBytes;
	public int bytesLeft;

	public long readTimeoutNanos = 0;

	public boolean aborted;
	public long startNanos;
	public final boolean limited;
	private int markBytesLeft;
	/**
	 * Returns the given stream if it already is a TimeoutInputStream, otherwise wraps it in a new one.
	 */
	public static TimeoutInputStream wrap(final InputStream inputStream, final int bufferSize, final int maxBytes) {
		if(inputStream instanceof TimeoutInputStream)
			return (TimeoutInputStream) inputStream;
		return new TimeoutInputStream(inputStream, bufferSize, maxBytes);
	}
	public TimeoutInputStream(final InputStream inputStream, final int bufferSize, final int maxBytes) {
		super(inputStream, bufferSize);
		AppUtils.check(maxBytes >= 0);
		this.maxBytes = maxBytes;
		this.bytesLeft = maxBytes;
		// A maxBytes of zero means no limit, and bytesLeft is then never checked.
		limited = maxBytes != 0;
		startNanos = System.nanoTime();
	}

	@Override
	public int read(final byte[] buf, final int offset, final int length) throws IOException {
		// Once aborted, or once a limited stream's budget is gone, every read reports end of
		// stream (-1).
		if(aborted || limited && bytesLeft <= 0)
			return -1;
		// Thread.interrupted also clears the interrupt flag, so aborted is what keeps later reads
		// returning -1.
		if(Thread.interrupted()) {
			aborted = true;
			return -1;
		}
		if(readTimeoutNanos != 0) {
			final long currentNanos = System.nanoTime();
			// The elapsed time runs from startNanos, which is set at construction. With
			// readTimeoutNanos at 5_000_000_000, any read more than 5 s after start throws.
			if(currentNanos - startNanos > readTimeoutNanos){
				throw new SocketTimeoutException("Read timeout");
			}
		}
		int readLength = length;
		// For example, with bytesLeft 10 and length 4096, at most 10 bytes are requested.
		if(limited && readLength > bytesLeft) readLength = bytesLeft;
		try {
			final int bytesRead = super.read(buf, offset, readLength);
			bytesLeft -= bytesRead;
			return bytesRead;
		}
		catch (final SocketTimeoutException e) {
			// a timeout of the underlying socket is reported as nothing read
			return 0;
		}
	}
	@Override
	public synchronized void mark(final int readlimit) {
		super.mark(readlimit);
		// Saving the budget lets reset rewind the byte count together with the buffered position.
		markBytesLeft = bytesLeft;
	}
	@Override
	public void reset() throws IOException {
		super.reset();
		bytesLeft = markBytesLeft;
	}
}
