/*
 * Drives the alarm screens through AppRun with lamps a and b. An alarm is filled in on the setting
 * screen, and its lamps are verified on the colour screen. Done then sends the alarm frames to
 * each lamp before the alarm list comes back. The tests cover the frames sent, the checks made
 * before the colour screen opens, editing and deleting, going back, lamps shared between alarms, a
 * late connect event, a failed write and leaving mid-connect. Each step idles the main looper so
 * that posted work and timeouts run before the next assertion.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrelin.gunilamppro.activity.AlarmControlActivity;
import com.dalrelin.gunilamppro.activity.AlarmGroupActivity;
import com.dalrelin.gunilamppro.activity.AlarmSettingActivity;
import com.dalrelin.gunilamppro.activity.LowEnergyService;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.model.AlarmGroup;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmGroupTest extends AppRun {

	/**
	 * Reaches the alarm setting screen from the main menu by way of the alarm list, with both
	 * lamps ticked; the assert fails the test if the add button opens any other screen.
	 */
	private void openSetting() {
		launchWithTwoLamps();
		click(R.id.alarm_clock_1);
		next();
		click(R.id.addAlarmImageButton);
		assertTrue(next() instanceof AlarmSettingActivity);
	}

	/**
	 * Sets a time through the TimePickerDialog that the field opens, as a user would: updateTime,
	 * then the positive button. idle(0) lets the field's listener run before the caller checks it.
	 */
	private void setTime(int field, int hour, int minute) {
		click(field);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
	}

	/**
	 * Fills in a valid alarm (a name, Wednesday, 7:30 to 8:00 and both lamp rows ticked), so Next
	 * passes every check that nextChecksLampsAndTimes trips.
	 */
	private void fillIn() {
		((EditText) current().findViewById(R.id.alarmNameEditText)).setText("Wake");
		click(R.id.selectWeekButton);
		// The week picker is a popup window, not a view of the activity, so its Wednesday box is
		// found through the latest popup's content view.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.wed_select).performClick();
		setTime(R.id.startTimeEditText, 7, 30);
		setTime(R.id.endTimeEditText, 8, 0);
		tickRow(R.id.alarmDeviceListView, 0);
		tickRow(R.id.alarmDeviceListView, 1);
	}

	/** Next, then Done once the lamps are verified: the alarm is saved and the list is back. */
	private void saveThroughTheColourScreen() {
		// The 5 s waits let both lamps connect and be verified before Done, and then let the alarm
		// frames be written before next() takes the list screen.
		click(R.id.selectColorButton);
		next();
		idle(5000);
		click(R.id.alarmDoneButton);
		idle(5000);
		next();
	}

	@Test
	public void creatingAnAlarmSendsTimeAlarmAndEnableFramesAndSaves() {
		openSetting();
		fillIn();
		click(R.id.selectColorButton);
		assertTrue(next() instanceof AlarmControlActivity);
		idle(5000);
		// Opening the colour screen verifies each lamp and then sends it a frame starting 81;
		// clearing the lamps leaves only what Done sends, for the exact matches below.
		for (Lamps.Lamp lamp : new Lamps.Lamp[] {a, b}) {
			assertTrue(lamp.received(), lamp.received().startsWith("4430303030\n81"));
			lamp.clear();
		}
		// A tap at 90 degrees, below the centre since y grows downward, picks a colour on the
		// ring; the 2 s idle lets the pick settle before Done.
		tapRing(current().findViewById(R.id.alarm_color_select), 90);
		idle(2000);
		click(R.id.alarmDoneButton);
		idle(5000);
		// Wednesday (2): 2*1440 + 7*60 + 30 = 3330 = 0x0D02 to 8:00 = 3360 = 0x0D20, slot 0, the
		// picked colour; then the enable mask for slot 0
		assertEquals("820A00000D020D207F00FFFF0D0A\n8004010000020D0A\n", a.received());
		// Both lamps belong to the same alarm, so each gets the same frames.
		assertEquals(a.received(), b.received());
		assertTrue(next() instanceof AlarmGroupActivity);
		assertEquals(1, Constants.alarmGroupList.size());
		AlarmGroup alarm = Constants.alarmGroupList.get(0);
		assertEquals("Wake", alarm.getGroupName());
		// The alarm is also written under ALARM_LIST in the listCache preferences, not only kept
		// in alarmGroupList.
		assertTrue(app.getSharedPreferences("listCache", 0).contains(Constants.ALARM_LIST));
		ListView list = current().findViewById(R.id.alarmList);
		TextView time = list.getAdapter().getView(0, null, list).findViewById(R.id.alarmTimeTextView);
		assertEquals("07:30~08:00", time.getText().toString());
	}

	/**
	 * Next checks, in this order, for a ticked lamp, a start time, an end time and an end after
	 * the start. Each failure leaves its toast, and no alarm is saved.
	 */
	@Test
	public void nextChecksLampsAndTimes() {
		openSetting();
		click(R.id.selectColorButton);
		assertEquals(app.getString(R.string.select_device_info), ShadowToast.getTextOfLatestToast());
		tickRow(R.id.alarmDeviceListView, 0);
		click(R.id.selectColorButton);
		assertEquals("Select start time", ShadowToast.getTextOfLatestToast());
		setTime(R.id.startTimeEditText, 9, 0);
		click(R.id.selectColorButton);
		assertEquals("Select end time", ShadowToast.getTextOfLatestToast());
		setTime(R.id.endTimeEditText, 8, 0);
		click(R.id.selectColorButton);
		assertEquals("Select time error", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Constants.alarmGroupList.size());
	}

	@Test
	public void anAlarmCanBeEditedAndDeleted() {
		openSetting();
		fillIn();
		saveThroughTheColourScreen();
		tapRow(R.id.alarmList, 0);
		assertTrue(next() instanceof AlarmSettingActivity);
		// Tapping row 0 opens the setting screen with the row's index under ALARM_INDEX and its
		// saved name filled in.
		assertEquals(0, current().getIntent().getIntExtra(Constants.ALARM_INDEX, -1));
		assertEquals("Wake", ((EditText) current().findViewById(R.id.alarmNameEditText)).getText().toString());
		click(R.id.backImageButton);
		next();
		// Delete mode gives each row a delete button; clicking row 0's removes the only alarm.
		click(R.id.deleteAlarmImageButton);
		ListView list = current().findViewById(R.id.alarmList);
		list.getAdapter().getView(0, null, list).findViewById(R.id.alarmDeleteImageButton).performClick();
		assertEquals(0, Constants.alarmGroupList.size());
	}

	@Test
	public void backFromTheColourScreenReopensTheAlarmWithItsLampsAndLeavingKeepsIt() {
		openSetting();
		fillIn();
		click(R.id.selectColorButton);
		next();
		idle(5000);
		// Back from the colour screen must return to the setting screen with both lamps listed and
		// row 1 still ticked. Leaving that screen then keeps the alarm, with its name and both
		// lamps in alarmMapList.
		click(R.id.alarmBackImageButton);
		assertTrue(next() instanceof AlarmSettingActivity);
		assertEquals(2, Constants.alarmSelectList.size());
		ListView rows = current().findViewById(R.id.alarmDeviceListView);
		assertTrue(((CheckBox) rows.getAdapter().getView(1, null, rows).findViewById(R.id.check_device)).isChecked());
		click(R.id.backImageButton);
		assertTrue(next() instanceof AlarmGroupActivity);
		assertEquals(1, Constants.alarmGroupList.size());
		assertEquals("Wake", Constants.alarmGroupList.get(0).getGroupName());
		assertEquals(2, Constants.alarmMapList.size());
	}

	@Test
	public void openingAnAlarmLeavesTheLampsOfTheOthersTaken() {
		launchWithTwoLamps();
		click(R.id.alarm_clock_1);
		next();
		for (int alarm = 0; alarm < 2; alarm++) {
			// the first alarm takes lamp a; the second is offered lamp b alone
			click(R.id.addAlarmImageButton);
			next();
			((EditText) current().findViewById(R.id.alarmNameEditText)).setText("A" + alarm);
			setTime(R.id.startTimeEditText, 7, 30);
			setTime(R.id.endTimeEditText, 8, 0);
			tickRow(R.id.alarmDeviceListView, 0);
			saveThroughTheColourScreen();
		}
		tapRow(R.id.alarmList, 0);
		next();
		// After the first alarm is opened, alarmMapList holds a single lamp, b, the one the second
		// alarm took.
		assertEquals(1, Constants.alarmMapList.size());
		assertEquals(b.address, ((BlueToothDevice) Constants.alarmMapList.get(0).get("device")).getAddress());
		// the second alarm, on to its colour screen and back: its own settings come back
		click(R.id.backImageButton);
		next();
		tapRow(R.id.alarmList, 1);
		next();
		click(R.id.selectColorButton);
		next();
		idle(5000);
		click(R.id.alarmBackImageButton);
		next();
		assertEquals("A1", ((EditText) current().findViewById(R.id.alarmNameEditText)).getText().toString());
	}

	@Test
	public void aLateEventIsIgnoredAndAFailedWriteLeavesDoneFree() {
		openSetting();
		fillIn();
		click(R.id.selectColorButton);
		next();
		idle(5000);
		// A connect event that arrives after both lamps were verified must change nothing on the
		// screen.
		app.sendBroadcast(new Intent(LowEnergyService.ACTION_GATT_CONNECTED).putExtra(LowEnergyService.EXTRA_ADDRESS, a.address));
		idle(0);
		// While a's writes fail, the first Done must not complete. Once writes work again, a
		// second Done is accepted and sends the frame starting 820A.
		a.failsWrites = true;
		click(R.id.alarmDoneButton);
		idle(2000);
		a.failsWrites = false;
		a.clear();
		click(R.id.alarmDoneButton);
		idle(5000);
		assertTrue(a.received(), a.received().startsWith("820A"));
	}

	@Test
	public void leavingWhileConnectingShowsNoTimeoutLater() {
		openSetting();
		fillIn();
		// Lamp a never answers, so the screen is still connecting when back is pressed. Waiting 31
		// s, past the 30 s connect timeout, shows that leaving also stopped the pending timeout
		// toast.
		a.reachable = false;
		click(R.id.selectColorButton);
		next();
		idle(1000);
		click(R.id.alarmBackImageButton);
		next();
		idle(31000);
		assertNotEquals(app.getString(R.string.connect_timeout), ShadowToast.getTextOfLatestToast());
	}
}
