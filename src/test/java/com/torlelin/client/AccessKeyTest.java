package com.torlelin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.apache.ws.commons.util.Base64;
import org.junit.Test;

public class AccessKeyTest {

    /**
     * Keys are passed as Base64 of the decoded text, and the refusal message must match exactly.
     */
    private static void assertRefused(String decodedKey, String message) {
        try {
            GridClient.KeyElements.getElementsFromKeyText(Base64.encode(decodedKey.getBytes(StandardCharsets.UTF_8)));
            fail("key accepted: " + decodedKey);
        } catch (RuntimeException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void malformedAndExpiredKeysAreRefused() {
        // Too few NUL-separated fields is bad key text. A fourth field of 1000000000 is refused as
        // expired.
        assertRefused("user\0project-password", "bad key text");
        assertRefused("user\0project\0password\0" + 1000000000L, "access Key has expired");
    }
}
