package com.lorvovo.btx6library.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.lorvovo.btx6library.callback.BluetoothStateListener;
import com.lorvovo.btx6library.callback.DeviceCallback;
import com.lorvovo.btx6library.callback.DiscoveryListener;
import com.lorvovo.btx6library.callback.ServiceConnectionListener;
import com.lorvovo.btx6library.service.BTService;
import com.lorvovo.btx6library.service.BTServiceConnection;

import java.io.ByteArrayOutputStream;

/**
 * Static face of the bound BTService. Before the service is bound every call answers "not
 * connected" or null and does nothing.
 */
public class Management {
    /**
     * Null until bind and again after unbind; every call below then answers not connected or null.
     */
    private static BTServiceConnection connection;

    private static BTService service() {
        return connection != null ? connection.getService() : null;
    }

    public static void bind(Context context, ServiceConnectionListener listener) {
        connection = new BTServiceConnection(listener);
        // BIND_AUTO_CREATE starts the service if it is not running.
        context.bindService(new Intent(context, BTService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public static void unbind(Context context) {
        if (connection != null) {
            connection.clearListener();
            context.unbindService(connection);
            // Cleared so later calls act as before bind.
            connection = null;
        }
    }

    public static void setCallback(BluetoothStateListener listener) {
        BTService.setStateListener(listener);
    }

    /**
     * Starts a search; results go to the listener.
     */
    public static void startDiscovery(DiscoveryListener listener) {
        if (service() != null) {
            service().startDiscovery(listener);
        }
    }

    public static void setCallback(DeviceCallback callback) {
        BTService.setDataCallback(callback);
    }

    /**
     * Connects to the device with this address.
     */
    public static void connect(String address) {
        if (service() != null) {
            service().connect(address);
        }
    }

    public static boolean isConnected() {
        return service() != null && service().isConnected();
    }

    public static BluetoothDevice getDevice() {
        return service() != null ? service().getConnectedDevice() : null;
    }

    public static void disconnect() {
        if (service() != null) {
            service().disconnect();
        }
    }

    /**
     * Ends a search.
     */
    public static void stopDiscovery() {
        if (service() != null) {
            service().stopDiscovery();
        }
    }

    public static BTService.ServiceHandler getHandler() {
        return service() != null ? service().handler : null;
    }

    /**
     * Sends one command frame, built by frame(), through BTService.send.
     */
    public static void send(int command, byte[] data) {
        BTService.send(frame(command, data));
    }

    /**
     * One command frame: AA BB, length (5 + data) high and low, device type 0, command high
     * and low, data, XOR checksum of device type through data, AB; each AA in the body goes out as
     * AA 00.
     */
    public static byte[] frame(int command, byte[] data) {
        // Example: send(3, no data) gives AA BB 00 05 00 00 03 03 AB; command 2 with data AA gives
        // AA BB 00 06 00 00 02 AA 00 A8 AB.
        byte[] body = new byte[3 + data.length];
        // body[0], the device type, stays 0 from the new array. The command goes high byte first;
        // bits above 16 are lost.
        body[1] = (byte) (command >> 8);
        body[2] = (byte) command;
        System.arraycopy(data, 0, body, 3, data.length);
        byte cs = 0;
        // Counted before escaping: the 00 added after each AA is not in the length.
        int length = 5 + data.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xaa);
        out.write(0xbb);
        // write(int) keeps the low byte, so a length of 0x0105 goes out as 01 05.
        out.write(length >> 8);
        out.write(length);
        for (byte b : body) {
            // The checksum covers the body as is, not the added 00 bytes; header, checksum and AB
            // are never escaped.
            cs ^= b;
            out.write(b);
            if (b == (byte) 0xaa) out.write(0);
        }
        out.write(cs);
        out.write(0xab);
        return out.toByteArray();
    }
}
