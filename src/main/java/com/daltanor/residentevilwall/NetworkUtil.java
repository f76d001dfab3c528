/*
 * Reports whether any network interface other than loopback is up, using only java.net; it does
 * not test whether any server can be reached.
 */
package com.daltanor.residentevilwall;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtil {
    private NetworkUtil() {
    }

    //  Returns whether any network interface other than loopback is up
    public static boolean isConnected() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interfaces are found, which counts as not
            // connected.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is also reported as not connected.
            return false;
        }
        return false;
    }
}
