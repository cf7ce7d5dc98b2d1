/*
 * Backs a ListView of Bluetooth devices, filling each row's two labels with the device name and
 * address. Adding a device that is already listed drops the old entry first, so one device
 * reported several times shows as a single row.
 */
package de.pridevo.ir.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice>
{
    private Context context;
    private ArrayList<BluetoothDevice> items;
    private int idMac, idLayout, idName;

    public BluetoothDeviceAdapter(Context context, int layoutResourceId, int idName, int idMac, ArrayList<BluetoothDevice> items)
    {
        super(context, layoutResourceId, items);
        this.context = context;
        this.idLayout = layoutResourceId;
        this.idName = idName;
        this.idMac = idMac;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;

        // Rows are recycled: a convertView handed back by the list is reused, and a new row is
        // inflated without a parent only when none is given.
        if (v == null) {
              LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(this.idLayout, null);
        }

        BluetoothDevice device = items.get(position);

        if (device != null) {
            TextView name = (TextView) v.findViewById(this.idName);
            // If the layout lacks either id, that label is left unset and no error is raised.
            if (name != null)
                name.setText(device.getName());

            TextView mac = (TextView) v.findViewById(this.idMac);
            if (mac != null)
                mac.setText(device.getAddress());
        }

        return v;
    }

    @Override
    public void add(BluetoothDevice object) {
        // getPosition looks for an equal entry, and a non-negative index means the device is
        // already listed, so it is moved to the end rather than duplicated.
        int position = this.getPosition(object);

        // if device is already in list
        if (position >= 0)
            this.remove(object);

        super.add(object);
    }

    @SuppressLint("NewApi")
    @Override
    public void addAll(java.util.Collection<? extends BluetoothDevice> collection) {
        // From API 11 the whole collection is appended at once, without the duplicate check in
        // add, while older releases pass each device through add.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            super.addAll(collection);
        else
            for (BluetoothDevice object : collection)
                this.add(object);
    }
}
