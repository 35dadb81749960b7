/*
 * Judges network availability from the device's network interfaces alone: any interface that is up
 * and not loopback counts, whether or not it reaches the internet.
 */
package com.brarovio.alluarjun.songs;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtil {
    private NetworkUtil() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when the device has no interfaces.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A SocketException reads as no network.
            e.printStackTrace();
        }
        return false;
    }
}
