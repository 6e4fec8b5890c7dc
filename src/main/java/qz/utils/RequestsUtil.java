package qz.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import qz.ws.WebsocketYuumi;

/**
 * Request and tag helpers for the utils classes. They hand on to the ones in WebsocketYuumi.
 */
public class RequestsUtil {

    public static String sendPost(String url, String json) {
        return WebsocketYuumi.sendPost(url, json);
    }

    public static String tagForMac(String mac, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        return WebsocketYuumi.tagForMac(mac, key);
    }
}
