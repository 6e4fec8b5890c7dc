package qz.utils;

import java.net.SocketException;

import qz.ws.WebsocketYuumi;

public class MacAddressUtil {

    /**
     * The device's MAC address as WebsocketYuumi.getMacDevice gives it.
     */
    public static String getPreferredMac() throws SocketException {
        return WebsocketYuumi.getMacDevice();
    }
}
