/*
 * Shows paired devices at once and, after the scan button is pressed, the devices that Bluetooth
 * discovery finds, each row as name, newline, address. A receiver registered in onCreate and
 * unregistered in onDestroy fills the second list and restores the title when discovery ends. A
 * tap takes the text after the row's last newline as the address. Only a valid address finishes
 * with RESULT_OK, so the placeholder rows do nothing.
 */
package com.dalrimex.btplayerlib.stream;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrimex.btplayerfree.R;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. A pick returns
 * RESULT_OK with the device's address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {
	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mAdapter;
	private ArrayAdapter<String> mNewDevices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// The result stays cancelled unless a device is picked, so backing out returns no address.
		setResult(RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The button is hidden so this view starts the scan only once.
				view.setVisibility(View.GONE);
				doDiscovery();
			}
		});

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(pairedDevices);
		pairedList.setOnItemClickListener(this);
		ListView newList = (ListView) findViewById(R.id.new_devices);
		newList.setAdapter(mNewDevices);
		newList.setOnItemClickListener(this);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mAdapter.getBondedDevices()) {
			pairedDevices.add(device.getName() + "\n" + device.getAddress());
		}
		// The paired-devices title shows only when real rows exist. Otherwise a placeholder row is
		// added, which onItemClick ignores because it holds no valid address.
		if (pairedDevices.getCount() > 0) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
		} else {
			pairedDevices.add(getString(R.string.none_paired));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelled here so the scan does not keep running after the screen is gone.
		mAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		// Any discovery already running is cancelled first, so the scan starts over.
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		mAdapter.startDiscovery();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String info = ((TextView) view).getText().toString();
		// A device row ends with its address; the "none" rows are no device.
		String address = info.substring(info.lastIndexOf('\n') + 1);
		if (!BluetoothAdapter.checkBluetoothAddress(address)) {
			return;
		}
		// The scan is stopped once a device is chosen.
		mAdapter.cancelDiscovery();
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, address));
		finish();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are skipped because the paired list already shows them.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					mNewDevices.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				setTitle(R.string.select_device);
				// When the scan found nothing, a placeholder row takes its place.
				if (mNewDevices.getCount() == 0) {
					mNewDevices.add(getString(R.string.none_found));
				}
			}
		}
	};
}
