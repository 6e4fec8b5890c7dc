/*
 * Checks that tagForMac gives the lowercase HMAC-SHA256 hex of the normalized id. Also checks that
 * sendPost returns the body on a 200 and null on a 500, using a local echo server on a free port.
 */
package qz.ws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

/** The helpers that both print paths rest on: the device tag and the JSON post. */
class WebsocketYuumiTest {

    @Test
    void tagIsHmacSha256OfTheNormalizedId() throws Exception {
        // printf %s aabb0c | openssl dgst -sha256 -hmac REPLACE_WITH_SECRET_KEY
        String expected = "dfd512c37b698ce017f50bc53d1bbf04f654fcf454d1e0f9051ce4c075c21604";
        assertEquals(expected, WebsocketYuumi.tagForMac("aabb0c", "REPLACE_WITH_SECRET_KEY"));
        // Same tag for both spellings, so colons and hyphens are expected to be dropped and
        // letters lowercased before hashing.
        assertEquals(expected, WebsocketYuumi.tagForMac("AA:bb-0C", "REPLACE_WITH_SECRET_KEY"));
    }

    @Test
    void sendPostReturnsTheBodyOrNullOnAnError() throws Exception {
        // Port 0 lets the system pick a free port, read back when the base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Echoes the body with 200 only for /ok, so /fail gets a 500 carrying the same body
            // that sendPost must discard.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            assertEquals("{\"a\":1}", WebsocketYuumi.sendPost(base + "/ok", "{\"a\":1}"));
            assertNull(WebsocketYuumi.sendPost(base + "/fail", "{\"a\":1}"));
        } finally {
            // In finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
