/*
 * Answers every authentication challenge with one fixed user name and password. The constructor
 * ignores its request argument.
 */
package app.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class UploaderAuthenticator extends Authenticator {

    public UploaderAuthenticator(AsyncUploadRequest request) {
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication("uploader", "YOUR_UPLOADER_PASSWORD".toCharArray());
    }
}
