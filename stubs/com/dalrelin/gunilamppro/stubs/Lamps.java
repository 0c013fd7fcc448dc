/*
 * STAND-IN FOR THE LAMPS (a device, not rebuilt here). Each lamp has a name, an address and a
 * 4-character password. It reports itself to the app's LE scans with a scan record whose
 * manufacturer field (length 5, type 0xFF) carries the password, accepts GATT connections with
 * the two services of LowEnergyService (0x1800/0x2a99 password, 0x1920/0x2b80 commands), and
 * keeps every frame it receives, in order. A lamp can be out of reach (no answer), refuse a
 * connection (a failure status), fail writes (a failure status, the frame not kept) or drop a
 * connection as when it goes out of reach. A 0x43 frame on the password characteristic sets its
 * password, as a lamp takes a new one. It runs on Robolectric's Bluetooth shadows.
 */
package com.dalrelin.gunilamppro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalrelin.gunilamppro.activity.LowEnergyService;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Lamps {

	public static class Lamp {
		public final String name;
		public final String address;
		public String password;
		/** Every frame written to the lamp, in order. */
		public final List<byte[]> frames = new ArrayList<>();
		/** A lamp out of reach never answers a connection; one that refuses answers with a failure. */
		public boolean reachable = true;
		public boolean refuses = false;
		public boolean failsWrites = false;
		/** The app's latest connection to the lamp. */
		public BluetoothGatt gatt;
		final BluetoothDevice device;

		Lamp(String name, String address, String password, BluetoothDevice device) {
			this.name = name;
			this.address = address;
			this.password = password;
			this.device = device;
		}

		/** The advertisement: flags, complete local name, then the password field. */
		public byte[] scanRecord() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] {2, 0x01, 0x06}, 0, 3);
			byte[] n = name.getBytes(StandardCharsets.US_ASCII);
			out.write(n.length + 1);
			out.write(0x09);
			out.write(n, 0, n.length);
			out.write(5);
			out.write(0xFF);
			out.write(password.getBytes(StandardCharsets.US_ASCII), 0, 4);
			return out.toByteArray();
		}

		/** All frames joined, as hex, for reading in a run. */
		public String received() {
			StringBuilder s = new StringBuilder();
			for (byte[] f : frames) {
				s.append(hex(f)).append('\n');
			}
			return s.toString();
		}

		public void clear() {
			frames.clear();
		}

		/** The link goes down from the lamp's side, as when it powers off. */
		public void drop() {
			shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
					BluetoothProfile.STATE_DISCONNECTED);
		}

		void connected(final BluetoothGatt gatt) {
			this.gatt = gatt;
			if (!reachable) {
				return;
			}
			if (refuses) {
				final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
				new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(gatt,
						BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED));
				return;
			}
			shadowOf(gatt).addDiscoverableService(service(LowEnergyService.UUID_GeneralService, LowEnergyService.UUID_PasswordChar));
			shadowOf(gatt).addDiscoverableService(service(LowEnergyService.UUID_GunilampService, LowEnergyService.UUID_GunilampChar));
			final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
			shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
					app.onConnectionStateChange(g, status, newState);
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt g, int status) {
					app.onServicesDiscovered(g, status);
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
					if (failsWrites) {
						app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
						return;
					}
					byte[] frame = c.getValue().clone();
					frames.add(frame);
					if (c.getUuid().equals(LowEnergyService.UUID_PasswordChar) && frame.length == 5 && frame[0] == 0x43) {
						password = new String(frame, 1, 4, StandardCharsets.US_ASCII);
					}
					app.onCharacteristicWrite(g, c, status);
				}
			});
			gatt.connect();
		}
	}

	private static final List<Lamp> lamps = new ArrayList<>();

	public static BluetoothAdapter adapter() {
		BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager.getAdapter();
	}

	/** Switches Bluetooth on and makes a lamp in reach. */
	public static Lamp add(String name, String address, String password) {
		shadowOf(adapter()).setEnabled(true);
		BluetoothDevice device = adapter().getRemoteDevice(address);
		shadowOf(device).setName(name);
		final Lamp lamp = new Lamp(name, address, password, device);
		shadowOf(device).setGattConnectionInterceptor(lamp::connected);
		lamps.add(lamp);
		return lamp;
	}

	public static void reset() {
		lamps.clear();
	}

	/** Every lamp in reach advertises once to each running LE scan. */
	public static void advertise() {
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks())) {
			for (Lamp lamp : lamps) {
				if (lamp.reachable) {
					scan.onLeScan(lamp.device, -50, lamp.scanRecord());
				}
			}
		}
	}

	private static BluetoothGattService service(java.util.UUID service, java.util.UUID characteristic) {
		BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		s.addCharacteristic(new BluetoothGattCharacteristic(characteristic,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		return s;
	}

	public static String hex(byte[] bytes) {
		StringBuilder s = new StringBuilder();
		for (byte b : bytes) {
			s.append(String.format("%02X", b & 0xFF));
		}
		return s.toString();
	}
}
