package com.lorvovo.btx6library.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * WriteThread.java
 * 发送线程
 *
 */


public class WriteThread extends Thread {
    private OutputStream outputStream;
    private byte[] data;

    /**
     * The stream is used as given; an instance writes its data once and then ends.
     */
    public WriteThread(OutputStream outputStream, byte[] data) {
        this.outputStream = outputStream;
        this.data = data;
    }

    @Override
    public void run() {
        super.run();
        try {
            // A failure is only printed, so the caller is never told that the send failed.
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
