package com.dalnetra;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lorvovo.btx6library.io.AppState;
import com.lorvovo.btx6library.manager.Management;
import com.lorvovo.btx6library.protocol.DeviceInfo;
import com.lorvovo.btx6library.service.BTService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.AppHost;
import standin.CardReader;

/** Starts MainActivity as the system would, with BTService bound, and plays the card reader. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;
    protected BTService service;
    protected CardReader reader;
    private ActivityController<MainActivity> controller;

    /** Starts the app in its host: BTService bound, then MainActivity as the launcher starts it. */
    protected void start() {
        controller = AppHost.start();
        activity = controller.get();
        service = AppHost.service;
    }

    protected void idle() {
        // Runs the main-looper tasks that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after 5 s. */
    protected void idleUntil(BooleanSupplier condition) {
        // Sleeps between idles so work from other threads can reach the main looper.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Pairs a named device and returns the stand-in reader on a fresh socket for it. */
    protected CardReader pair(String address, String name) throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // A copy with the device added, so devices bonded before stay bonded.
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        // The earlier reader is closed before a new one takes its place.
        if (reader != null) reader.close();
        ShadowBluetoothDevice.reset();
        reader = new CardReader(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        return reader;
    }

    protected int notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** Pairs the device, connects through Management and waits until the app is told. */
    protected CardReader connect(String address, String name) throws Exception {
        pair(address, name);
        Management.connect(address);
        idleUntil(() -> Management.isConnected() && notifications() == 1);
        return reader;
    }

    /** The page of this class that is added (MainActivity adds its pages without a tag). */
    protected <T extends Fragment> T page(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // The first added match wins; pages in the list but not added are passed over.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        }
        return null;
    }

    @After
    public void tearDown() {
        // Disconnect first; the reader is closed and the activity destroyed before the service.
        if (service != null) service.disconnect();
        AppState.stopReading();
        if (reader != null) reader.close();
        if (controller != null) controller.pause().stop().destroy();
        if (service != null) service.onDestroy();
        // Runs what the teardown posted before the next test starts.
        idle();
        // DeviceInfo's fields are static and outlive the test, so they are set back for the next
        // one.
        DeviceInfo.mode = 0;
        DeviceInfo.firstKey = DeviceInfo.secondKey = DeviceInfo.thirdKey = "";
        DeviceInfo.resetCounter();
    }
}
