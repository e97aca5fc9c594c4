/*
 * Pairs a secret key with an initialization vector so both travel together as one mutable value.
 */
package app.ui.common;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CipherParams {
    public SecretKey key;
    public IvParameterSpec iv;

    public CipherParams(SecretKey key, IvParameterSpec iv) {
        this.key = key;
        this.iv = iv;
    }
}
