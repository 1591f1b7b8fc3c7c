package com.dalnetra.fragment;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalnetra.CodeLabel;
import com.dalnetra.MainActivity;
import com.dalnetra.adapter.PopupRecyclerViewAdapter;
import com.dalnetra.adapter.SpacesItemDecoration;
import com.dalnetra.file.FileDialogHelper;
import com.dalnetra.lorvovo.R;
import com.dalnetra.segment.Toggleable;
import com.dalnetra.view.utils.ScreenUtils;
import com.dalnetra.view.utils.SegBean;
import com.lorvovo.btx6library.callback.DeviceCallback;
import com.lorvovo.btx6library.manager.Management;
import com.lorvovo.btx6library.protocol.DeviceInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The main page: the three tracks, the reader's events, Read and Write, and the menu. It is the
 * app's DeviceCallback, and the activity's touch interceptor while a file is being written.
 */
public class MainFragment extends BaseFragment implements DeviceCallback, Toggleable {
    /**
     * Start sentinel of tracks 1, 2 and 3; every track ends with "?". onIdReceived drops exactly
     * one character at each end of a saved line, so each sentinel must stay one character.
     */
    private static final String[] START_SENTINELS = {"%", ";", ";"};
    private TextView titleText, countText, batteryText, statusText;
    private EditText[] tracks = new EditText[3];
    private FileDialogHelper fileHelper;
    /**
     * The picks confirmed on the segment-write page, keyed by radio id (segRadio1..3 = tracks 1..3).
     */
    private SparseArray<SegBean> segments;

    /**
     * The track-1 character set: space to underscore (0x20..0x5F).
     */
    public static String getInputDigits() {
        // 64 characters, from space through digits and upper-case letters to underscore; no
        // lower-case letters.
        StringBuilder digits = new StringBuilder();
        for (char c = 0x20; c <= 0x5F; c++) {
            digits.append(c);
        }
        return digits.toString();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_main;
    }

    @Override
    protected void initViews(View rootView) {
        titleText = rootView.findViewById(R.id.mainTitleId);
        tracks[0] = rootView.findViewById(R.id.mainTrack1Id);
        tracks[1] = rootView.findViewById(R.id.mainTrack2Id);
        tracks[2] = rootView.findViewById(R.id.mainTrack3Id);
        // The same limits and characters as on the segment-write page.
        tracks[0].setFilters(new InputFilter[]{new InputFilter.LengthFilter(76)});
        tracks[0].setKeyListener(DigitsKeyListener.getInstance(getInputDigits()));
        tracks[1].setFilters(new InputFilter[]{new InputFilter.LengthFilter(37)});
        // 0x30..0x3F: the ten digits and the six signs after them.
        tracks[1].setKeyListener(DigitsKeyListener.getInstance("0123456789:;<=>?"));
        tracks[2].setFilters(new InputFilter[]{new InputFilter.LengthFilter(104)});
        tracks[2].setKeyListener(DigitsKeyListener.getInstance("0123456789:;<=>?"));
        countText = rootView.findViewById(R.id.mainCountId);
        batteryText = rootView.findViewById(R.id.mainBatteryId);
        statusText = rootView.findViewById(R.id.mainStatusId);
        rootView.findViewById(R.id.mainMenuId).setOnClickListener(this);
        rootView.findViewById(R.id.mainReadId).setOnClickListener(this);
        rootView.findViewById(R.id.mainWriteId).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The data callback is static on BTService, so it can be set before the service is bound.
        Management.setCallback(this);
        ((MainActivity) getActivity()).setTouchInterceptor(this);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Non-null only after OK on the segment-write page; back keeps the earlier picks.
            SparseArray<SegBean> picks = callback.getSegments();
            if (null != picks) {
                segments = picks;
            }
            // A connect made on the Bluetooth page is not passed to a hidden main page.
            if (Management.isConnected()) {
                onConnected();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mainMenuId:
                showMenu(v);
                break;
            case R.id.mainReadId:
                if (Management.isConnected()) {
                    // Command 3 carries no data; Management.frame shows the bytes it becomes.
                    Management.send(3, new byte[0]);
                } else {
                    showToast(R.string.not_connected);
                }
                break;
            case R.id.mainWriteId:
                write();
                break;
            default:
        }
    }

    /**
     * n counts from 1; any value outside 1..3 throws ArrayIndexOutOfBoundsException.
     */
    public String getInputText(int n) {
        return tracks[n - 1].getText().toString();
    }

