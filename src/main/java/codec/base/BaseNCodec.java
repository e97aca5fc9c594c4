package codec.base;

import java.util.Arrays;

public abstract class BaseNCodec {
	public final int unencodedBlockSize;
	public final int encodedBlockSize;
	public final int lineLength;
	public final int chunkSeparatorLength;
	public final byte PAD;

	public BaseNCodec(final int unencodedBlockSize,
			final int encodedBlockSize,
			final int lineLength,
			final int chunkSeparatorLength) {
		this.unencodedBlockSize = unencodedBlockSize;
		this.encodedBlockSize = encodedBlockSize;
		// Chunking needs both a positive line length and a separator.
		final boolean useChunking = lineLength > 0 && chunkSeparatorLength > 0;
		// The line length is rounded down to whole encoded blocks, e.g. 76 with blocks of 4 stays
		// 76 and 77 becomes 76.
		this.lineLength = useChunking ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
		this.chunkSeparatorLength = chunkSeparatorLength;
		this.PAD = (byte) '=';
	}

	public static class Context2 {
		public int ibitWorkArea;
		public byte[] buffer;
		public int pos;
		public int readPos;
		public int currentLinePos;
		public int modulus;
		public boolean eof;

		@Override
		public String toString() {
			return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, " +
				"modulus=%s, pos=%s, readPos=%s]", Context2.class.getSimpleName(), Arrays.toString(buffer),
				currentLinePos, eof, ibitWorkArea, 0L, modulus, pos, readPos);
		}
	}

	public abstract void decode(byte[] in, int inPos, int inAvail, Context2 context);

	public abstract void encode(byte[] in, int inPos, int inAvail, Context2 context);

	/**
	 * The first call allocates 8192 bytes and resets pos and readPos.
	 */
	public byte[] ensureBufferCapacity(final int minCapacity, final Context2 context) {
		byte[] bufferRef = context.buffer;
		// Growth doubles the buffer only once per call, so minCapacity is not guaranteed to fit
		// when it exceeds the old length.
		if (bufferRef == null || bufferRef.length < context.pos + minCapacity) {
			if (bufferRef == null) { // lazy initialize
				context.buffer = new byte[8192];
				context.pos = 0;
				context.readPos = 0;
			} else {
				bufferRef = new byte[context.buffer.length * 2];
				System.arraycopy(context.buffer, 0, bufferRef, 0, context.buffer.length);
				context.buffer = bufferRef;
			}
		}
		return context.buffer;
	}

	/**
	 * Copies at most bAvail unread bytes and returns the count; once everything is read the buffer
	 * is dropped, so the next call returns 0, or -1 after eof.
	 */
	public int readResults(byte[] b, final int bPos, final int bAvail, final Context2 context) {
		if (context.buffer != null) {
			int len = Math.min(context.pos - context.readPos, bAvail);
			System.arraycopy(context.buffer, context.readPos, b, bPos, len);
			context.readPos += len;
			if (context.readPos >= context.pos) {
				context.buffer = null;
			}
			return len;
		}
		// -1 marks the end of the input once nothing is buffered
		return context.eof ? -1 : 0;
	}
}
