/*
 * Callbacks for connection progress: a rejected address, connecting, connected with its device,
 * disconnected, and a failed attempt.
 */
package com.lorvovo.btx6library.callback;

import android.bluetooth.BluetoothDevice;

public interface BluetoothStateListener {

    void onInvalidAddress(String addressText);

    void onConnecting();

    void onConnected(BluetoothDevice device);

    void onDisconnected();

    void onConnectionFailed();

}
