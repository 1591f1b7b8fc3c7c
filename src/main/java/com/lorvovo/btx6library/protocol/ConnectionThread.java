package com.lorvovo.btx6library.protocol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.lorvovo.btx6library.io.AppState;
import com.lorvovo.btx6library.io.WriteThread;
import com.lorvovo.btx6library.service.BTService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * ConnectionThread.java
 * 连接线程
 *
 */

public class ConnectionThread extends Thread {
    private BluetoothSocket socket = null;
    private static  final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private OutputStream outputStream = null;
    private BTService service;
    private BluetoothDevice device;
    private BluetoothAdapter adapter;
    private AppState readThread=null;
    public ConnectionThread(BTService service,BluetoothDevice device,BluetoothAdapter adapter)
    {
          this.service =service;
        this.device=device;
        this.adapter=adapter;
    }
    @Override
    public void run() {
        super.run();
        // Discovery is cancelled first because an active scan slows down an RFCOMM connect.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (device == null)
            throw new NullPointerException("BluetoothDevice is null");
        InputStream inputStream;
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            socket.connect();
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            // Must be set before the reader starts, because AppState's loop checks this flag
            // first.
            AppState.running = true;
            // Message 14 with status 2 reports a connection and carries the device.
            service.handler.obtainMessage(14,2,0,device).sendToTarget();
        } catch (IOException e) {
            // Status 4 reports a failed connect; the socket is then closed and this thread ends
            // with no reader.
            service.handler.obtainMessage(14,4,0).sendToTarget();
            AppState.stopReading();
            try {
                if (this.socket != null) {
                    socket.close();
                    socket = null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return;
        }

        readThread=new AppState(inputStream,service);
        startReader(readThread);
        // Keeps this thread alive, checking every 500 ms, for as long as the reader runs.
        while (readThread.isAlive()) {
            try {
                sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //启动接收线程
    private void startReader(AppState readThread) {
        readThread.start();
    }

    //启动发送线程
    public void write(byte[] bytes) {
        // Each call starts its own thread, so the order of two quick writes is not guaranteed;
        // this needs the stream set by a successful connect.
        WriteThread writeThread = new WriteThread(outputStream, bytes);
        writeThread.setPriority(Thread.NORM_PRIORITY + 1);

        writeThread.start();
    }

    public BluetoothDevice getDevice(){
        return device;
    }
    public void cancel() {
        // Clearing the flag stops the loop only after the current read returns; closing the socket
        // makes a blocked read fail and end the reader.
        if (readThread != null && readThread.isAlive())
            AppState.stopReading();
        closeSocket();
    }

    private void closeSocket(){
        try {
            // Null while a connect has not made its socket yet, or after it failed.
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