    /**
     * Sends command 2 with each track as a length byte and the track within its sentinels. The
     * keys let DeviceInfo check the card read back. Returns false when not connected.
     */
    private boolean write() {
        if (!Management.isConnected()) {
            showToast(R.string.not_connected);
            return false;
        }
        // The mode and keys are set before the send, so the answer is checked against this write.
        DeviceInfo.mode = 2;
        DeviceInfo.firstKey = getInputText(1);
        DeviceInfo.secondKey = getInputText(2);
        DeviceInfo.thirdKey = getInputText(3);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            // Example: track 1 "AB" adds 04 25 41 42 3F. An empty track still goes out as its two
            // sentinels, length 2.
            byte[] track = (START_SENTINELS[i] + getInputText(i + 1) + "?").getBytes();
            // write(int) keeps only the low eight bits of the length.
            data.write(track.length);
            data.write(track, 0, track.length);
        }
        Management.send(2, data.toByteArray());
        return true;
    }

    public void onConnecting() {
        titleText.setText(R.string.main_connecting);
    }

    public void onConnected() {
        String name = null;
        if (null != Management.getDevice()) {
            name = Management.getDevice().getName();
        }
        // A device without a name, or no device at all, shows the unknown text.
        titleText.setText(TextUtils.isEmpty(name) ? getString(R.string.unknown_text) : name);
    }

    public void onDisconnected() {
        titleText.setText(R.string.not_connected);
        // No answer will come to read the next record of a file being written.
        if (isReady()) {
            fileHelper.stop();
        }
    }

    public void onConnectFailed() {
        showToast(R.string.main_connect_failed);
        titleText.setText(R.string.not_connected);
    }

    /**
     * A drop-down of five entries under the anchor; a pick dismisses it and goes to onMenuItem.
     */
    private void showMenu(View anchor) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_menu, null);
        RecyclerView list = view.findViewById(R.id.popupRecyclerId);
        PopupRecyclerViewAdapter adapter = new PopupRecyclerViewAdapter(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.addItemDecoration(new SpacesItemDecoration(context, ScreenUtils.dpToPx(context, 4.0F)));
        list.setAdapter(adapter);
        // This order sets the positions onMenuItem switches on; change both together.
        adapter.setItems(Arrays.asList(
                new CodeLabel(R.drawable.menu_bluetooth, getString(R.string.main_menu_bluetooth)),
                new CodeLabel(R.drawable.menu_segment, getString(R.string.main_menu_segment)),
                new CodeLabel(R.drawable.menu_save, getString(R.string.main_menu_save)),
                new CodeLabel(R.drawable.menu_write_file, getString(R.string.main_menu_write_file)),
                new CodeLabel(R.drawable.menu_password, getString(R.string.main_menu_password))));
        PopupWindow window = new PopupWindow(view, ScreenUtils.dpToPx(context, 180.0F),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        // A background is set so that a touch outside dismisses the window.
        window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent_background)));
        adapter.setOnRecyclerItemListener(position -> {
            window.dismiss();
            onMenuItem(position);
        });
        window.showAsDropDown(anchor);
    }

    private void onMenuItem(int position) {
        switch (position) {
            case 0:
                if (checkAndRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION, 2)) {
                    callback.select(2);
                }
                break;
            case 1:
                callback.select(3);
                break;
            case 2:
            case 3:
                // Mode 1 saves the tracks to a file, mode 2 writes the file's records.
                if (checkAndRequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1)) {
                    // One helper is kept across menu uses, so isReady sees the one that is
                    // running.
                    if (null == fileHelper) {
                        fileHelper = new FileDialogHelper();
                    }
                    // Position 2 gives mode 1, position 3 mode 2.
                    fileHelper.show(context, Management.getHandler(), position - 1);
                }
                break;
            case 4:
                showPasswordDialog();
                break;
            default:
        }
    }

    /**
     * An empty password removes SAVE_PASSWORD, so the next start skips the login page.
     */
    private void showPasswordDialog() {
        View view = LayoutInflater.from(context).inflate(R.layout.main_password_dialog, null);
        EditText passwordEdit = view.findViewById(R.id.mainPasswordId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ALERT_THEME);
        builder.setTitle(R.string.main_menu_password);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            String password = passwordEdit.getText().toString();
            if (TextUtils.isEmpty(password)) {
                preferences.edit().remove("SAVE_PASSWORD").apply();
            } else {
                preferences.edit().putString("SAVE_PASSWORD", password).apply();
            }
        });
        builder.create().show();
    }

    /**
     * Touches are held off while a file is being written.
     */
    @Override
    public boolean isReady() {
        return null != fileHelper && fileHelper.isReading();
    }

    @Override
    public void onDeviceInfo(String track1, String track2, String track3) {
        tracks[0].setText(track1);
        tracks[1].setText(track2);
        tracks[2].setText(track3);
    }

    @Override
    public void onBatteryLevel(int count) {
        countText.setText(String.valueOf(count));
    }

    @Override
    public void onBatteryStatus(boolean normal, String vol, String leave) {
        // vol and leave side by side; low battery replaces both.
        batteryText.setText(normal ? vol + " " + leave : getString(R.string.main_low_battery));
    }

    @Override
    public void onSwitchOneChanged(boolean written) {
        statusText.setText(written ? R.string.main_written : R.string.main_write_failed);
        // Only a card written with success raises the picked numbers, ready for the next card.
        if (written && null != segments) {
            raiseSegments();
        }
        // While writing from a file, a failure ends it; a written card lets the next record be read
        // once it has been checked (onSyncChanged), or at once when its record has nothing to check.
        if (isReady()) {
            if (!written) {
                fileHelper.stop();
            } else if ((DeviceInfo.firstKey + DeviceInfo.secondKey + DeviceInfo.thirdKey).isEmpty()) {
                fileHelper.readNext();
            }
        }
    }

    /**
     * Raises the number at each pick by one, keeping its width with leading zeros.
     */
    private void raiseSegments() {
        for (int i = 0; i < segments.size(); i++) {
            int key = segments.keyAt(i);
            // segRadio1 and segRadio2 give tracks 1 and 2; any other key gives track 3.
            EditText field = tracks[key == R.id.segRadio1 ? 0 : key == R.id.segRadio2 ? 1 : 2];
            SegBean bean = segments.valueAt(i);
            String text = field.getText().toString();
            // A field edited since the pick may no longer hold digits there.
            if (bean.getEnd() > text.length() || !text.substring(bean.getStart(), bean.getEnd()).matches("[0-9]+")) {
                continue;
            }
            // A picked "0099" becomes "0100" with %04d. The width is a least: "9999" becomes
            // "10000" and the text grows by one.
            String number = String.format(Locale.US, "%0" + (bean.getEnd() - bean.getStart()) + "d",
                    Long.parseLong(text.substring(bean.getStart(), bean.getEnd())) + 1);
            field.setText(text.substring(0, bean.getStart()) + number + text.substring(bean.getEnd()));
        }
    }

    @Override
    public void onSyncChanged(boolean verified) {
        statusText.setText(verified ? R.string.main_verified : R.string.main_not_verified);
        // The card written from the file has been checked against its own record.
        if (isReady()) {
            fileHelper.readNext();
        }
    }

    @Override
    public void onPowerChanged(boolean powerOn) {
        showState(R.string.main_power, powerOn);
    }

    @Override
    public void onSwitchThreeChanged(boolean pushed) {
        showState(R.string.main_switch_3, pushed);
    }

    @Override
    public void onSwitchFourChanged(boolean pushed) {
        showState(R.string.main_switch_4, pushed);
    }

    @Override
    public void onSwitchFiveChanged(boolean pushed) {
        showState(R.string.main_switch_5, pushed);
    }

    @Override
    public void onSwitchSixChanged(boolean pushed) {
        showState(R.string.main_switch_6, pushed);
    }

    private void showState(int nameId, boolean on) {
        statusText.setText(getString(nameId) + ": " + getString(on ? R.string.main_on : R.string.main_off));
    }

    @Override
    public void onSessionReset() {
        statusText.setText(R.string.main_session_reset);
    }

    @Override
    public void onUpdateRequested() {
        statusText.setText(R.string.main_update_requested);
    }

    /**
     * Mode 1 of the file helper: appends a record of four lines, the time of saving and the three
     * tracks within their sentinels, to the chosen file.
     */
    @Override
    public void onTextReceived(String fileName) {
        StringBuilder record = new StringBuilder();
        // Each line ends with "\n", so records follow each other with no blank line and
        // onIdReceived can split on it.
        record.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append("\n");
        for (int i = 0; i < 3; i++) {
            record.append(START_SENTINELS[i]).append(getInputText(i + 1)).append("?\n");
        }
        // true appends, so earlier records stay.
        try (FileWriter writer = new FileWriter(FileDialogHelper.posDirectory + "/" + fileName, true)) {
            writer.write(record.toString());
        } catch (IOException e) {
            // A failed save is only logged; no toast is shown.
            e.printStackTrace();
        }
    }

    /**
     * Mode 2 of the file helper: a record of four lines fills the tracks, sentinels dropped, and
     * is written.
     */
    @Override
    public void onIdReceived(String record) {
        String[] lines = record.split("\n");
        for (int i = 0; i < 3; i++) {
            String line = i + 1 < lines.length ? lines[i + 1] : "";
            // Drops the first and last character whatever they are: ";123?" gives "123"; a line of
            // one character gives an empty track.
            tracks[i].setText(line.length() > 1 ? line.substring(1, line.length() - 1) : "");
        }
        // Nothing was sent, so no answer will come to read the next record.
        if (!write()) {
            fileHelper.stop();
        }
    }

    /**
     * 0: the whole file was written, 1: the file is empty, 2: no such file.
     */
    @Override
    public void onStateChanged(int code) {
        // Any other code shows nothing.
        if (code == 0) {
            showToast(R.string.main_file_done);
        } else if (code == 1) {
            showToast(R.string.main_file_empty);
        } else if (code == 2) {
            showToast(R.string.main_file_missing);
        }
    }
}
