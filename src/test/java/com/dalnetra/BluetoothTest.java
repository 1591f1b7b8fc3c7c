package com.dalnetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dalnetra.fragment.BluetoothFragment;
import com.dalnetra.fragment.MainFragment;
import com.dalnetra.lorvovo.R;
import com.dalnetra.view.ConnectingProgressDialog;
import com.lorvovo.btx6library.manager.Management;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import standin.CardReader;

public class BluetoothTest extends AppTest {
    private static final String A = "00:11:22:33:44:55", B = "00:11:22:33:44:66";
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /** Opens the Bluetooth page through the main page's menu, as the user does. */
    private BluetoothFragment openBluetooth() {
        activity.findViewById(R.id.mainMenuId).performClick();
        idle();
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        click(menu.findViewById(R.id.popupRecyclerId), 0);
        return page(BluetoothFragment.class);
    }

    /** Taps the row whose tag (the adapters' click key) is this one. */
    private void click(RecyclerView list, Object tag) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (tag.equals(list.getChildAt(i).getTag())) list.getChildAt(i).performClick();
        }
        idle();
    }

    private RecyclerView rows(BluetoothFragment page) {
        return page.getView().findViewById(R.id.bluetoothRecyclerId);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String mainTitle() {
        return text(page(MainFragment.class).getView(), R.id.mainTitleId);
    }

    private void radio(String action, BluetoothDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        idle();
    }

    @Test
    public void listsSearchesAndGoesBack() {
        Set<BluetoothDevice> paired = new HashSet<>();
        paired.add(adapter.getRemoteDevice(A));
        paired.add(adapter.getRemoteDevice(B));
        shadowOf(adapter).setBondedDevices(paired);
        start();
        BluetoothFragment page = openBluetooth();
        assertEquals(2, rows(page).getAdapter().getItemCount());

        View spinner = page.getView().findViewById(R.id.ProgressBarId);
        page.getView().findViewById(R.id.searchBlueTextId).performClick();
        assertTrue(adapter.isDiscovering());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:77");
        radio(BluetoothDevice.ACTION_FOUND, found);
        radio(BluetoothDevice.ACTION_FOUND, found);
        assertEquals(1, rows(page).getAdapter().getItemCount());
        adapter.cancelDiscovery();
        radio(BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        shadowOf(adapter).setEnabled(false);
        page.getView().findViewById(R.id.searchBlueTextId).performClick();
        assertEquals(activity.getString(R.string.please_enable_bluetooth), ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        page.getView().findViewById(R.id.searchBlueTextId).performClick();
        page.getView().findViewById(R.id.backId).performClick();
        idle();
        assertFalse(adapter.isDiscovering());
        assertTrue(page.isRemoving() || !page.isAdded());
        assertTrue(page(MainFragment.class).isVisible());
    }

    @Test
    public void noAdapterToast() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        openBluetooth().getView().findViewById(R.id.searchBlueTextId).performClick();
        assertEquals(activity.getString(R.string.no_support_bluetooth), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapConnects() throws Exception {
        pair(B, "Reader-2");
        CardReader reader = pair(A, "Reader-1");
        shadowOf(reader.socket).setConnectException(new IOException("refused"));
        reader.socket.close();
        start();
        BluetoothFragment page = openBluetooth();
        click(rows(page), A);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ConnectingProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Management.isConnected());

        reader = pair(A, "Reader-1");
        shadowOf(reader.socket).blockConnect();
        click(rows(page), A);
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting instanceof ConnectingProgressDialog && connecting.isShowing());
        click(rows(page), A);
        shadowOf(reader.socket).unblockConnect();
        idleUntil(() -> !connecting.isShowing());
        assertTrue(Management.isConnected());
        assertEquals("Reader-1", text(page.getView(), R.id.connectedNameId));
        assertEquals(1, rows(page).getAdapter().getItemCount());
        assertEquals(A, PreferenceManager.getDefaultSharedPreferences(activity).getString("BLUETOOTH_ADDRESS", null));
        assertEquals(1, notifications());
        page.getView().findViewById(R.id.backId).performClick();
        idle();
        assertEquals("Reader-1", mainTitle());

        click(rows(openBluetooth()), B);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(Management.isConnected());

        reader = pair(A, "Reader-1");
        shadowOf(reader.socket).blockConnect();
        click(rows(page), A);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        page.getView().findViewById(R.id.connectedNameId).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popupDisconnect).performClick();
        idleUntil(() -> !cancelled.isShowing());
        shadowOf(reader.socket).unblockConnect();
        idle();
        assertFalse(Management.isConnected());

        Management.connect("not an address");
        idle();
        assertEquals("Address invalid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupDisconnects() throws Exception {
        start();
        connect(A, "Reader-1");
        assertEquals("Reader-1", mainTitle());
        BluetoothFragment page = openBluetooth();
        assertEquals("Reader-1", text(page.getView(), R.id.connectedNameId));
        assertEquals(1, notifications());

        page.getView().findViewById(R.id.connectedNameId).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popupDisconnect).performClick();
        idle();
        String notConnected = activity.getString(R.string.not_connected);
        assertEquals(notConnected, text(page.getView(), R.id.connectedNameId));
        assertEquals(0, notifications());
        page.getView().findViewById(R.id.backId).performClick();
        idle();
        assertEquals(notConnected, mainTitle());
    }
}
