/*
 * Checks that TextUtils2.decodeText turns a JSON string into standard Base64 of its UTF-8 bytes,
 * and that decoding that Base64 gives the same JSON back.
 */
package crypto.text;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/**
 * Request bodies go to the server as one line of Base64 of their JSON (TextUtils2.decodeText).
 */
public class TextUtils2Test {

    /**
     * The JSON contains + and / and a non-ASCII character, so multi-byte UTF-8 is part of what the
     * test covers.
     */
    private static final String JSON = "{\"user_id\":12,\"name\":\"a+b/\u3042\",\"text\":\"x\"}";

    @Test
    public void requestBodyIsOneLineOfBase64OfTheJson() {
        String body = TextUtils2.decodeText(JSON);
        assertEquals(Base64.getEncoder().encodeToString(JSON.getBytes(StandardCharsets.UTF_8)), body);
        assertEquals(JSON, new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8));
    }
}
