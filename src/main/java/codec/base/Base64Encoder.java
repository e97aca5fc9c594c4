/*
 * Encodes bytes to Base64 text and decodes it back, streaming through a Context2 that carries the
 * partial group, output buffer and end-of-input flag between calls. Each encode or decode call
 * consumes input. A call with a negative length flushes the last partial group. Output is then
 * taken with readResults. encodeBase64 runs this whole sequence for one array.
 */
package codec.base;

/**
 * Base64 on top of BaseNCodec: every 3 input bytes become 4 characters of the standard alphabet
 * (or the URL-safe one, which also leaves out the '=' padding). With a positive line length the
 * output is cut into lines of that many characters, each ended by the line separator.
 */
public class Base64Encoder extends BaseNCodec {
	/** The line separator of chunked (MIME) output. */
	public static final byte[] CHUNK_SEPARATOR = {'\r', '\n'};
	/** The line length of chunked (MIME) output. */
	public static final int MIME_CHUNK_SIZE = 76;

	/**
	 * Index i gives the character for the 6-bit value i.
	 */
	private static final byte[] STANDARD_ENCODE_TABLE =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
	private static final byte[] URL_SAFE_ENCODE_TABLE =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".getBytes();
	/** Value of each character of either alphabet, -1 for characters outside both. */
	private static final byte[] DECODE_TABLE = new byte[256];

	static {
		// Characters from both alphabets map to their value, so decode accepts standard and
		// URL-safe text alike.
		java.util.Arrays.fill(DECODE_TABLE, (byte) -1);
		for (int i = 0; i < 64; i++) {
			DECODE_TABLE[STANDARD_ENCODE_TABLE[i]] = (byte) i;
			DECODE_TABLE[URL_SAFE_ENCODE_TABLE[i]] = (byte) i;
		}
	}

	private final byte[] encodeTable;
	private final byte[] lineSeparator;

	public Base64Encoder(final int lineLength, final byte[] lineSeparator, final boolean urlSafe) {
		// Three plain bytes make one encoded block of four characters.
		super(3, 4, lineLength, lineSeparator == null ? 0 : lineSeparator.length);
		// Copied so a caller changing its array afterwards cannot alter the separators written.
		this.lineSeparator = lineSeparator == null ? new byte[0] : lineSeparator.clone();
		this.encodeTable = urlSafe ? URL_SAFE_ENCODE_TABLE : STANDARD_ENCODE_TABLE;
	}

	/**
	 * The Base64 text of data in the standard alphabet: one line, or 76-character lines ended by
	 * CRLF when chunked. Empty or null data is returned as it is.
	 */
	public static byte[] encodeBase64(final byte[] data, final boolean chunked) {
		if (data == null || data.length == 0) {
			return data;
		}
		final Base64Encoder encoder = new Base64Encoder(chunked ? MIME_CHUNK_SIZE : 0, CHUNK_SEPARATOR, false);
		final Context2 context = new Context2();
		encoder.encode(data, 0, data.length, context);
		// The negative length ends the input, writing the padded tail and any final separator.
		encoder.encode(data, 0, -1, context);
		// The unread span of the buffer is exactly the encoded output.
		final byte[] result = new byte[context.pos - context.readPos];
		encoder.readResults(result, 0, result.length, context);
		return result;
	}

