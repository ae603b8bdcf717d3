/*
 * Implements the send contract with a method body that performs no sending.
 */
package com.ixbetia.wfiot.utils.internet;

public class NioUdpHelper implements IUdpHelper {
    @Override
    public void send(String host, int port, String cmd) {

    }
}
