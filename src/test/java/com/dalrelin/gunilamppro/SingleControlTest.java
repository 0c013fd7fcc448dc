/*
 * Tests the single control screen, which works with one lamp at a time. Opening connects to the
 * first ticked lamp and verifies it. The light button, sliders, colour ring and phone flip each
 * send frames and store settings in the GuniLamp preferences, rename writes a name frame, and a
 * pager swipe moves the connection to the next lamp. Failure cases cover a refusing or silent
 * lamp, both leading to the reconnect dialog, plus a failed write, a dropped link and events
 * arriving after a timeout. Expected traffic is the hex text each stub lamp received, and each
 * frame ends in 0D0A.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalrelin.gunilamppro.activity.LowEnergyService;
import com.dalrelin.gunilamppro.activity.MainActivity;
import com.dalrelin.gunilamppro.model.AlarmGroup;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SingleControlTest extends AppRun {

	private void open() {
		launchWithTwoLamps();
		click(R.id.single_control_1);
		next();
		idle(3000);
	}

	private String pageName(int page) {
		ViewPager pager = current().findViewById(R.id.viewPager);
		// Reads the device-name text on the pager child at the given index.
		return ((TextView) pager.getChildAt(page).findViewById(R.id.deviceNameTextView)).getText().toString();
	}

	@Test
	public void openingConnectsAndVerifiesTheFirstLamp() {
		open();
		assertEquals("4430303030\n8004000000100D0A\n", a.received());
		// The second lamp gets nothing until the pager is swiped to it.
		assertTrue(b.frames.isEmpty());
		assertEquals("Lamp-A", pageName(0));
	}

	@Test
	public void lightButtonAndBrightnessSendTheirFrames() {
		open();
		a.clear();
		click(R.id.lightImageView);
		idle(2000);
		// light mode: red 64 until a colour is picked, full brightness 200
		assertEquals("8B05400000C8020D0A8604400000C80D0A\n", a.received());
		a.clear();
		((SeekBar) current().findViewById(R.id.skb_brightness)).setProgress(100);
		idle(2000);
		// Brightness 100 goes out as 0x7F in both frames, and now 8604 comes before 8B05.
		assertEquals("86044000007F0D0A8B054000007F020D0A\n", a.received());
		a.clear();
		((SeekBar) current().findViewById(R.id.skb_vividness)).setProgress(255);
		idle(2000);
		// vividness is capped at 200, so red 64 goes out whole
		assertEquals("83034000000D0A8901010D0A\n", a.received());
	}

	private void flip(float z) {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Sends one accelerometer reading with gravity along z only: -9.8 for face down, 9.8 for
		// face up.
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, z}).build());
		idle(2000);
	}

	@Test
	public void turningThePhoneOverTurnsTheLampOffAndBack() {
		open();
		a.clear();
		flip(-9.8f);
		// Face down sends 8503 with 0x80 and zeros, then 8901010D0A.
		assertEquals("85038000000D0A8901010D0A\n", a.received());
		a.clear();
		flip(9.8f);
		// face up again: the stored colour (none picked yet) and save
		assertEquals("83030000000D0A8901010D0A\n", a.received());
	}

	@Test
	public void aLampInAnAlarmOffersToCancelIt() {
		// This test needs only one lamp, so it adds and ticks that lamp itself.
		a = Lamps.add("Lamp-A", "00:11:22:33:44:01", "0000");
		launch();
		tick(a);
		AlarmGroup alarm = new AlarmGroup();
		// The alarm gets a copy of the selected lamps, so the lamp belongs to an alarm when the
		// screen opens.
		alarm.setBlueToothDeviceList(new ArrayList<>(Constants.groupSelectList));
		Constants.alarmGroupList.add(alarm);
		click(R.id.single_control_1);
		next();
		idle(3000);
		a.clear();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to canel Alarm?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(2000);
		// Confirming sends 8004000000000D0A. It differs from the frame sent after verify only in
		// its sixth byte, 00 instead of 10.
		assertEquals("8004000000000D0A\n", a.received());
	}

	@Test
	public void colourRingSendsAndStoresThePickedColour() {
		open();
		a.clear();
		View ring = current().findViewById(R.id.color_select);
		tapRing(ring, 90);
		idle(2000);
		SharedPreferences sp = app.getSharedPreferences("GuniLamp", 0);
		// Red and blue are compared masked to one byte, so 0x7F and 0xFF match however the value
		// was stored.
		assertEquals(0x7F, sp.getInt("sc_r", 0) & 0xFF);
		assertEquals(0, sp.getInt("sc_g", -1));
		assertEquals(0xFF, sp.getInt("sc_b", 0) & 0xFF);
		assertEquals(0xFF7F00FF, sp.getInt("sc_color", 0));
		assertTrue(a.received(), a.received().startsWith("8B"));
		assertTrue(a.received(), a.received().contains("8604"));
	}

	@Test
	public void ctSliderSendsWarmAndCold() {
		open();
		a.clear();
		View slider = current().findViewById(R.id.color_slider);
		touch(slider, MotionEvent.ACTION_DOWN, 10, slider.getHeight() / 2f);
		touch(slider, MotionEvent.ACTION_MOVE, 10, slider.getHeight() / 2f);
		touch(slider, MotionEvent.ACTION_UP, 10, slider.getHeight() / 2f);
		idle(2000);
		SharedPreferences sp = app.getSharedPreferences("GuniLamp", 0);
		// Whatever the touch position, the stored cold and warm values must add up to 255.
		assertEquals(255, (sp.getInt("sc_cold", 0) & 0xFF) + (sp.getInt("sc_warm", 0) & 0xFF));
		assertTrue(a.received(), !a.frames.isEmpty());
	}

	@Test
	public void renameWritesTheNameAndRenamesTheLamp() {
		open();
		a.clear();
		((EditText) current().findViewById(R.id.edt_sc_lamp_name)).setText("Desk");
		click(R.id.btn_set_name);
		idle(2000);
		// The name frame is 422D, then Desk in ASCII hex (4465736B), then a zero byte.
		assertEquals("422D4465736B00\n", a.received());
		// The lamp's entry in groupSelectList is renamed too.
		assertEquals("Desk", Constants.groupSelectList.get(0).getDeviceName());
	}

	@Test
	public void swipingMovesTheConnectionAndBackReturnsToTheMenu() {
		open();
		a.clear();
		((ViewPager) current().findViewById(R.id.viewPager)).setCurrentItem(1);
		idle(3000);
		// Swiping to page 1 sends nothing more to the first lamp and connects to the second lamp
		// and verifies it.
		assertTrue(a.frames.isEmpty());
		assertEquals("4430303030\n8004000000100D0A\n", b.received());
		click(R.id.ibtn_back);
		assertTrue(next() instanceof MainActivity);
	}

	private void openWith(Lamps.Lamp lamp) {
		launch();
		tick(lamp);
		click(R.id.single_control_1);
		next();
	}

	private void assertReconnectOffered() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to re-connect?", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aRefusedConnectionGivesTheReconnectDialog() {
		Lamps.Lamp refusing = Lamps.add("Lamp-R", "00:11:22:33:44:08", "0000");
		refusing.refuses = true;
		openWith(refusing);
		idle(1000);
		// A refusal shows the connect_filed toast and the reconnect question, and no frame reaches
		// the lamp.
		assertEquals(app.getString(R.string.connect_filed), ShadowToast.getTextOfLatestToast());
		assertReconnectOffered();
		assertTrue(refusing.frames.isEmpty());
	}

	@Test
	public void aLampThatDoesNotAnswerGivesTheReconnectDialog() {
		Lamps.Lamp lost = Lamps.add("Lamp-X", "00:11:22:33:44:09", "0000");
		lost.reachable = false;
		openWith(lost);
		// Waits 31000 on the idle clock, long enough for the unanswered connect to give up.
		idle(31000);
		assertReconnectOffered();
	}

	@Test
	public void aFailedWriteLeavesTheNextCommandFree() {
		open();
		a.failsWrites = true;
		click(R.id.lightImageView);
		idle(2000);
		a.failsWrites = false;
		a.clear();
		click(R.id.lightImageView);
		idle(2000);
		// The press after a failed write still sends a full 8604FFFF00FF frame.
		assertTrue(a.received(), a.received().startsWith("8604FFFF00FF0D0A"));
	}

	@Test
	public void aLampThatDropsIsReleasedAndASwipeConnectsTheNext() {
		open();
		a.drop();
		idle(1000);
		ViewPager pager = current().findViewById(R.id.viewPager);
		// After the link drops, page 0's image is tagged lamp_not_selected, which marks the lamp
		// as released.
		assertEquals(R.drawable.lamp_not_selected, pager.getChildAt(0).findViewById(R.id.deviceImageView).getTag());
		pager.setCurrentItem(1);
		idle(3000);
		assertEquals("4430303030\n8004000000100D0A\n", b.received());
	}

	@Test
	public void whileNotConnectedALateEventTheNameFieldAndBackAreSafe() {
		Lamps.Lamp lost = Lamps.add("Lamp-X", "00:11:22:33:44:09", "0000");
		lost.reachable = false;
		openWith(lost);
		// cold mode chosen while connecting, then the connect times out
		click(R.id.lightImageView);
		click(R.id.lightImageView);
		idle(31000);
		// A connected broadcast arrives after the timeout. The name field must still take focus
		// afterwards, and back must still reach the menu.
		app.sendBroadcast(new android.content.Intent(LowEnergyService.ACTION_GATT_CONNECTED)
				.putExtra(LowEnergyService.EXTRA_ADDRESS, lost.address));
		idle(0);
		EditText name = current().findViewById(R.id.edt_sc_lamp_name);
		name.setText("Desk");
		name.clearFocus();
		name.requestFocus();
		assertTrue(name.hasFocus());
		click(R.id.ibtn_back);
		assertTrue(next() instanceof MainActivity);
	}
}
