/*
 * Lists Bluetooth devices and connects to one through Management. initData shows the current
 * connection name and the paired devices. The search text starts a discovery whose listener adds
 * unseen devices to the shared devices list and spins a progress icon, and the paired text reloads
 * bonded devices into the same list. Tapping an item connects, or first offers to disconnect when
 * already connected. Connection state reaches the screen through the public dialog and
 * connect/disconnect methods, and leaving by the back arrow or view destruction stops the
 * animation and the discovery.
 */
package com.dalnetra.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvovo.btx6library.manager.Management;
import com.lorvovo.btx6library.callback.DiscoveryListener;
import com.dalnetra.adapter.BlueRecyclerViewAdapter;
import com.dalnetra.adapter.RecyclerItemDecoration;
import com.dalnetra.lorvovo.R;
import com.dalnetra.view.ConnectingProgressDialog;
import com.dalnetra.view.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothFragment extends BaseFragment {
    /**
     * Both discovery and the bonded listing fill this one list, each clearing it first, and the
     * adapter is given this same list.
     */
    private List<BluetoothDevice> devices = new ArrayList<>();
    private BlueRecyclerViewAdapter adapter;
    private ObjectAnimator progressAnimator;
    private ImageView connectedNameImage, progressBar;
    private TextView connectedNameText;
    private ConnectingProgressDialog connectingDialog;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_bluetooth;
    }

    @Override
    protected void initViews(View rootView) {
        ImageView backImage = rootView.findViewById(R.id.backId);
        backImage.setOnClickListener(this);
        connectedNameImage = rootView.findViewById(R.id.connectedNameImageId);
        connectedNameText = rootView.findViewById(R.id.connectedNameId);
        connectedNameText.setOnClickListener(this);
        progressBar = rootView.findViewById(R.id.ProgressBarId);
        TextView discoveryText = rootView.findViewById(R.id.searchBlueTextId);
        discoveryText.setOnClickListener(this);
        TextView boundText = rootView.findViewById(R.id.pairedBlueTextId);
        boundText.setOnClickListener(this);
        RecyclerView recyclerView = rootView.findViewById(R.id.bluetoothRecyclerId);
        initRecyclerView(recyclerView);
    }

    @Override
    protected void initData() {
        hideKeyboard();
        // A null device means nothing is connected, so the "not connected" string is shown instead
        // of a name.
        BluetoothDevice connected = Management.getDevice();
        if (null != connected) {
            updateConnectedName(connected.getName());
        } else {
            updateConnectedName(getString(R.string.not_connected));
        }
        loadBondedDevices();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backId:
                // The scan animation and the search are stopped before callback.reset()
                // leaves this screen, so no discovery callback touches these views afterwards.
                if (null != callback) {
                    stopProgressAnimation();
                    Management.stopDiscovery();
                    callback.reset();
                }
                break;
            case R.id.connectedNameId:
                showDisconnectPopup();
                break;
            case R.id.searchBlueTextId:
                startDiscovery();
                break;
            case R.id.pairedBlueTextId:
                loadBondedDevices();
                break;
            default:
        }
    }

    private void initRecyclerView(RecyclerView recyclerView) {
        adapter = new BlueRecyclerViewAdapter(context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        RecyclerItemDecoration itemDecoration = new RecyclerItemDecoration();
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(adapter);
        // The adapter reports the tapped item's address, which is passed on to connectDevice.
        adapter.setOnBlueRecyclerItemListener(address -> connectDevice(address));
    }

    private void connectDevice(String address) {
        // When already connected, confirming the dialog only disconnects and does not connect to
        // the chosen address, so the user must tap the item again.
        if (Management.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ALERT_THEME);
            builder.setTitle(R.string.message);
            builder.setMessage(R.string.connect_before_check_if_connected);
            builder.setPositiveButton(R.string.confirm, (dialogInterface, i) -> {
                Management.disconnect();
                dialogInterface.cancel();
            });
            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel());
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Management.connect(address);
        }
    }

    /**
     * 搜索蓝牙
     */
    private void startDiscovery() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A scan starts only when no scan is running. With no adapter at all,
        // Management.startDiscovery is still called, and its listener handles that case.
        if (adapter == null || !adapter.isDiscovering()) {
            // Earlier results are cleared from both the list and the adapter so a new scan starts
            // from an empty list.
            if (devices.size() > 0) {
                devices.clear();
                this.adapter.setDevices(null);
            }
            Management.startDiscovery(new DiscoveryListener() {
                @Override
                public void onNoAdapter() {
                    showToast(R.string.no_support_bluetooth);
                }

                @Override
                public void onAlreadyDiscovering() {
                }

                @Override
                public void onAdapterDisabled(BluetoothAdapter adapter) {
                    showToast(R.string.please_enable_bluetooth);
                }

                @Override
                public void onDiscoveryStarted() {
                    startProgressAnimation();
                }

                @Override
                public void onDeviceFound(BluetoothDevice bluetoothDevice) {
                    // BluetoothDevice equality compares addresses, so a device reported more than
                    // once during a scan is added only once.
                    if (!devices.contains(bluetoothDevice)) {
                        devices.add(bluetoothDevice);
                        // The whole list is handed over again on each new device.
                        BluetoothFragment.this.adapter.setDevices(devices);
                    }
                }

                @Override
                public void onDiscoveryFinished() {
                    stopProgressAnimation();
                }
            });
        }
    }

    public void showConnectingDialog() {
        // A new dialog is created on every call. hideConnectingDialog and onDeviceConnected
        // dismiss it and clear this field.
        connectingDialog = new ConnectingProgressDialog(context);
        connectingDialog.showDialog();
    }

    public void hideConnectingDialog() {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismissDialog();
            connectingDialog = null;
        }
    }

    public void onDeviceConnected(BluetoothDevice device) {
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismissDialog();
            connectingDialog = null;
        }
        String name = device.getName();
        String address = device.getAddress();
        // A nameless device is shown as "Unknown", because updateConnectedName ignores empty text.
        if (TextUtils.isEmpty(name)) {
            name = "Unknown";
        }
        updateConnectedName(name);
        if (adapter != null) {
            // Removal goes by name, so a nameless device is looked up as "Unknown".
            adapter.removeDeviceByName(name);
        }
        // The address is stored under "BLUETOOTH_ADDRESS" in default preferences, and apply()
        // writes it in the background.
        preferences.edit().putString("BLUETOOTH_ADDRESS", address).apply();
    }

    public void onDeviceDisconnected() {
        // Views are updated only while the fragment is visible.
        if (isVisible()) {
            updateConnectedName(getString(R.string.not_connected));
        }
    }

    private void showDisconnectPopup() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.disconnect_popup, null);
        TextView disconnect = popupView.findViewById(R.id.popupDisconnect);
        PopupWindow window = new PopupWindow(popupView);
        window.setWidth(ScreenUtils.dpToPx(context, 150.0F));
        window.setHeight(ScreenUtils.dpToPx(context, 50.0F));
        window.setFocusable(true);
        window.setTouchable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparent_background)));
        // The arrow turns 0 to 180 degrees when the popup opens and 180 to 360 when it closes.
        // Because fill-after keeps the last angle, it ends where it began.
        window.setOnDismissListener(() -> animateRotation(180, 360));
        // The popup is centred horizontally, 70 dp below the top of the fragment's view.
        window.showAtLocation(getView(), Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ScreenUtils.dpToPx(context, 70.0F));
        animateRotation(0, 180);
        // The popup is dismissed before disconnecting, so the arrow turns back even though the
        // popup is gone.
        disconnect.setOnClickListener(v -> {
            window.dismiss();
            Management.disconnect();
        });
    }

    private void updateConnectedName(String name) {
        // Empty names are skipped, which keeps the text already shown.
        if (!TextUtils.isEmpty(name)) {
            connectedNameText.setText(name);
        }
    }

    /**
     * 加载本地配对的蓝牙设备
     */
    private void loadBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (null == adapter) {
            return;
        }
        // While a scan runs, a dialog is shown instead, so bonded devices never overwrite scan
        // results in the middle of a search.
        if (adapter.isDiscovering()) {
            showSearchingDialog();
            return;
        }
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        if (devices.size() > 0) devices.clear();
        devices.addAll(bondedDevices);
        if (null != this.adapter) {
            this.adapter.setDevices(devices);
        }
    }

    private void showSearchingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ALERT_THEME);
        builder.setMessage(R.string.Searching_for_bluetooth);
        builder.setPositiveButton(R.string.confirm, (dialog, which) -> {
            dialog.cancel();
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 箭头图片动画
     */
    private void animateRotation(float start, float end) {
        // The pivot is the image centre in its own pixels. Before layout, the width and height are
        // 0, so it turns about the corner.
        int centerX = connectedNameImage.getWidth() / 2;
        int centerY = connectedNameImage.getHeight() / 2;
        RotateAnimation rotateAnimation = new RotateAnimation(start, end, centerX, centerY);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(300);
        connectedNameImage.startAnimation(rotateAnimation);
    }

    /**
     * 启动progress Bar动画
     */
    private void startProgressAnimation() {
        progressBar.setVisibility(View.VISIBLE);
        // A new animator is built on each start and turns one full circle every 800 ms, without
        // end, at constant speed because of the linear interpolator.
        progressAnimator = ObjectAnimator.ofFloat(progressBar, "rotation", 0, 360);
        progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.setDuration(800);
        progressAnimator.start();
    }

    /**
     * 停止progress Bar动画
     */
    private void stopProgressAnimation() {
        if (null != progressAnimator && progressAnimator.isRunning()) {
            // end() jumps to the final angle, and the icon is then hidden whether or not an
            // animator existed.
            progressAnimator.end();
        }
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token comes from the fragment's root view. Before the view exists it is null,
        // and nothing is hidden.
        View focusView = getView();
        if (null != focusView && null != manager) {
            manager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Left by the system back too: the search ends as with the back arrow.
        stopProgressAnimation();
        Management.stopDiscovery();
        // The list is emptied so a recreated view starts from the paired devices that initData
        // loads again.
        devices.clear();
    }
}
