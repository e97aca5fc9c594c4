package app.net;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the upload server's request for credentials with the settings (system properties)
 * "app.upload.user" and "app.upload.password"; without them it gives none.
 */
public class UploaderAuthenticator extends Authenticator {

    public UploaderAuthenticator(AsyncUploadRequest request) {
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        String user = System.getProperty("app.upload.user");
        String password = System.getProperty("app.upload.password");
        if (user == null || password == null) {
            return null;
        }
        return new PasswordAuthentication(user, password.toCharArray());
    }
}
