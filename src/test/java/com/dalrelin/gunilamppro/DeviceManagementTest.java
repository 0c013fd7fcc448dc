package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagementTest extends AppRun {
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
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, Constants.allDeviceList.size());
		assertEquals(a.address, Constants.allDeviceList.get(0).getAddress());
		assertEquals(b.address, Constants.allDeviceList.get(1).getAddress());
	}

	@Test
	public void aLampSeenBeforeShowsItsSavedName() {
		open();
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
		click(R.id.set_password);
		assertEquals("Please select at least one lamp", ShadowToast.getTextOfLatestToast());
		tickRow(list, 0);
		((EditText) current().findViewById(R.id.scanPasswordEditText)).setText("12345");
		click(R.id.set_password);
		idle(5000);
		assertEquals("Password must be 4 digit", ShadowToast.getTextOfLatestToast());
		assertTrue(a.frames.isEmpty());
	}
}
