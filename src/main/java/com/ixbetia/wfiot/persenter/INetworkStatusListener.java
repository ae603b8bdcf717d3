/*
 * Callback receiving an int network status value through onChange.
 */
package com.ixbetia.wfiot.persenter;

public interface INetworkStatusListener {
    void onChange(int value);
}
