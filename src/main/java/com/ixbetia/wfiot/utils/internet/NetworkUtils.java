/*
 * Converts between IPv4 addresses and ints whose lowest byte holds the first octet of the address.
 */
package com.ixbetia.wfiot.utils.internet;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtils {
    public static InetAddress intToInetAddress(int hostAddress) {
        // Lowest byte first, e.g. 0x04030201 gives bytes 1, 2, 3, 4, so the first octet is 1 and
        // the last is 4.
        byte[] addressBytes = new byte[]{
                (byte) (0xff & hostAddress),
                (byte) (0xff & (hostAddress >> 8)),
                (byte) (0xff & (hostAddress >> 16)),
                (byte) (0xff & (hostAddress >> 24))
        };

        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            // getByAddress throws only for an illegal array length, and this array always has four
            // bytes.
            throw new AssertionError();
        }
    }

    public static int inetAddressToInt(InetAddress ipAddress) throws IllegalArgumentException {
        final byte[] addrBytes;
        final int addr;
        addrBytes = ipAddress.getAddress();
        // Reads only the first four bytes and reverses the packing above, so the two methods
        // round-trip for IPv4 addresses.
        addr = ((addrBytes[3] & 0xff) << 24) | ((addrBytes[2] & 0xff) << 16) | ((addrBytes[1] & 0xff) << 8) | (addrBytes[0] & 0xff);
        return addr;
    }
}
