/*
 * Receives Bluetooth state codes; BluetoothStateReceiver sends 3, 4 or 5.
 */
package com.ixbetia.wfiot.persenter;

public interface IBluetoothStatusListener {
    void onChange(int status);
}
