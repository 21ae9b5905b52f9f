/*
 * Scans the device's network interfaces and answers true at the first one that is up and not
 * loopback.
 */
package com.quatelin.offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Needs no Context: online means that some network interface other than loopback is up. No
 * address is contacted.
 */
public class NetworkChecker {

    public static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces can return null when none are found, which reads as offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        }
        catch (SocketException e) {
        }
        return false;
    }
}
