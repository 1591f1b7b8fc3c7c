package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.lorvovo.btx6library.manager.Management;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the card reader device. Plays it over Robolectric's shadow Bluetooth socket: reads
 * the app's frames (AA BB, length, type, command, data, XOR, AB; AA in the body as AA 00) and
 * answers in the same format. Command 3 (read) answers 3 with status 0; swipe() sends command 1
 * with three fields (length, track with sentinels); command 2 (write) keeps its data as the
 * card's, answers 2 with status 0 (1 after failNextWrite()), then reads the card back as 1.
 */
public class CardReader extends Thread {
    /** Frames received from the app, as {command, data...}. */
    public final List<int[]> received = new CopyOnWriteArrayList<>();
    public final BluetoothSocket socket;
    private final InputStream sink, appIn;
    private final OutputStream feeder;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private boolean escaped;
    private volatile boolean closed, failWrite;

    public CardReader(BluetoothSocket socket) throws IOException {
        this.socket = socket;
        sink = shadowOf(socket).getOutputStreamSink();
        feeder = shadowOf(socket).getInputStreamFeeder();
        appIn = socket.getInputStream();
        setDaemon(true);
        start();
    }

    public void swipe(String track1, String track2, String track3) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        String[] tracks = {track1.isEmpty() ? "" : "%" + track1 + "?",
                track2.isEmpty() ? "" : ";" + track2 + "?", track3.isEmpty() ? "" : ";" + track3 + "?"};
        for (String t : tracks) {
            data.write(t.length());
            data.write(t.getBytes(), 0, t.length());
        }
        send(1, data.toByteArray());
    }

    public void failNextWrite() {
        failWrite = true;
    }

    /** Sends one frame with this command and data. */
    public void send(int command, byte... data) {
        raw(Management.frame(command, data));
    }

    /** Sends bytes as they are, once the app has read everything sent before. */
    public synchronized void raw(byte... bytes) {
        try {
            long end = System.currentTimeMillis() + 5000;
            while (appIn.available() > 0 && System.currentTimeMillis() < end) sleep(2);
            sleep(20);
            feeder.write(bytes);
            feeder.flush();
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Stops playing and closes the stream the app reads, so its reader ends. */
    public void close() {
        closed = true;
        try {
            feeder.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        try {
            while (!closed) {
                int n = sink.available();
                if (n == 0) {
                    sleep(5);
                    continue;
                }
                byte[] bytes = new byte[n];
                n = sink.read(bytes);
                for (int i = 0; i < n; i++) take(bytes[i]);
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    private void take(byte b) {
        if (escaped) {
            escaped = false;
            if (b == 0) return;
        }
        int n = frame.size();
        if ((n == 0 && b != (byte) 0xaa) || (n == 1 && b != (byte) 0xbb)) {
            frame.reset();
            return;
        }
        frame.write(b);
        byte[] f = frame.toByteArray();
        int length = n < 3 ? 0 : ((f[2] & 0xff) << 8) + (f[3] & 0xff);
        if (b == (byte) 0xaa && n >= 4 && n <= length + 1) escaped = true;
        if (n < 3 || f.length < length + 4) return;
        frame.reset();
        int cs = 0;
        for (int i = 4; i < length + 2; i++) cs ^= f[i];
        if ((byte) cs != f[length + 2] || f[length + 3] != (byte) 0xab) return;
        int command = ((f[5] & 0xff) << 8) + (f[6] & 0xff);
        byte[] data = Arrays.copyOfRange(f, 7, length + 2);
        int[] entry = new int[data.length + 1];
        entry[0] = command;
        for (int i = 0; i < data.length; i++) entry[i + 1] = data[i] & 0xff;
        received.add(entry);
        if (command == 3) {
            send(3, (byte) 0);
        } else if (command == 2) {
            boolean fail = failWrite;
            failWrite = false;
            send(2, (byte) (fail ? 1 : 0));
            if (!fail) send(1, data);
        }
    }
}
