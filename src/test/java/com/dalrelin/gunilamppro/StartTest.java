package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalrelin.gunilamppro.activity.MainActivity;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
