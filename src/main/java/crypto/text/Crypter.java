package crypto.text;

public interface Crypter {
	/**
	 * Implementations prepare their state here before use.
	 */
	public void initCrypter();
}
