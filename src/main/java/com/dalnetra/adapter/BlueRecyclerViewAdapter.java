/*
 * Shows Bluetooth devices as rows of name and address, and reports the tapped row's address to a
 * registered listener. setDevices hands the adapter a list, which it then reads, and which
 * removeDeviceByName edits in place; each change redraws the whole list. The adapter is itself the
 * click handler for every row: onCreateViewHolder attaches it, and onBindViewHolder stores the
 * device address in the row's tag so onClick can read it back.
 */
package com.dalnetra.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnetra.lorvovo.R;

import java.util.List;

public class BlueRecyclerViewAdapter extends RecyclerView.Adapter<BlueRecyclerViewAdapter.DeviceViewHolder>
        implements View.OnClickListener{
    private Context context;
    private List<BluetoothDevice> devices;
    private OnDeviceClickListener listener;

    public BlueRecyclerViewAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.recycler_view_bluetooth_item, viewGroup, false);
        view.setOnClickListener(this);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder deviceViewHolder, int i) {
        if (deviceViewHolder == null) {
            return;
        }
        // Reads the list directly, relying on getItemCount having reported a non-null list with
        // more than i entries.
        BluetoothDevice device = devices.get(i);
        final String name = device.getName();
        final String address = device.getAddress();
        // A device whose name is null or empty shows the unknown text resource instead.
        if (TextUtils.isEmpty(name)) {
            deviceViewHolder.nameText.setText(R.string.unknown_text);
        } else {
            deviceViewHolder.nameText.setText(name);
        }
        deviceViewHolder.addressText.setText(address);
        // The tag carries the address to onClick, and a recycled row gets its new device's address
        // here.
        deviceViewHolder.itemView.setTag(address);
    }

    @Override
    public int getItemCount() {
        // Until setDevices is called the list is null and no rows are shown.
        return devices != null ? devices.size() : 0;
    }

    @Override
    public void onClick(View v) {
        // With no listener set, taps are ignored; otherwise the address stored by onBindViewHolder
        // is passed on.
        if (listener != null) {
            String address = (String) v.getTag();
            listener.onDeviceSelected(address);
        }
    }

    public void setDevices(List<BluetoothDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    /**
     * Removes every device whose name equals the given one, redrawing after each removal; an empty
     * name only logs an error.
     */
    public void removeDeviceByName(String name) {
        if (TextUtils.isEmpty(name)) {
            Log.e("BlueRecyclerViewAdapter", "removeDeviceByName: name is null" );
            return;
        }
        if (devices != null && devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                String searchName = devices.get(i).getName();
                // Nameless devices compare as the literal "Unknown", so passing that name removes
                // all unnamed devices.
                if (TextUtils.isEmpty(searchName)) {
                    searchName = "Unknown";
                }
                if (name.equals(searchName)) {
                    // The next element shifts into i, so i is checked again.
                    devices.remove(i--);
                    notifyDataSetChanged();
                }
            }
        }
    }

    public void setOnBlueRecyclerItemListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private TextView addressText;

        private DeviceViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.deviceNameTextId);
            addressText = itemView.findViewById(R.id.deviceAddressTextId);
        }
    }

    public interface OnDeviceClickListener {
        void onDeviceSelected(String address);
    }
}
