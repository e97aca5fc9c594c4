package crypto.text;

import app.storage.Log;
import app.util.AppUtils;
import codec.base.Base64Encoder;
import codec.base.BaseNCodec;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtils2 {
	public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	public static ArrayList<String[]> wordGroups = null;
	public static ArrayList<String> cachedList = null;

	public static String decodeText(String encodedText) {
		String decodedString = null;
		// The text comes back as one line of Base64, the form the server reads request bodies in.
		// Returns null when the encoder throws IllegalStateException; a null encodedText throws
		// NullPointerException instead.
		try {
			decodedString = new String(Base64Encoder.encodeBase64(encodedText.getBytes(), false), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return decodedString;
	}

	/**
	 * Hex digits come out lower case, two per byte, so the result is always 32 characters; null or
	 * empty input is rejected rather than hashed.
	 */
	public static String md5Hex(String message) throws NoSuchAlgorithmException, IllegalArgumentException {
		if (message == null || message.length() == 0) {
			throw new IllegalArgumentException("You must input String");
		}
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(message.getBytes());
		byte[] digest = md5.digest();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xff turns the signed byte into 0..255 before formatting.
			int num = digest[i] & 0xff;
			// Values below 0x10 get a leading zero, e.g. 0x0a becomes "0a" not "a".
			if (num < 0x10) {
				sb.append(AppUtils.newBuilderWith("0").append(Integer.toHexString(num)).toString());
			} else {
				sb.append(Integer.toHexString(num));
			}
		}
		return sb.toString();
	}

	public static String md5(final String message) {
		String result = null;
		try {
			result = md5Hex(message);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}

	static public String join(final String delimiter, final ArrayList<?> ar) {
		String s = "";
		for (int i = 0; i < ar.size(); i++) {
			// The delimiter goes in only once s is non-empty, so leading items whose toString() is
			// empty add no delimiter.
			if (!s.isEmpty()) {
				s = AppUtils.concatStrings(s, delimiter);
			}
			s = AppUtils.newBuilderWith(s).append(ar.get(i).toString()).toString();
		}
		return s;
	}

	static public String join(final String delimiter, final Collection<?> c) {
		String s = "";
		for (Object obj : c) {
			if (!s.isEmpty()) {
				s = AppUtils.concatStrings(s, delimiter);
			}
			s = AppUtils.newBuilderWith(s).append(obj.toString()).toString();
		}
		return s;
	}

	static public String join(final String delimiter, final int[] ar) {
		String s = "";
		for (int i = 0; i < ar.length; i++) {
			if (!s.isEmpty()) {
				s = AppUtils.concatStrings(s, delimiter);
			}
			s = AppUtils.newBuilderWith(s).append(ar[i]).toString();
		}
		return s;
	}

	public static String findFirstUrl(String allText) throws Exception {
		String result = null;
		String regex = "(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+　]+";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(allText);
		if (matcher.find()) {
			result = matcher.group();
		}
		return result;
	}

	public static ArrayList<String> findAllUrls(String allText) throws Exception {
		ArrayList<String> result = new ArrayList<>();
		String regex = "(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+　]+";
		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(allText);
		while (matcher.find()) {
			result.add(matcher.group());
		}
		return result;
	}

	public static boolean isStopWord(final String text) {
		int codePointCount = text.codePointCount(0, text.length());
		if (Log.isEnabled()) {
			Log.warn(TextUtils2.class.getSimpleName(), AppUtils.newBuilderThree("text:", text, " length:").append(text.length()).append(" codePointCount:").append(codePointCount).toString());
		}
		// Only texts of at most two code points can match; a surrogate pair counts as one.
		if (codePointCount > 2) {
			return false;
		} else if (wordGroups == null) {
			return false;
		}

		for (String[] wordGroup : wordGroups) {
			for (String word : wordGroup) {
				if (word.equals(text)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Line breaks are unified to CRLF and runs of three are cut to two; the call repeats until a
	 * pass changes nothing, then control and space characters, including the ideographic space,
	 * are trimmed from both ends.
	 */
	public static String normalizeText(final String text) {
		String result = text.replaceAll("\\r\\n|\\r|\\n", "\r\n")
			.replaceAll("\\r\\n\\r\\n\\r\\n", "\r\n\r\n");
		if (text.equals(result)) { // not changed yet.
			int start = 0;
			int end = 0;
			char[] sourceChars = result.toCharArray();
			int length = sourceChars.length;

			for (int i = 0, len = length; i < len; i++, start++) {
				if (sourceChars[i] > ' ' && sourceChars[i] != '　') { // 0x3000;
					break;
				}
			}
			// The scan stops at start, so text made only of spaces yields start equal to length
			// and end 0, giving an empty string.
			for (int i = length, len = start; i > len; i--, end++) {
				if (sourceChars[i - 1] > ' ' && sourceChars[i - 1] != '　') { // 0x3000;
					break;
				}
			}

			if (start > 0 || end < sourceChars.length) {
				result = result.substring(start, length - end);
			}
			return result;
		} else {
			return normalizeText(result);
		}
	}

	/**
	 * Returns null if decoding throws IllegalStateException.
	 */
	public static String decodeToString(byte[] encodedBytes) {
		String decodedString = null;
		try {
			decodedString = new String(Base64Encoder.encodeBase64(encodedBytes, false), "UTF-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		return decodedString;
	}

	public static byte[] encodeBytes(String str) {
		try {
			byte[] utf8Bytes = str.getBytes();
			BaseNCodec b64enc = new Base64Encoder(0, Base64Encoder.CHUNK_SEPARATOR, false);
			// Empty input is returned as is, without encoding.
			if (utf8Bytes == null || utf8Bytes.length == 0) {
				return utf8Bytes;
			}
			BaseNCodec.Context2 context = new BaseNCodec.Context2();
			b64enc.encode(utf8Bytes, 0, utf8Bytes.length, context);
			// A negative length signals end of input so the encoder flushes its last partial block
			// and padding.
			b64enc.encode(utf8Bytes, 0, -1, context);
			int length = context.pos;
			byte[] encodedBytes = new byte[length];
			b64enc.readResults(encodedBytes, 0, length, context);
			return encodedBytes;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Any failure during encoding yields null.
		return null;
	}

	public static String stackTraceToString(Throwable e) {
		String strStackTrace = null;
		try {
			StringWriter strWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(strWriter);
			e.printStackTrace(printWriter);
			printWriter.flush();
			strStackTrace = strWriter.toString();
		} catch (Exception e2) {
			// Only a failure while printing the trace reaches here; the fixed text is returned in
			// its place.
			strStackTrace = "(get StackTrace failure.)";
		}
		return strStackTrace;
	}
}
