/*
 * Runs the app under Robolectric from its launcher. One test adds a stub lamp, launches, prints
 * the group and lamp counts read from Constants, and expects to reach MainActivity. The other
 * finishes and destroys the splash screen early and checks that it starts no further activity.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dalrelin.gunilamppro.activity.IndexActivity;
import com.dalrelin.gunilamppro.activity.MainActivity;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: the README's start command runs this. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppRun {

	@Test
	public void launcherShowsSplashThenMainMenu() {
		Lamps.add("GuniLamp-1", "00:11:22:33:44:01", "0000");
		Activity main = launch();
		System.out.println("IndexActivity restored: " + Constants.multipleGroupList.size() + " multiple groups, "
				+ Constants.alarmGroupList.size() + " alarms, " + Constants.variousGroupList.size()
				+ " various groups, " + Constants.allDeviceList.size() + " known lamps");
		System.out.println("Screen reached: " + main.getClass().getSimpleName());
		assertTrue(main instanceof MainActivity);
	}

	@Test
	public void leavingTheSplashEarlyOpensNoMainMenu() {
		ActivityController<IndexActivity> splash = Robolectric.buildActivity(IndexActivity.class).setup();
		idle(1000);
		splash.get().finish();
		splash.pause().stop().destroy();
		// The extra 3000 ms gives any delayed start from the splash time to come due, so a null
		// next started activity means that even after its wait the destroyed splash opened
		// nothing.
		idle(3000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