	/**
	 * Encodes inAvail bytes from inPos; a negative inAvail ends the input, which writes the last
	 * partial group with its padding and the final line separator.
	 */
	@Override
	public void encode(final byte[] in, int inPos, final int inAvail, final Context2 context) {
		if (context.eof) {
			return;
		}
		if (inAvail < 0) {
			context.eof = true;
			// Nothing is pending, and unchunked output needs no trailing separator.
			if (context.modulus == 0 && lineLength == 0) {
				return;
			}
			final byte[] buffer = ensureBufferCapacity(encodedBlockSize + lineSeparator.length, context);
			final int savedPos = context.pos;
			// One leftover byte gives two characters: its top 6 bits, then its low 2 bits shifted
			// up by 4; byte 0x4D gives 19 and 16, that is "TQ", then "==".
			if (context.modulus == 1) {
				buffer[context.pos++] = encodeTable[(context.ibitWorkArea >> 2) & 0x3f];
				buffer[context.pos++] = encodeTable[(context.ibitWorkArea << 4) & 0x3f];
				if (encodeTable == STANDARD_ENCODE_TABLE) {
					buffer[context.pos++] = PAD;
					buffer[context.pos++] = PAD;
				}
			} else if (context.modulus == 2) {
				// Two leftover bytes (16 bits) give three characters, the last carrying the low 4
				// bits shifted up by 2.
				buffer[context.pos++] = encodeTable[(context.ibitWorkArea >> 10) & 0x3f];
				buffer[context.pos++] = encodeTable[(context.ibitWorkArea >> 4) & 0x3f];
				buffer[context.pos++] = encodeTable[(context.ibitWorkArea << 2) & 0x3f];
				if (encodeTable == STANDARD_ENCODE_TABLE) {
					buffer[context.pos++] = PAD;
				}
			}
			context.currentLinePos += context.pos - savedPos;
			// A last line that is not empty is ended by a separator; if the final full group
			// already ended a line, no extra separator is written.
			if (lineLength > 0 && context.currentLinePos > 0) {
				System.arraycopy(lineSeparator, 0, buffer, context.pos, lineSeparator.length);
				context.pos += lineSeparator.length;
			}
			return;
		}
		for (int i = 0; i < inAvail; i++) {
			final byte[] buffer = ensureBufferCapacity(encodedBlockSize + lineSeparator.length, context);
			// The modulus cycles through 1, 2 and 0. When it reaches 0, the low 24 bits of the
			// work area hold the last three bytes, and older bits above them are masked away.
			context.modulus = (context.modulus + 1) % unencodedBlockSize;
			context.ibitWorkArea = (context.ibitWorkArea << 8) + (in[inPos++] & 0xff);
			if (context.modulus == 0) {
				buffer[context.pos++] = encodeTable[(context.ibitWorkArea >> 18) & 0x3f];
				buffer[context.pos++] = encodeTable[(context.ibitWorkArea >> 12) & 0x3f];
				buffer[context.pos++] = encodeTable[(context.ibitWorkArea >> 6) & 0x3f];
				buffer[context.pos++] = encodeTable[context.ibitWorkArea & 0x3f];
				context.currentLinePos += encodedBlockSize;
				// A line breaks once it reaches lineLength, counted in whole groups: 76 gives 19
				// groups per line, and a length of 10 gives 12-character lines.
				if (lineLength > 0 && lineLength <= context.currentLinePos) {
					System.arraycopy(lineSeparator, 0, buffer, context.pos, lineSeparator.length);
					context.pos += lineSeparator.length;
					context.currentLinePos = 0;
				}
			}
		}
	}

	/**
	 * Decodes inAvail characters from inPos, skipping characters outside the alphabet; padding or
	 * a negative inAvail ends the input and writes the bytes of the last partial group.
	 */
	@Override
	public void decode(final byte[] in, int inPos, final int inAvail, final Context2 context) {
		if (context.eof) {
			return;
		}
		if (inAvail < 0) {
			context.eof = true;
		}
		for (int i = 0; i < inAvail; i++) {
			final byte b = in[inPos++];
			// Padding ends decoding, and any characters after it in this call are ignored.
			if (b == PAD) {
				context.eof = true;
				break;
			}
			final int value = DECODE_TABLE[b & 0xff];
			// Characters outside both alphabets, such as CR and LF line separators, are skipped
			// without affecting the group.
			if (value >= 0) {
				final byte[] buffer = ensureBufferCapacity(unencodedBlockSize, context);
				context.modulus = (context.modulus + 1) % encodedBlockSize;
				// Each character adds 6 bits; four of them fill 24 bits, which is three bytes.
				context.ibitWorkArea = (context.ibitWorkArea << 6) + value;
				if (context.modulus == 0) {
					buffer[context.pos++] = (byte) ((context.ibitWorkArea >> 16) & 0xff);
					buffer[context.pos++] = (byte) ((context.ibitWorkArea >> 8) & 0xff);
					buffer[context.pos++] = (byte) (context.ibitWorkArea & 0xff);
				}
			}
		}
		// A leftover of two characters (12 bits) gives one byte and three characters (18 bits)
		// give two; a single character gives none. For example, "TQ" gives 0x4D0, and shifting
		// right by 4 yields 0x4D.
		if (context.eof && context.modulus != 0) {
			final byte[] buffer = ensureBufferCapacity(unencodedBlockSize, context);
			if (context.modulus == 2) {
				buffer[context.pos++] = (byte) ((context.ibitWorkArea >> 4) & 0xff);
			} else if (context.modulus == 3) {
				buffer[context.pos++] = (byte) ((context.ibitWorkArea >> 10) & 0xff);
				buffer[context.pos++] = (byte) ((context.ibitWorkArea >> 2) & 0xff);
			}
			context.modulus = 0;
		}
	}
}
