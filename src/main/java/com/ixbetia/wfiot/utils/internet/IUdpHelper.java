/*
 * Contract for sending a string command to a given host and port.
 */
package com.ixbetia.wfiot.utils.internet;

public interface IUdpHelper {
    void send(String host, int port, String cmd);
}
