/*
 * Checks the main menu screen in four areas. These are each button's target screen, the language
 * spinner's restart into a kept locale, the two-press back that saves the group lists, and the
 * dialog shown when the location permission result comes back empty. Launching, the current
 * activity and stepping to the next one come from AppRun. Results are read through Robolectric
 * shadows, toasts and shared preferences.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.dalrelin.gunilamppro.activity.AlarmGroupActivity;
import com.dalrelin.gunilamppro.activity.DeviceManagementActivity;
import com.dalrelin.gunilamppro.activity.MainActivity;
import com.dalrelin.gunilamppro.activity.MultipleGroupActivity;
import com.dalrelin.gunilamppro.activity.SensoGroupActivity;
import com.dalrelin.gunilamppro.activity.SingleControlActivity;
import com.dalrelin.gunilamppro.activity.VariousGroupActivity;
import com.dalrelin.gunilamppro.model.MultipleGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppRun {

	@Test
	public void eachMenuButtonOpensItsScreen() {
		Activity main = launch();
		// The two arrays pair by index: the button at position i must start the screen at position
		// i, so both need the same order and length.
		int[] buttons = {R.id.device_management_1, R.id.single_control_1, R.id.multiple_control,
				R.id.alarm_clock_1, R.id.various_mode_1, R.id.senso_start};
		Class<?>[] screens = {DeviceManagementActivity.class, SingleControlActivity.class,
				MultipleGroupActivity.class, AlarmGroupActivity.class, VariousGroupActivity.class,
				SensoGroupActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			// Started intents are taken in order from the same menu activity, so each click is
			// matched with its own intent.
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
		// After the loop the menu is finishing, so opening a screen also closes the menu.
		assertTrue(main.isFinishing());
	}

	@Test
	public void languageSpinnerRestartsInTheChosenLanguageAndKeepsIt() {
		launch();
		((Spinner) current().findViewById(R.id.language_spinner)).setSelection(2);
		idle(0);
		Activity restarted = next();
		assertTrue(restarted instanceof MainActivity);
		// Spinner position 2 means simplified Chinese. Both the restarted configuration and a
		// translated string show that the switch took effect.
		assertEquals(Locale.SIMPLIFIED_CHINESE, restarted.getResources().getConfiguration().locale);
		assertEquals("星期", restarted.getString(R.string.week));
		assertEquals(2, ((Spinner) restarted.findViewById(R.id.language_spinner)).getSelectedItemPosition());
		// The choice is stored as now_language in the activity.MainActivity preferences, and the
		// restarted spinner shows the same position.
		assertEquals(2, restarted.getSharedPreferences("activity.MainActivity", 0).getInt("now_language", -1));
	}

	@Test
	public void backTwiceSavesTheListsThatTheNextStartRestores() {
		Activity main = launch();
		MultipleGroup group = new MultipleGroup();
		group.setGroupName("Kitchen");
		Constants.multipleGroupList.add(group);

		main.onBackPressed();
		// The first back press only shows a toast and leaves the activity running; the second
		// press finishes it.
		assertEquals("touch again", ShadowToast.getTextOfLatestToast());
		assertTrue(!main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());

		// Emptying the static list before relaunching proves the group comes back from storage,
		// not from memory.
		Constants.multipleGroupList = new ArrayList<>();
		launch();
		assertEquals(1, Constants.multipleGroupList.size());
		assertEquals("Kitchen", Constants.multipleGroupList.get(0).getGroupName());
	}

	@Test
	public void aCancelledLocationRequestIsTakenAsRefused() {
		launch();
		// request code 1, the coarse location request; a cancelled request brings no results
		current().onRequestPermissionsResult(1, new String[0], new int[0]);
		idle(0);
		assertEquals("Functionality limited",
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
