package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the card reader's Bluetooth device: the insecure RFCOMM socket the app opens is the
 * shadow's socket, which CardReader plays.
 */
@Implements(BluetoothDevice.class)
public class ShadowCardReaderDevice extends ShadowBluetoothDevice {
    /**
     * Unlike Android, this gives an insecure socket the same as a secure one.
     */
    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
