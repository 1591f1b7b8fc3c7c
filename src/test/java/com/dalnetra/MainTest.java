package com.dalnetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnetra.fragment.MainFragment;
import com.dalnetra.lorvovo.R;
import com.lorvovo.btx6library.manager.Management;
import com.lorvovo.btx6library.protocol.DeviceInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import standin.CardReader;

/** The main page: its title, read and write commands, the reader's events and exit. */
public class MainTest extends AppTest {
    static final String A = "00:11:22:33:44:55";

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    @Test
    public void titleFollowsConnectionAndReadFillsTracks() throws Exception {
        start();
        String notConnected = activity.getString(R.string.not_connected);
        assertEquals(notConnected, text(R.id.mainTitleId));
        click(R.id.mainReadId);
        click(R.id.mainWriteId);
        assertEquals(notConnected, ShadowToast.getTextOfLatestToast());
        assertEquals(0, DeviceInfo.mode);

        CardReader reader = pair(A, "Reader-1");
        shadowOf(reader.socket).setConnectException(new IOException("refused"));
        reader.socket.close();
        Management.connect(A);
        idleUntil(() -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(notConnected, text(R.id.mainTitleId));

        reader = pair(A, "");
        shadowOf(reader.socket).blockConnect();
        Management.connect(A);
        idle();
        assertEquals(activity.getString(R.string.main_connecting), text(R.id.mainTitleId));
        shadowOf(reader.socket).unblockConnect();
        idleUntil(() -> "Unknown".equals(text(R.id.mainTitleId)));

        click(R.id.mainReadId);
        idleUntil(() -> DeviceInfo.mode == 1);
        assertArrayEquals(new int[]{3}, reader.received.get(0));
        reader.swipe("B4000^CARD", "4000=2512", "123");
        idleUntil(() -> "1".equals(text(R.id.mainCountId)));
        MainFragment main = page(MainFragment.class);
        assertEquals("B4000^CARD", main.getInputText(1));
        assertEquals("4000=2512", main.getInputText(2));
        assertEquals("123", main.getInputText(3));
    }

    @Test
    public void writeSendsTracksAndEventsShow() throws Exception {
        start();
        CardReader reader = connect(A, "Reader-1");
        ((EditText) activity.findViewById(R.id.mainTrack1Id)).setText("A1^B");
        ((EditText) activity.findViewById(R.id.mainTrack3Id)).setText("77");
        click(R.id.mainWriteId);
        idleUntil(() -> "Verified".equals(text(R.id.mainStatusId)));
        assertEquals("1", text(R.id.mainCountId));
        assertArrayEquals(new int[]{2, 6, '%', 'A', '1', '^', 'B', '?', 2, ';', '?', 4, ';', '7', '7', '?'},
                reader.received.get(0));
        reader.swipe("", "", "77");
        idleUntil(() -> "Not verified".equals(text(R.id.mainStatusId)));

        reader.failNextWrite();
        click(R.id.mainWriteId);
        idleUntil(() -> "Write failed".equals(text(R.id.mainStatusId)));
        reader.swipe("ZZ", "", "77");
        idleUntil(() -> "Not verified".equals(text(R.id.mainStatusId)));
        assertEquals("1", text(R.id.mainCountId));

        reader.send(22, (byte) 0x02, (byte) 0xEE);
        idleUntil(() -> "7.5V 43%".equals(text(R.id.mainBatteryId)));
        reader.send(22, (byte) 0x01, (byte) 0xF4);
        idleUntil(() -> "Battery low".equals(text(R.id.mainBatteryId)));
        reader.send(15, (byte) 1);
        idleUntil(() -> "Switch 6: off".equals(text(R.id.mainStatusId)));
    }

    @Test
    public void backExitsAndAsksFirstWhileConnected() throws Exception {
        start();
        connect(A, "Reader-1");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.exit_message),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        Management.disconnect();
        idle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
