/*
 * Finds this machine's IPv4 addresses for use as a local endpoint. getMyIpV4Addresses walks the
 * platform's network interfaces, skips any that are down, loopback or virtual, and collects their
 * non-loopback IPv4 addresses, optionally keeping only those whose first octet is 192 or 10.
 * getMyIpV4Address reduces that list to its first entry or null.
 */
package com.galrolia.trackpad.shared;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkUtil {

    /** Returns any non-loopback ipv4 addresses, but optionally only 192 and 10 (LAN) */
    public static List<Inet4Address> getMyIpV4Addresses(boolean only192and10) {
        List<Inet4Address> addresses = new ArrayList<>();
        List<NetworkInterface> interfaces = null;
        // If the interface list cannot be read, an empty list is returned rather than null.
        try {
            interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        } catch (SocketException e) {
            e.printStackTrace();
            return addresses;
        }
        for (NetworkInterface intrf : interfaces) {
            try {
                if (intrf.isUp() == false || intrf.isLoopback())
                    continue;
                if (intrf.isVirtual())
                    continue;
                List<InetAddress> addrs = Collections.list(intrf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (addr.isLoopbackAddress())
                        continue;
                    if (addr instanceof Inet4Address) { // ipv4
                        byte[] bytes = addr.getAddress(); // binary form
                        if (only192and10) {
                            // Java bytes are signed, so the octet is widened to 0..255: 192 is
                            // stored as -64, and -64 + 256 gives 192, while 10 is already
                            // positive.
                            int byte0 = bytes[0];
                            if (byte0 < 0)
                                byte0 = byte0 + 256;
                            // Only the first octet is tested, so any 192.x.x.x or 10.x.x.x address
                            // passes.
                            if (byte0 != 192 && byte0 != 10) // only private LAN addresses
                                continue;
                        }
                        L.i("Util.getMyIpV4Addresses() - interface   : " + intrf.getDisplayName());
                        L.i("Util.getMyIpV4Addresses() - host address: " + addr.getHostAddress());
                        addresses.add((Inet4Address) addr);
                    }
                }
            } catch (SocketException e) {
                // A failure on one interface ends the scan; addresses found before it are still
                // returned.
                e.printStackTrace();
                break;
            }
        }
        return addresses;
    }

    /** Returns the first non-loopback ipv4 address, but optionally only 192 and 10 (LAN) */
    public static Inet4Address getMyIpV4Address(boolean only192and10) {
        List<Inet4Address> addresses = getMyIpV4Addresses(only192and10);
        Inet4Address address = null;
        if (addresses != null && addresses.size() != 0) {
            // With several candidates the first one wins, so the result follows the order in which
            // the platform lists its interfaces.
            if (addresses.size() == 1)
                address = addresses.get(0);
            else {
                L.w("getMyIpV4Address() - found more than 1 address, arbitrarily returning first element: " + addresses.get(0));
                address = addresses.get(0);
            }
        }
        return address;
    }
}
