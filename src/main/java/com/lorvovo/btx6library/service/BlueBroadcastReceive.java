/*
 * Receives scan broadcasts for the service, passes each newly seen device once per scan to the
 * current DiscoveryListener, and reports the end of the scan.
 */
package com.lorvovo.btx6library.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvovo.btx6library.callback.DiscoveryListener;

import java.util.ArrayList;
import java.util.List;

// background service 에서 블루투스 스캔 브로드캐스트 리시버 쏴주는 class
public class BlueBroadcastReceive extends BroadcastReceiver {

    private DiscoveryListener listener;     // 블루투스 스캔 상태 콜백
    /**
     * Devices already reported in the current scan; the list is cleared on every finished
     * broadcast, so the next scan reports them again.
     */
    private List<BluetoothDevice> foundDevices = new ArrayList<>();  // 이미 찾은 디바이스를 저장하는 state

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ((BluetoothDevice.ACTION_FOUND).equals(action)) {

            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // 중복된 디바이스가 아니면 리스너로 넘겨준다.
            if (isListening() && !foundDevices.contains(device)) {
                // Devices are recorded only while a listener is set, so a device seen without a
                // listener is still reported once a listener is attached.
                foundDevices.add(device);
                listener.onDeviceFound(device);
            }
        } else if ((BluetoothAdapter.ACTION_DISCOVERY_FINISHED).equals(action)) {

            if (isListening()) {
                listener.onDiscoveryFinished();
            }

            // Cleared even when no listener is set.
            foundDevices.clear();
        }
    }

    private boolean isListening() {
        return listener != null;
    }

    public void setListener(DiscoveryListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        if (listener != null) {
            listener = null;
        }
    }
}
