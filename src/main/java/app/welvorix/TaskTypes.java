package app.welvorix;

public class TaskTypes extends EmptyHolder {
	/**
	 * Single-element tag array; PAIR_TAGS holds 3 then this same 4.
	 */
	public static final byte[] SINGLE_TAG = new byte[] { 4 };
	public static final byte[] PAIR_TAGS = new byte[] { 3, 4 };

	public static byte TYPE_POLL = 1;
	public static byte TYPE_TSD = 2;
	public static byte TYPE_CALL = 3;
	public static byte TYPE_NONE = 0;
	/**
	 * Same value as TYPE_POLL; the fields are not final, so callers can change them.
	 */
	public static byte TYPE_DEFAULT = 1;
}
