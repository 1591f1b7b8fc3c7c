package com.lorvovo.btx6library.io;

import com.lorvovo.btx6library.protocol.DeviceInfo;
import com.lorvovo.btx6library.service.BTService;

import java.io.IOException;
import java.io.InputStream;

/**
 * AppState.java
 * 接收线程
 *
 */

    public class AppState extends Thread {
        /**
         * One parser per reader; its frame state is static, so it is shared with any other
         * DeviceInfo instance.
         */
        private DeviceInfo deviceInfo;
        private BTService service;
        private InputStream inputStream = null;
        /**
         * Static, so one flag serves every reader; ConnectionThread sets it true before starting
         * this thread, or the loop would exit at once.
         */
        public static volatile boolean running;

        public AppState(InputStream inputStream, BTService service) {
            this.inputStream = inputStream;
            this.service=service;
            deviceInfo=new DeviceInfo(service);
        }

        @Override
        public void run() {
            super.run();
            try {
                while (isRunning()) {
                    byte[] buffer = new byte[1024];
                    int numBytes;
                    numBytes = inputStream.read(buffer);
                    if (numBytes > 0) {
                        byte[] recvBytes = new byte[numBytes];
                        // Only the bytes actually read are fed to the parser, never the stale tail
                        // of the buffer.
                        System.arraycopy(buffer, 0, recvBytes, 0, numBytes);
                        // Each frame is dispatched as it ends, so two frames in one chunk are both
                        // handled.
                        for (byte recvByte : recvBytes) {
                            deviceInfo.receive(recvByte);
                            deviceInfo.dispatch();
                        }
                    }
                }
            } catch (IOException e) {
                // On a read failure, stop the loop, reset the counter and report status 3 under
                // message 14.
                stopReading();
                cleanup();
                service.handler.obtainMessage(14, 3,0).sendToTarget();

            }
        }

        private static synchronized boolean isRunning() {
            return running;
        }

        public static synchronized void stopReading() {
            running = false;
        }


        private void cleanup() {
            DeviceInfo.resetCounter();
            if (deviceInfo != null) {
                deviceInfo = null;
            }
        }
    }
