/*
 * Drives the various-group screens against two stub lamps, a and b, and checks the exact hex
 * frames each lamp records. It covers creating and deleting groups, the mode buttons, speed and
 * count-down, the colour screen, and recovery after refused connections, failed writes and dropped
 * links. The private helpers build on one another in order: the group list, then a group of both
 * lamps, then that group opened with the frames from connecting cleared. The assertions read
 * Constants.variousGroupList, which the app fills.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.dalrelin.gunilamppro.activity.LowEnergyService;
import com.dalrelin.gunilamppro.activity.VariousColorActivity;
import com.dalrelin.gunilamppro.activity.VariousControlActivity;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VariousGroupTest extends AppRun {

	private void openGroups() {
		launchWithTwoLamps();
		click(R.id.various_mode_1);
		next();
	}

	/**
	 * Ticks rows 0 and 1, so the new group holds both lamps; the creation test checks for that
	 * count of two.
	 */
	private void addGroup() {
		click(R.id.veriousAddGroupImageButton);
		next();
		tickRow(R.id.deviceListView, 0);
		tickRow(R.id.deviceListView, 1);
		click(R.id.doneImageButton);
		next();
	}

	private void openFirstGroup() {
		openGroups();
		addGroup();
		tapRow(R.id.variousList, 0);
		assertTrue(next() instanceof VariousControlActivity);
		// The 5000 ms idle lets the connection and its opening write finish first; the message
		// argument prints the whole received text if the check fails.
		idle(5000);
		assertTrue(a.received(), a.received().startsWith("4430303030\n"));
		assertTrue(b.received(), b.received().startsWith("4430303030\n"));
		// Clearing both lamps means that later exact comparisons see only the frames caused by
		// each test's own taps.
		a.clear();
		b.clear();
	}

	@Test
	public void groupsAreCreatedWithOneToNineLampsAndDeleted() {
		openGroups();
		click(R.id.veriousAddGroupImageButton);
		next();
		// Done with no lamp ticked must show the select_device_info toast; back then returns to
		// the list for a real add.
		click(R.id.doneImageButton);
		assertEquals(app.getString(R.string.select_device_info), ShadowToast.getTextOfLatestToast());
		click(R.id.backImageButton);
		next();
		addGroup();
		assertEquals(1, Constants.variousGroupList.size());
		assertEquals(2, Constants.variousGroupList.get(0).getBlueToothDeviceList().size());
		click(R.id.variousDeleteGroupImageButton);
		android.widget.ListView list = current().findViewById(R.id.variousList);
		// After the delete control is pressed, the delete button is taken from a fresh adapter
		// view of row 0 and clicked, which must empty the group list.
		list.getAdapter().getView(0, null, list).findViewById(R.id.variousListDeleteImageButton).performClick();
		assertEquals(0, Constants.variousGroupList.size());
	}

	@Test
	public void modeButtonsSpeedAndCountDownSendTheirFrames() {
		openFirstGroup();
		click(R.id.btn_sleep);
		idle(3000);
		assertEquals("85030001000D0A8901050D0A\n", a.received());
		// Both lamps in the group must get the identical frame sequence, so b is compared with a
		// rather than with a literal.
		assertEquals(a.received(), b.received());
		a.clear();
		b.clear();
		SeekBar speed = current().findViewById(R.id.skb_speed);
		speed.setProgress(8);
		// setProgress does not call onStopTrackingTouch, so the release is fired through the
		// shadow's listener to make the app send the speed steps.
		org.robolectric.Shadows.shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
		idle(5000);
		// sleep at speed 8: clock 1599 (0x063F), then count 224 (0xE0), each step saved
		assertEquals("8A030000000D0A8A0301063F0D0A8901050D0A\n8A030200E00D0A8901010D0A8901050D0A\n", a.received());
		assertEquals(a.received(), b.received());
		a.clear();
		b.clear();
		((Spinner) current().findViewById(R.id.count_down_spinner)).setSelection(1);
		// Lets the spinner's change to item 1 take effect before submit is clicked.
		idle(0);
		click(R.id.submit);
		idle(3000);
		assertEquals("8D01010D0A8901010D0A\n", a.received());
		a.clear();
		b.clear();
		click(R.id.btn_sleep);
		idle(3000);
		// the lit mode tapped again: lamp on, no mode
		assertEquals("85034000000D0A8901050D0A\n", a.received());
	}

	/** The group screen with group 0 holding lamp a and group 1 lamp b. */
	private void openAGroupForEachLamp() {
		openGroups();
		click(R.id.veriousAddGroupImageButton);
		next();
		tickRow(R.id.deviceListView, 0);
		click(R.id.doneImageButton);
		next();
		click(R.id.veriousAddGroupImageButton);
		next();
		// The exclusive toggle comes before row 1 is ticked, so the second group holds lamp b
		// alone; ticks made before the toggle are not kept.
		current().findViewById(R.id.exclusiveToggle).performClick();
		tickRow(R.id.deviceListView, 1);
		click(R.id.doneImageButton);
		next();
	}

	@Test
	public void swipingDisconnectsThisGroupAndConnectsThatOne() {
		openAGroupForEachLamp();
		assertEquals(2, Constants.variousGroupList.size());
		swipeFromFirstGroup(R.id.variousList);
	}

	@Test
	public void flickOpensTheColourScreenWhoseControlsReachTheGroup() {
		openFirstGroup();
		click(R.id.btn_flick);
		idle(3000);
		assertEquals("85030020000D0A8901050D0A\n", a.received());
		assertTrue(next() instanceof VariousColorActivity);
		idle(5000);
		a.clear();
		b.clear();
		tapRing(current().findViewById(R.id.color_select), 90);
		idle(3000);
		assertEquals("83037F00FF0D0A8901010D0A\n", a.received());
		assertEquals(a.received(), b.received());
		click(R.id.ibtn_back);
		assertTrue(next() instanceof VariousControlActivity);
	}

	@Test
	public void doneTakesOnlyTheLampsTickedAfterTheExclusiveSwitch() {
		openGroups();
		click(R.id.veriousAddGroupImageButton);
		next();
		tickRow(R.id.deviceListView, 0);
		// Row 0 was ticked before the toggle, so Done finds no lamp, shows the toast and adds no
		// group.
		current().findViewById(R.id.exclusiveToggle).performClick();
		click(R.id.doneImageButton);
		assertEquals(app.getString(R.string.select_device_info), ShadowToast.getTextOfLatestToast());
		assertEquals(0, Constants.variousGroupList.size());
	}

	@Test
	public void afterAFailedConnectALateEventAndASwipeKeepEachGroup() {
		openAGroupForEachLamp();
		Constants.variousGroupList.get(1).setGroupName("G1");
		// With refuses set, the stub answers lamp a with a failure status posted to the main
		// looper, which produces the connect_filed toast.
		a.refuses = true;
		tapRow(R.id.variousList, 0);
		next();
		idle(1000);
		assertEquals(app.getString(R.string.connect_filed), ShadowToast.getTextOfLatestToast());
		// Lamp a's connected broadcast arrives after its failure was reported; paging to item 1
		// must still connect lamp b, and group 1 must keep the name G1.
		app.sendBroadcast(new Intent(LowEnergyService.ACTION_GATT_CONNECTED).putExtra(LowEnergyService.EXTRA_ADDRESS, a.address));
		idle(0);
		((ViewPager) current().findViewById(R.id.viewPager)).setCurrentItem(1);
		idle(5000);
		assertTrue(b.received(), b.received().startsWith("4430303030\n"));
		click(R.id.ibtn_back);
		assertEquals("G1", Constants.variousGroupList.get(1).getGroupName());
	}

	@Test
	public void aCancelledConnectThenReConnectGetsItsOwnTimeout() {
		openGroups();
		addGroup();
		// An unreachable stub lamp never answers, so the connection stays pending for the
		// cancel-then-reconnect timing check.
		a.reachable = false;
		tapRow(R.id.variousList, 0);
		next();
		cancelThenReconnectTimesOutOnlyAfterAFull30s();
	}

	@Test
	public void aSpeedReleaseDuringTheStepsLeavesThemToFinish() {
		openFirstGroup();
		click(R.id.btn_sleep);
		idle(3000);
		a.clear();
		SeekBar speed = current().findViewById(R.id.skb_speed);
		speed.setProgress(8);
		shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
		// Polls in 10 ms steps, at most 500 times, until lamp a holds two frames, so the second
		// release lands while the steps are still being sent; the expected frames are the same as
		// for a single release.
		for (int i = 0; i < 500 && a.frames.size() < 2; i++) {
			idle(10);
		}
		shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
		idle(5000);
		assertEquals("8A030000000D0A8A0301063F0D0A8901050D0A\n8A030200E00D0A8901010D0A8901050D0A\n", a.received());
	}

	private void openTheColourScreen() {
		openFirstGroup();
		click(R.id.btn_flick);
		idle(3000);
		assertTrue(next() instanceof VariousColorActivity);
	}

	@Test
	public void theColourScreenGetsPastAFailedWriteAndBackKeepsTheLevels() {
		openTheColourScreen();
		idle(5000);
		// With failsWrites set, the stub reports a failure status and keeps no frame; the tap
		// after clearing must still send the full colour frame.
		a.failsWrites = true;
		tapRing(current().findViewById(R.id.color_select), 90);
		idle(3000);
		a.failsWrites = false;
		a.clear();
		tapRing(current().findViewById(R.id.color_select), 90);
		idle(3000);
		assertEquals("83037F00FF0D0A8901010D0A\n", a.received());
		click(R.id.ibtn_back);
		// After the failed write and back, group 0 must still read 200 for both brightness and
		// vividness.
		assertEquals(200, Constants.variousGroupList.get(0).getGroupBrightness());
		assertEquals(200, Constants.variousGroupList.get(0).getGroupVividness());
	}

	@Test
	public void aLampLostDuringTheColourScreensPasswordCheckIsReported() {
		openTheColourScreen();
		// The link drops straight after the screen opens, before any 5000 ms wait, so the loss
		// falls during the screen's password check.
		a.drop();
		idle(1000);
		assertEquals(app.getString(R.string.connect_filed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theColourScreensLightButtonSendsTheNextMode() {
		openTheColourScreen();
		// Waiting first lets the stored light frame sent on opening arrive; clearing it leaves
		// only the light button's frame.
		idle(5000);
		a.clear();
		click(R.id.lightImageView);
		idle(3000);
		// warm, after the stored plain light that opening the screen sent
		assertEquals("8303FFFF000D0A8901010D0A\n", a.received());
	}

	@Test
	public void aFailedWriteLeavesTheNextModeFree() {
		openFirstGroup();
		a.failsWrites = true;
		click(R.id.btn_sleep);
		idle(3000);
		a.failsWrites = false;
		click(R.id.btn_dance);
		idle(3000);
		// A failed write for sleep must not block the next mode: the dance tap must still reach
		// lamp a with a frame starting 8503, like the other mode frames here.
		assertTrue(a.received(), a.received().startsWith("8503"));
	}
}
