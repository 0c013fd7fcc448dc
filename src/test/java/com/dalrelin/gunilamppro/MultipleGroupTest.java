/*
 * Exercises the multiple-group flow from the main menu. It covers building groups of ticked lamps
 * in the picker, deleting them, and opening one into MultipleControlActivity so commands reach
 * each lamp. It also covers the notification listener acting on an open group. Groups live in the
 * static Constants lists, so assertions read them directly, and lamp traffic is checked as the hex
 * text each stub lamp received. The helpers build state in a fixed order: openGroups, then
 * addGroup or addGroupShowingEveryLamp, then a tap on a group row, with next() after each screen
 * change and idle letting timed work run.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrelin.gunilamppro.activity.LowEnergyService;
import com.dalrelin.gunilamppro.activity.MultipleControlActivity;
import com.dalrelin.gunilamppro.activity.MyNLService;
import com.dalrelin.gunilamppro.model.MultipleGroup;
import com.dalrelin.gunilamppro.stubs.Lamps;
import com.dalrelin.gunilamppro.view.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MultipleGroupTest extends AppRun {

	/**
	 * Starts from the main menu with two lamps and opens the group list screen.
	 */
	private void openGroups() {
		launchWithTwoLamps();
		click(R.id.multiple_control);
		next();
	}

	/**
	 * Opens the picker, ticks the given rows and presses done, which returns to the group list.
	 * With the exclusive toggle left as it is, rows index only lamps not already in a group.
	 */
	private void addGroup(int... rows) {
		click(R.id.multipleAddGroupImageButton);
		next();
		for (int row : rows) {
			tickRow(R.id.deviceListView, row);
		}
		click(R.id.doneImageButton);
		next();
	}

	/** A group of one lamp, picked with the exclusive toggle off, so lamps already in a group show. */
	private void addGroupShowingEveryLamp(int row) {
		click(R.id.multipleAddGroupImageButton);
		next();
		// The toggle must come before tickRow, because it changes which lamps the rows list; row
		// numbers mean the full lamp list only after it.
		current().findViewById(R.id.exclusiveToggle).performClick();
		tickRow(R.id.deviceListView, row);
		click(R.id.doneImageButton);
		next();
	}

	/**
	 * Counts the adapter's rows rather than laid-out children, so the result does not depend on
	 * layout.
	 */
	private int rows(int listId) {
		return ((ListView) current().findViewById(listId)).getAdapter().getCount();
	}

	@Test
	public void doneAppendsAGroupOfTheTickedLamps() {
		openGroups();
		addGroup(0, 1);
		assertEquals(1, Constants.multipleGroupList.size());
		MultipleGroup group = Constants.multipleGroupList.get(0);
		assertEquals(2, group.getBlueToothDeviceList().size());
		assertEquals(1, rows(R.id.multipleGroupList));
	}

	@Test
	public void doneNeedsOneToNineLamps() {
		openGroups();
		click(R.id.multipleAddGroupImageButton);
		next();
		// Done with nothing ticked is refused with the select_device_info toast.
		click(R.id.doneImageButton);
		assertEquals(app.getString(R.string.select_device_info), ShadowToast.getTextOfLatestToast());
		// Ten lamps go straight into multipleSelectList, one more than the nine allowed. Each
		// entry is taken from the list tick returns, at the last index of groupSelectList.
		for (int i = 0; i < 10; i++) {
			Lamps.Lamp lamp = Lamps.add("L" + i, "00:11:22:33:55:1" + i, "0000");
			Constants.multipleSelectList.add(tick(lamp).get(Constants.groupSelectList.size() - 1));
		}
		click(R.id.doneImageButton);
		assertEquals(app.getString(R.string.device_limit_info), ShadowToast.getTextOfLatestToast());
		// Neither refusal appends a group.
		assertEquals(0, Constants.multipleGroupList.size());
	}

	@Test
	public void exclusiveToggleHidesLampsAlreadyInAGroup() {
		openGroups();
		addGroup(0);
		click(R.id.multipleAddGroupImageButton);
		next();
		// Once a group holds row 0's lamp, the picker lists one lamp; switching the toggle brings
		// both back.
		assertEquals(1, rows(R.id.deviceListView));
		current().findViewById(R.id.exclusiveToggle).performClick();
		assertEquals(2, rows(R.id.deviceListView));
	}

	@Test
	public void deleteModeRemovesAGroupAndFreesItsLamps() {
		openGroups();
		addGroup(0, 1);
		click(R.id.multipleDeleteGroupImageButton);
		ListView list = current().findViewById(R.id.multipleGroupList);
		// Row 0's delete button is reached on a view that the adapter builds for this call.
		list.getAdapter().getView(0, null, list).findViewById(R.id.groupDeleteImageButton).performClick();
		assertEquals(0, Constants.multipleGroupList.size());
		// Deleting also empties multipleMapeList, which frees the group's lamps.
		assertEquals(0, Constants.multipleMapeList.size());
	}

	private void openFirstGroup() {
		openGroups();
		addGroup(0, 1);
		tapRow(R.id.multipleGroupList, 0);
		assertTrue(next() instanceof MultipleControlActivity);
		// Lets the connect and verify exchanges with both lamps finish before the test goes on.
		idle(5000);
	}

	@Test
	public void openingAGroupConnectsAndVerifiesEveryLamp() {
		openFirstGroup();
		for (Lamps.Lamp lamp : new Lamps.Lamp[] {a, b}) {
			// Each lamp's traffic must start with 4430303030, the verify frame seen for lamps
			// whose password is 0000.
			assertTrue(lamp.received(), lamp.received().startsWith("4430303030\n"));
		}
	}

	@Test
	public void controlsSendToEveryLampAndBackSavesTheLists() {
		openFirstGroup();
		a.clear();
		b.clear();
		click(R.id.lightImageView);
		idle(3000);
		// light warm: 0x86 then the 0x8B save, to each lamp in turn
		assertEquals("8604FFFF00FF0D0A8B05FF000000010D0A\n", a.received());
		// Both lamps must receive exactly the same bytes.
		assertEquals(a.received(), b.received());
		a.clear();
		b.clear();
		tapRing(current().findViewById(R.id.color_select), 90);
		idle(3000);
		// the picked colour (0x7F, 0, 0xFF at the ring's bottom) scaled by vividness: select, then save
		assertTrue(a.received(), a.received().startsWith("8B05"));
		assertTrue(a.received(), a.received().endsWith("8901050D0A\n"));
		assertEquals(a.received(), b.received());
		// The picked colour is stored as opaque 0xFF7F00FF under sc_color in the GuniLamp
		// preferences.
		assertEquals(0xFF7F00FF, app.getSharedPreferences("GuniLamp", 0).getInt("sc_color", 0));
		((EditText) current().findViewById(R.id.edt_sc_lamp_name)).setText("Kitchen");
		click(R.id.btn_set_name);
		// Renaming in the control screen renames the group entry itself.
		assertEquals("Kitchen", Constants.multipleGroupList.get(0).getGroupName());
		click(R.id.ibtn_back);
		idle(3000);
		// Back stores the group list under MULTIPLE_LIST in the listCache preferences.
		assertTrue(app.getSharedPreferences("listCache", 0).contains(Constants.MULTIPLE_LIST));
	}

	@Test
	public void swipingDisconnectsThisGroupAndConnectsThatOne() {
		openGroups();
		addGroup(0);
		addGroupShowingEveryLamp(1);
		// Two groups of one lamp each give the swipe one group to leave and another to join; the
		// second lamp is picked from the full list.
		swipeFromFirstGroup(R.id.multipleGroupList);
	}

	@Test
	public void theRingColourFollowsTheAngle() {
		// clockwise from 3 o'clock: red, then magenta, blue, cyan, green, yellow and red again
		assertEquals(Color.RED, ColorPicker.colorAt(10, 0));
		// colorAt takes an offset from the centre. (10, 0) is 3 o'clock and (-10, 0) is 9 o'clock.
		// (0, 10) lies straight below, since screen y grows downward, and gives red 0x7F with full
		// blue. (0, -10) lies above and gives red 0x80 with full green.
		assertEquals(Color.CYAN, ColorPicker.colorAt(-10, 0));
		assertEquals(0xFF7F00FF, ColorPicker.colorAt(0, 10));
		assertEquals(0xFF80FF00, ColorPicker.colorAt(0, -10));
		// rgbOf drops the alpha byte and keeps red, green and blue in that order.
		byte[] rgb = ColorPicker.rgbOf(0xFF7F00FF);
		assertEquals("7F00FF", Lamps.hex(rgb));
	}

	@Test
	public void aNotificationMakesTheGroupDanceAndItsRemovalTurnsItOff() {
		openFirstGroup();
		a.clear();
		b.clear();
		MyNLService listener = Robolectric.setupService(MyNLService.class);
		// Even a null notification makes every lamp of the open group receive the same two frames.
		listener.onNotificationPosted((StatusBarNotification) null);
		idle(3000);
		for (Lamps.Lamp lamp : new Lamps.Lamp[] {a, b}) {
			assertEquals("85030010000D0A8901010D0A\n", lamp.received());
			lamp.clear();
		}
		listener.onNotificationRemoved((StatusBarNotification) null);
		idle(3000);
		for (Lamps.Lamp lamp : new Lamps.Lamp[] {a, b}) {
			// Removal sends 8004000000100D0A instead of the 8503 frame, and both events end with
			// 8901010D0A.
			assertEquals("8004000000100D0A8901010D0A\n", lamp.received());
		}
	}

	/** Group 0 holds lamp a, which refuses, and group 1 lamp b; group 0 is opened and fails. */
	private void openARefusedGroupBesideAnother() {
		openGroups();
		addGroup(0);
		addGroupShowingEveryLamp(1);
		// Naming the other group lets the end of the test see that it kept its name.
		Constants.multipleGroupList.get(1).setGroupName("G1");
		a.refuses = true;
		tapRow(R.id.multipleGroupList, 0);
		next();
		idle(1000);
		assertEquals(app.getString(R.string.connect_filed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void afterAFailedConnectLateEventsARenameAndASwipeKeepEachGroup() {
		openARefusedGroupBesideAnother();
		// A connected broadcast for the refused lamp arrives after the failure and must not
		// disturb either group.
		app.sendBroadcast(new Intent(LowEnergyService.ACTION_GATT_CONNECTED).putExtra(LowEnergyService.EXTRA_ADDRESS, a.address));
		idle(0);
		((EditText) current().findViewById(R.id.edt_sc_lamp_name)).setText("Hall");
		click(R.id.btn_set_name);
		((ViewPager) current().findViewById(R.id.viewPager)).setCurrentItem(1);
		idle(5000);
		// Swiping to group 1 still connects to its lamp and verifies it.
		assertTrue(b.received(), b.received().startsWith("4430303030\n"));
		click(R.id.ibtn_back);
		idle(3000);
		// Group 1 keeps G1, so the rename typed after the failure did not land on it.
		assertEquals("G1", Constants.multipleGroupList.get(1).getGroupName());
	}

	@Test
	public void aCancelledConnectThenReConnectGetsItsOwnTimeout() {
		openGroups();
		addGroup(0, 1);
		// One lamp never answers, so the connect stays pending for the shared timeout check.
		a.reachable = false;
		tapRow(R.id.multipleGroupList, 0);
		next();
		cancelThenReconnectTimesOutOnlyAfterAFull30s();
	}

	@Test
	public void afterPauseAndResumeASwipeStillDisconnectsEveryLamp() {
		openGroups();
		addGroup(0, 1);
		// Row 0 of the full list is picked again, so one lamp belongs to both groups.
		addGroupShowingEveryLamp(0);
		tapRow(R.id.multipleGroupList, 0);
		next();
		idle(5000);
		// Pauses and resumes the control activity before the swipe.
		stack.peek().pause().resume();
		a.clear();
		((ViewPager) current().findViewById(R.id.viewPager)).setCurrentItem(1);
		idle(5000);
		// The lamp found only in the first group is disconnected, while the shared lamp is
		// verified again for the second group.
		assertFalse(shadowOf(b.gatt).isConnected());
		assertTrue(a.received(), a.received().startsWith("4430303030\n"));
	}

	@Test
	public void aFailedWriteLeavesTheNextCommandFree() {
		openFirstGroup();
		a.failsWrites = true;
		click(R.id.lightImageView);
		idle(3000);
		a.failsWrites = false;
		a.clear();
		click(R.id.lightImageView);
		idle(3000);
		// After one failed write, the next light command still starts with 8604.
		assertTrue(a.received(), a.received().startsWith("8604"));
	}
}
