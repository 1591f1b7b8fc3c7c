package com.dalnetra;

import static org.junit.Assert.*;

import com.lorvovo.btx6library.callback.DeviceCallback;
import com.lorvovo.btx6library.manager.Management;
import com.lorvovo.btx6library.protocol.DeviceInfo;

import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Frames from the reader as they reach DeviceCallback, and frames Management sends. */
public class FrameParserTest extends AppTest {
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void connectRecorder() throws Exception {
        start();
        connect(MainTest.A, "Reader-1");
        Management.setCallback((DeviceCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{DeviceCallback.class}, (proxy, method, args) -> {
                    events.add(method.getName() + Arrays.toString(args));
                    return null;
                }));
    }

    private void await(String... expected) {
        idleUntil(() -> events.size() >= expected.length);
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    @Test
    public void splitEscapedAndBadFrames() {
        byte[] normal = Management.frame(22, new byte[]{0x02, (byte) 0xEE});
        reader.raw(Arrays.copyOf(normal, 6));
        reader.raw(Arrays.copyOfRange(normal, 6, normal.length));
        await("onBatteryStatus[true, 7.5V, 43%]");

        // 02 AA goes out as 02 AA 00: 0x2AA = 682, 6.82 V.
        reader.send(22, (byte) 0x02, (byte) 0xAA);
        await("onBatteryStatus[true, 6.82V, 1%]");

        byte[] bad = Management.frame(22, new byte[]{0x02, (byte) 0xEE});
        bad[bad.length - 2] ^= 1;
        reader.raw(bad);
        reader.send(22, (byte) 0x01, (byte) 0xF4);
        await("onBatteryStatus[false, Low, Low]");

        byte[] first = Management.frame(22, new byte[]{0x02, (byte) 0xEE});
        byte[] second = Management.frame(22, new byte[]{0x01, (byte) 0xF4});
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        reader.raw(both);
        await("onBatteryStatus[true, 7.5V, 43%]", "onBatteryStatus[false, Low, Low]");
    }

    @Test
    public void readCommandAndEscapedSend() {
        Management.send(3, new byte[0]);
        await("onSwitchFourChanged[true]");
        assertEquals(1, DeviceInfo.mode);
        reader.send(3, (byte) 1);
        await("onSwitchFourChanged[false]");

        Management.send(0x0107, new byte[]{(byte) 0xAA, 0, 5});
        idleUntil(() -> reader.received.size() == 2);
        assertArrayEquals(new int[]{3}, reader.received.get(0));
        assertArrayEquals(new int[]{0x0107, 0xAA, 0, 5}, reader.received.get(1));
    }
}
