package com.dalnetra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnetra.file.FileDialogHelper;
import com.dalnetra.fragment.BluetoothFragment;
import com.dalnetra.fragment.LoginFragment;
import com.dalnetra.fragment.MainFragment;
import com.dalnetra.fragment.SegWriteFragment;
import com.dalnetra.lorvovo.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.CardReader;

/** The main page's menu: segment numbering, files, password and a denied permission. */
public class MenuTest extends AppTest {
    private void menu(int row) {
        activity.findViewById(R.id.mainMenuId).performClick();
        RecyclerView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popupRecyclerId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void button(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private void pickFile() {
        dialog().getListView().performItemClick(null, 0, 0);
        idle();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    /** The Pos folder, emptied. */
    private File pos() {
        File dir = new File(FileDialogHelper.posDirectory);
        dir.mkdirs();
        for (File f : dir.listFiles()) f.delete();
        return dir;
    }

    @Test
    public void pickedNumberRisesAfterEachWrite() throws Exception {
        start();
        connect(MainTest.A, "Reader-1");
        field(R.id.mainTrack2Id).setText("0099=12");
        menu(1);
        View seg = page(SegWriteFragment.class).getView();
        seg.findViewById(R.id.segRadio2).performClick();
        seg.findViewById(R.id.selectEditId).performLongClick();
        seg.findViewById(R.id.segOkId).performClick();
        idle();
        activity.findViewById(R.id.mainWriteId).performClick();
        idleUntil(() -> "0100=12".equals(field(R.id.mainTrack2Id).getText().toString()));
        menu(1);
        page(SegWriteFragment.class).getView().findViewById(R.id.segBackId).performClick();
        idle();
        activity.findViewById(R.id.mainWriteId).performClick();
        idleUntil(() -> "0101=12".equals(field(R.id.mainTrack2Id).getText().toString())
                && "Verified".equals(((TextView) activity.findViewById(R.id.mainStatusId)).getText().toString()));
    }

    @Test
    public void saveAppendsFourLineRecords() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = pos();
        new File(dir, "old").mkdir();
        start();
        field(R.id.mainTrack1Id).setText("A1");
        field(R.id.mainTrack2Id).setText("22");
        menu(2);
        button(DialogInterface.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.create_file)).setText("cards");
        button(DialogInterface.BUTTON_POSITIVE);
        menu(2);
        pickFile();
        List<String> lines = Files.readAllLines(new File(dir, "cards.txt").toPath());
        assertEquals(8, lines.size());
        assertEquals(Arrays.asList("%A1?", ";22?", ";?"), lines.subList(1, 4));
        assertEquals(lines.subList(1, 4), lines.subList(5, 8));

        menu(2);
        button(DialogInterface.BUTTON_POSITIVE);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The file name not be empty", ShadowToast.getTextOfLatestToast());

        pos().delete();
        Files.write(dir.toPath(), new byte[0]);
        menu(2);
        dir.delete();
        assertEquals(activity.getString(R.string.not_found_file),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void fileIsWrittenCardByCard() throws Exception {
        start();
        CardReader reader = connect(MainTest.A, "Reader-1");
        MainFragment main = page(MainFragment.class);
        File file = new File(pos(), "two.txt");
        String done = activity.getString(R.string.main_file_done);
        // Each card is checked against its own record. A phone's main thread handles the write's
        // answer, and what follows it, before the card's read-back comes in: once the answer is
        // queued, the app's input pipe is locked, so the read-back waits while the looper runs.
        Files.write(file.toPath(), "t\n%JANE DOE?\n;5512=01?\n;?\nt\n%JOHN ROE?\n;7788=02?\n;333?\n".getBytes());
        menu(3);
        pickFile();
        idleUntil(() -> reader.received.size() == 1);
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(1);
        synchronized (reader.socket.getInputStream()) {
            end = System.currentTimeMillis() + 300;
            while (!"JOHN ROE".equals(main.getInputText(1)) && System.currentTimeMillis() < end) idle();
        }
        idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Verified", ((TextView) activity.findViewById(R.id.mainStatusId)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.mainCountId)).getText().toString());

        // The last record has nothing to check: its write's answer ends the file.
        Files.write(file.toPath(), "t\n%A1?\n;11?\n;?\nt\n%B2?\n;22?\n;?\nt\n".getBytes());
        reader.received.clear();
        ShadowToast.reset();
        reader.failNextWrite();
        menu(3);
        pickFile();
        idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, reader.received.size());

        ShadowToast.reset();
        menu(3);
        pickFile();
        idleUntil(() -> reader.received.size() == 2);
        assertEquals("11", main.getInputText(2));
        assertTrue(main.isReady());
        assertFalse(activity.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 1, 1, 0)));
        idleUntil(() -> !main.isReady());
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        assertEquals(4, reader.received.size());
        assertEquals("", main.getInputText(1));

        Files.write(file.toPath(), new byte[0]);
        menu(3);
        pickFile();
        idleUntil(() -> !main.isReady());
        assertEquals(activity.getString(R.string.main_file_empty), ShadowToast.getTextOfLatestToast());
        menu(3);
        file.delete();
        pickFile();
        idleUntil(() -> !main.isReady());
        assertEquals(activity.getString(R.string.main_file_missing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordMakesLoginShowAndDeniedPermissionIsTold() throws Exception {
        start();
        menu(4);
        ((EditText) dialog().findViewById(R.id.mainPasswordId)).setText("1234");
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1234", PreferenceManager.getDefaultSharedPreferences(activity).getString("SAVE_PASSWORD", null));

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        menu(0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.denied_permission_string),
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(page(BluetoothFragment.class));

        start();
        assertNotNull(page(LoginFragment.class));
        assertNull(page(MainFragment.class));
    }
}
