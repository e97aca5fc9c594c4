package crypto.text;

public class CrypterKeys {
	/**
	 * The arguments are accepted but not stored.
	 */
	public CrypterKeys(byte[] key, byte[] _iv) {}
}
