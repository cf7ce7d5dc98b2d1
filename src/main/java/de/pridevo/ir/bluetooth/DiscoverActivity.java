package de.pridevo.ir.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.pridevo.ir.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists bonded devices and devices found by a scan; a tap returns the chosen device's address to
 * the caller under EXTRA_DEVICE_ADDRESS with RESULT_OK.
 */
public class DiscoverActivity extends AppCompatActivity
{
    /** Permission request constants */
    private static final int REQUEST_LOCATION = 1;

    /** Display TAG */
    private static final String TAG = DiscoverActivity.class.getName();

    /** Extra to pass device address back to main activity */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    //////////////////////////////////////////////////////////
    ///      Properties
    //////////////////////////////////////////////////////////

    /** Managed layout elements */
    private CardView cardViewPairedDevices, cardViewNewDevices, cardViewScan;
    private ActionBar actionBar;
    private ProgressBar progressBar;

    /** Array adapter for paired and new devices */
    private BluetoothDeviceAdapter pairedDevicesArrayAdapter;
    private BluetoothDeviceAdapter newDevicesArrayAdapter;

    /** Local Bluetooth adapter */
    private BluetoothAdapter bluetoothAdapter;

    //////////////////////////////////////////////////////////
    ///      Initialization
    //////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover);

        // Setup action bar
        actionBar = getSupportActionBar();
        actionBar.setSubtitle(R.string.select_device);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Get progress bar
        progressBar = (ProgressBar) findViewById(R.id.progressBarProgress);

        // Initialize array adapters.
        pairedDevicesArrayAdapter = new BluetoothDeviceAdapter(this, R.layout.device_list_item, R.id.textViewDeviceName, R.id.textViewDeviceMac, new ArrayList<BluetoothDevice>());
        // Both adapters start empty. The new-devices list is never cleared, so repeated scans rely
        // on the adapter's add() to avoid duplicate rows.
        newDevicesArrayAdapter = new BluetoothDeviceAdapter(this, R.layout.device_list_item, R.id.textViewDeviceName, R.id.textViewDeviceMac, new ArrayList<BluetoothDevice>());

        // Get cardview
        cardViewPairedDevices = (CardView) findViewById(R.id.cardViewPairedDevices);
        cardViewNewDevices = (CardView) findViewById(R.id.cardViewNewDevices);
        cardViewScan = (CardView) findViewById(R.id.cardViewScan);

        // Register button listener
        Button buttonScan = (Button) findViewById(R.id.buttonScan);
        // Without coarse location permission, the scan starts only after the permission dialog
        // grants it, in onRequestPermissionsResult.
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location permission is required for device discovery
                if (ContextCompat.checkSelfPermission(DiscoverActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED)
                {
                    // REQUEST_LOCATION ties the answer in onRequestPermissionsResult back to this
                    // request.
                    ActivityCompat.requestPermissions(
                            DiscoverActivity.this,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_LOCATION
                    );
                }
                else
                    doDiscovery();
            }
        });

        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.listViewPairedDevices);
        pairedListView.setAdapter(pairedDevicesArrayAdapter);
        pairedListView.setOnItemClickListener(pairedDeviceClickListener);

        // Find and set up the ListView for newly discovered devices
        ListView newListView = (ListView) findViewById(R.id.listViewNewDevices);
        newListView.setAdapter(newDevicesArrayAdapter);
        newListView.setOnItemClickListener(newDeviceClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver handles both actions. It must stay registered until onDestroy, which
        // unregisters it.
        this.registerReceiver(broadcastReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(broadcastReceiver, filter);

        // Get the local Bluetooth adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0)
        {
            // The paired card stays hidden when no device is bonded.
            cardViewPairedDevices.setVisibility(View.VISIBLE);
            pairedDevicesArrayAdapter.addAll(pairedDevices);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case REQUEST_LOCATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doDiscovery();
                }
        }
    }

    //////////////////////////////////////////////////////////
    ///      Destruction
    //////////////////////////////////////////////////////////

    @Override
    protected void onDestroy()
    {
        // Discovery is adapter-wide and would keep running after this screen closes unless it is
        // cancelled.
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null)
            bluetoothAdapter.cancelDiscovery();

        // Unregister broadcast listeners
        this.unregisterReceiver(broadcastReceiver);
    }

    //////////////////////////////////////////////////////////
    ///      Broadcast receivers and listeners
    //////////////////////////////////////////////////////////

    /** Start device discovery with the BluetoothAdapter */
    private void doDiscovery()
    {
        // Hiding the scan card prevents starting another scan until ACTION_DISCOVERY_FINISHED
        // shows it again.
        cardViewScan.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        actionBar.setSubtitle(R.string.scanning);

        // Show the card for new devices
        cardViewNewDevices.setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering())
            bluetoothAdapter.cancelDiscovery();

        // Request discover from BluetoothAdapter
        bluetoothAdapter.startDiscovery();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The up arrow behaves like Back. No result is set, so the caller receives
        // RESULT_CANCELED.
        if (id == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //////////////////////////////////////////////////////////
    ///      Callbacks
    //////////////////////////////////////////////////////////

    /**  Finalize activity by returning device address to main activity */
    private void returnResult(BluetoothDevice device) {

        Intent intent = new Intent();
		    // Only the address is returned, so the caller must look the device up again from it.
		    intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());

        setResult(RESULT_OK, intent);
        finish();
    }

    /** The on-click listener for all devices in the ListViews */
    private AdapterView.OnItemClickListener pairedDeviceClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id)
        {
            // Cancel discovery becase it's costly and we're about to connect
            bluetoothAdapter.cancelDiscovery();

            // The click position indexes the adapter directly, because the list has no header
            // rows.
            BluetoothDevice device = pairedDevicesArrayAdapter.getItem(position);
            returnResult(device);
        }
    };

    /** The on-click listener for all devices in the ListViews */
    private AdapterView.OnItemClickListener newDeviceClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id)
        {
            // Cancel discovery becase it's costly and we're about to connect
            bluetoothAdapter.cancelDiscovery();

            BluetoothDevice device = newDevicesArrayAdapter.getItem(position);
            returnResult(device);
        }
    };

    /** The BroadcastReceiver that listens for discovered devices and
     * changes the subtitle when discovery is finished
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action))
            {
                // Get the BluetoothDevice from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Add the name and address to an array adapter to show in a ListView
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                    newDevicesArrayAdapter.add(device);
            }
            // When discovery is finished, change the Activity subtitle
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Restores the idle state that doDiscovery changed: progress hidden, subtitle
                // reset, scan card back.
                progressBar.setVisibility(View.INVISIBLE);
                actionBar.setSubtitle(R.string.select_device);
                cardViewScan.setVisibility(View.VISIBLE);
            }
        }
    };
}
