/*
 * Callbacks for a Bluetooth scan: no adapter, adapter off, each newly found device, scan started,
 * a scan already running, and scan finished.
 */
package com.lorvovo.btx6library.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public interface DiscoveryListener {

    void onNoAdapter();

    void onAdapterDisabled(BluetoothAdapter adapter);

    void onDeviceFound(BluetoothDevice device);

    void onDiscoveryStarted();

    void onAlreadyDiscovering();

    void onDiscoveryFinished();

}
