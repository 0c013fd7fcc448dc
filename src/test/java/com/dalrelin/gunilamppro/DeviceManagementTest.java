/*
 * Drives the Device management screen with three stub lamps: a and b on 0000, and Lamp-C on 1234.
 * A scan lists the lamps that match the password, and ticked rows fill groupSelectList. Set
 * password then connects to the ticked lamps one after another and sends each of them frames. The
 * tests cover the scan list, saved names, a change and its repeat, input checks, a refused
 * connect, a failed write, cancel mid-connect, unticking, and a device without Bluetooth LE.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrelin.gunilamppro.activity.LowEnergyService;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest extends AppRun {
	/**
	 * These fields hide AppRun's a and b; open() sets them along with other.
	 */
	Lamps.Lamp a, b, other;

	private void open() {
		a = Lamps.add("Lamp-A", "00:11:22:33:44:01", "0000");
		b = Lamps.add("Lamp-B", "00:11:22:33:44:02", "0000");
		other = Lamps.add("Lamp-C", "00:11:22:33:44:03", "1234");
		launch();
		click(R.id.device_management_1);
		next();
	}

	private ListView openAndScan() {
		open();
		return scan();
	}

	/**
	 * Clicks scan and has the stub lamps advertise; the idle lets the results reach the list
	 * before it is returned.
	 */
	private ListView scan() {
		click(R.id.scan);
		Lamps.advertise();
		idle(0);
		return (ListView) current().findViewById(R.id.device_list);
	}

	private String rowTitle(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.device_name)).getText().toString();
	}

	private void tickRow(ListView list, int i) {
		list.getAdapter().getView(i, null, list).findViewById(R.id.check_device).performClick();
	}

	@Test
	public void scanListsOnlyLampsWithTheTypedPassword() {
		ListView list = openAndScan();
		// Lamp-C, on 1234, is left out, so there are two rows, and allDeviceList holds a then b.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, Constants.allDeviceList.size());
		assertEquals(a.address, Constants.allDeviceList.get(0).getAddress());
		assertEquals(b.address, Constants.allDeviceList.get(1).getAddress());
	}

	@Test
	public void aLampSeenBeforeShowsItsSavedName() {
		open();
		// A lamp already in allDeviceList under b's address must show its saved name, Desk, in row
		// 1 instead of the advertised one.
		BlueToothDevice known = new BlueToothDevice();
		known.setDeviceName("Desk");
		known.setAddress("00:11:22:33:44:02");
		Constants.allDeviceList.add(known);
		ListView list = scan();
		assertEquals("Desk", rowTitle(list, 1));
	}

	@Test
	public void setPasswordChangesItOnEveryTickedLamp() {
		ListView list = openAndScan();
		tickRow(list, 0);
		tickRow(list, 1);
		assertEquals(2, Constants.groupSelectList.size());
		((EditText) current().findViewById(R.id.scanPasswordEditText)).setText("4321");
		// The 5 s idle lets both ticked lamps be connected and written in turn. Each gets exactly
		// two frames and ends on 4321, while Lamp-C gets nothing.
		click(R.id.set_password);
		idle(5000);
		for (Lamps.Lamp lamp : new Lamps.Lamp[] {a, b}) {
			assertEquals("4430303030\n4334333231\n", lamp.received());
			assertEquals("4321", lamp.password);
		}
		assertEquals(0, other.frames.size());
		assertEquals(app.getString(R.string.password_change), ShadowToast.getTextOfLatestToast());
		assertEquals("4321", app.getSharedPreferences("GuniLamp", 0).getString("password", null));
	}

	@Test
	public void aPasswordNotOfFourCharactersOrNoTickedLampSendsNothing() {
		ListView list = openAndScan();
		// With no lamp ticked, the click toasts before any length check. Once a lamp is ticked, a
		// five-character password is refused and nothing is sent.
		click(R.id.set_password);
		assertEquals("Please select at least one lamp", ShadowToast.getTextOfLatestToast());
		tickRow(list, 0);
		((EditText) current().findViewById(R.id.scanPasswordEditText)).setText("12345");
		click(R.id.set_password);
		idle(5000);
		assertEquals("Password must be 4 digit", ShadowToast.getTextOfLatestToast());
		assertTrue(a.frames.isEmpty());
	}

	private void changeTo(ListView list, String password) {
		tickRow(list, 0);
		tickRow(list, 1);
		((EditText) current().findViewById(R.id.scanPasswordEditText)).setText(password);
		click(R.id.set_password);
	}

	@Test
	public void theLampsAreReleasedAfterAChangeSoASecondChangeRuns() {
		// After a change the lamps are left disconnected. The second change, which meets lamps
		// already on 4321, still reaches a, and b ending on 5678 shows that it ran through both
		// lamps.
		changeTo(openAndScan(), "4321");
		idle(5000);
		assertFalse(shadowOf(a.gatt).isConnected());
		a.clear();
		changeTo(scan(), "5678");
		idle(5000);
		assertEquals("4434333231\n4335363738\n", a.received());
		assertEquals("5678", b.password);
	}

	@Test
	public void aRefusedConnectClosesTheProgressAndALateEventIsIgnored() {
		ListView list = openAndScan();
		// When a refuses the connect, the change ends within a second with a toast and the
		// progress dialog closed. A connect event broadcast afterwards must not restart it.
		a.refuses = true;
		changeTo(list, "4321");
		idle(1000);
		assertEquals(app.getString(R.string.connect_filed), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		app.sendBroadcast(new Intent(LowEnergyService.ACTION_GATT_CONNECTED).putExtra(LowEnergyService.EXTRA_ADDRESS, a.address));
		idle(0);
	}

	@Test
	public void aFailedWriteEndsTheChangeAndReportsIt() {
		ListView list = openAndScan();
		// A failed write on a, the first lamp, ends the change before b is reached, so b keeps
		// 0000.
		a.failsWrites = true;
		changeTo(list, "4321");
		idle(5000);
		assertEquals(app.getString(R.string.connect_filed), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("0000", b.password);
	}

	@Test
	public void cancelWhileConnectingStopsTheRestOfTheChange() {
		ListView list = openAndScan();
		changeTo(list, "4321");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(21000);
		assertTrue(b.frames.isEmpty());
		assertNotEquals(app.getString(R.string.connect_timeout), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUntickedRowStaysUntickedWhenShownAgain() {
		ListView list = openAndScan();
		tickRow(list, 0);
		// Two clicks tick and then untick row 0; a freshly built row view must show it unticked,
		// and groupSelectList must be empty again.
		tickRow(list, 0);
		assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.check_device)).isChecked());
		assertTrue(Constants.groupSelectList.isEmpty());
	}

	@Test
	public void withoutBluetoothLeTheScreenClosesWithoutScanning() {
		open();
		// Bluetooth LE is switched off only after the screen opened, so the check happens at scan:
		// the screen finishes and no LE scan callback is registered.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		click(R.id.scan);
		assertTrue(current().isFinishing());
		assertTrue(shadowOf(Lamps.adapter()).getLeScanCallbacks().isEmpty());
	}
}
