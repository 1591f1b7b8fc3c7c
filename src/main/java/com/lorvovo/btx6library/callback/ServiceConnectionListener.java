/*
 * Callbacks fired when the Bluetooth service binds to or unbinds from its caller.
 */
package com.lorvovo.btx6library.callback;

public interface ServiceConnectionListener {

    void onServiceBound();

    void onServiceUnbound();

}
