/*
 * Checks connectivity by scanning NetworkInterface, so no Context or system service is needed.
 * isAvailable stops at the first interface that is up and not loopback. isConnected also needs one
 * of that interface's addresses to be neither link-local nor loopback. Having no interfaces, or
 * any SocketException, yields false.
 */
package com.pribevia.radioapp;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

/**
 * Tells from the device's network interfaces whether it has a network: a non-loopback interface
 * that is up makes one available, and such an interface with a routable (not link-local) address
 * makes the device connected.
 */
public final class ConnectionChecker {

    private ConnectionChecker() {
    }

    public static boolean isAvailable() {
        return hasNetwork(false);
    }

    public static boolean isConnected() {
        return hasNetwork(true);
    }

    private static boolean hasNetwork(boolean needAddress) {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) return false;
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                if (!needAddress) return true;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // For example, an interface whose only address is an IPv6 fe80:: address makes
                    // the device available but not connected.
                    if (!address.isLinkLocalAddress() && !address.isLoopbackAddress()) return true;
                }
            }
        } catch (SocketException e) {
            return false;
        }
        return false;
    }
}
