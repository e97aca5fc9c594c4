package crypto.text;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

import app.util.AppUtils;

/**
 * Request bodies go to the server as one line of Base64 of their JSON (TextUtils2.decodeText), and
 * packet bodies come back to JSON whichever form a peer sent (AppUtils.decodeBody).
 */
public class TextUtils2Test {

    private static final String JSON = "{\"user_id\":12,\"name\":\"a+b/\u3042\",\"text\":\"x\"}";

    @Test
    public void requestBodyIsOneLineOfBase64OfTheJson() {
        String body = TextUtils2.decodeText(JSON);
        assertEquals(Base64.getEncoder().encodeToString(JSON.getBytes(StandardCharsets.UTF_8)), body);
        assertEquals(JSON, new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8));
    }

    @Test
    public void packetBodyIsReadAsJsonInEitherForm() {
        assertEquals(JSON, AppUtils.decodeBody(JSON));
        assertEquals(JSON, AppUtils.decodeBody(TextUtils2.decodeText(JSON)));
        // lengths 1 and 2 modulo 3 end in padding
        assertEquals("{}", AppUtils.decodeBody(TextUtils2.decodeText("{}")));
        assertEquals("[1]", AppUtils.decodeBody(TextUtils2.decodeText("[1]")));
    }
}
