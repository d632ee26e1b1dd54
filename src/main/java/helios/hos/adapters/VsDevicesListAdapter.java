/*
 * Backs a RecyclerView of scanned Bluetooth devices, showing the caller's list and changing it in
 * place. addDevice appends one row, clearDevices empties the list and getItem maps a position back
 * to its device. Each row's click goes to the listener set by setListener. Binding picks the
 * picture from the family that BluetoothConnectionManager derives from the device name. The
 * MissingPermission lint check is only silenced, so the Bluetooth permission must be granted
 * before rows bind.
 */
package helios.hos.adapters;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import apollo.hos.R;

import com.google.android.material.textview.MaterialTextView;

import ecm.connection.BluetoothConnectionManager;

import java.util.List;

import utils.Utils;

/**
 * The devices a scan found: a row shows the name, the address and the family's picture, and
 * its clicks go to the listener.
 */
@SuppressLint("MissingPermission")
public class VsDevicesListAdapter extends RecyclerView.Adapter<VsDevicesListAdapter.ViewHolder> {

    private final List<BluetoothDevice> devices;
    private View.OnClickListener listener;

    public VsDevicesListAdapter(List<BluetoothDevice> devices) {
        this.devices = devices;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public void addDevice(BluetoothDevice device) {
        // Only the new last row is notified, and there is no duplicate check, so a device added
        // twice gets two rows.
        devices.add(device);
        notifyItemInserted(devices.size() - 1);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void clearDevices() {
        devices.clear();
        // Every row goes at once, so a full refresh is notified rather than removals one item at a
        // time.
        notifyDataSetChanged();
    }

    public BluetoothDevice getItem(int position) {
        return devices.get(position);
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vs_device, parent, false);
        // The listener is read at click time, so one set after rows exist still applies, and with
        // none set clicks are ignored. The listener receives the row view, not a position.
        row.setOnClickListener(view -> {
            if (listener != null) {
                listener.onClick(view);
            }
        });
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BluetoothDevice device = devices.get(position);
        holder.mtvName.setText(device.getName());
        holder.mtvAddress.setText(device.getAddress());
        holder.acivDevice.setImageResource(Utils.getDeviceImageFromDevice(BluetoothConnectionManager.getDeviceType(device.getName())));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final MaterialTextView mtvName;
        final MaterialTextView mtvAddress;
        final AppCompatImageView acivDevice;

        ViewHolder(View row) {
            super(row);
            mtvName = row.findViewById(R.id.mtvName);
            mtvAddress = row.findViewById(R.id.mtvAddress);
            acivDevice = row.findViewById(R.id.acivDevice);
        }
    }
}
