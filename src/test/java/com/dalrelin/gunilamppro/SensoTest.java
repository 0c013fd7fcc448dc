/*
 * Walks the senso flow: lamps are picked in SensoGroupActivity and connected from
 * SensoMenuActivity. It also covers the reconnect prompt when a lamp refuses or stays silent, and
 * the limit of four lamps. Checks read what each stub lamp received, toasts, the connection icon
 * or the latest alert dialog. Back buttons lead from the menu to the picker and from the picker to
 * MainActivity.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalrelin.gunilamppro.activity.MainActivity;
import com.dalrelin.gunilamppro.activity.SensoGroupActivity;
import com.dalrelin.gunilamppro.activity.SensoMenuActivity;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SensoTest extends AppRun {

	@Test
	public void pickedLampsAreConnectedAndEachSensorItemAnswersComingSoon() {
		launchWithTwoLamps();
		click(R.id.senso_start);
		assertTrue(next() instanceof SensoGroupActivity);
		click(R.id.next);
		// Next with no lamp ticked gives the select_device_info toast and stays on the picker.
		assertEquals(app.getString(R.string.select_device_info), ShadowToast.getTextOfLatestToast());
		tickRow(R.id.sensoList, 0);
		tickRow(R.id.sensoList, 1);
		click(R.id.next);
		assertTrue(next() instanceof SensoMenuActivity);
		idle(5000);
		for (Lamps.Lamp lamp : new Lamps.Lamp[] {a, b}) {
			// Each picked lamp gets the verify frame and then 8004000000100D0A, in that order and
			// nothing more.
			assertEquals("4430303030\n8004000000100D0A\n", lamp.received());
		}
		ImageView connection = current().findViewById(R.id.senso_connect);
		// The connection icon shows the multiple_select drawable once both lamps are connected.
		assertEquals(R.drawable.multiple_select, shadowOf(connection.getDrawable()).getCreatedFromResId());
		int[] menus = {R.id.easy_1, R.id.smart_1, R.id.video_1, R.id.voice_1, R.id.fun_1, R.id.event_1, R.id.movement_1};
		// Every sensor menu opens a list dialog, and choosing its first item only shows the Coming
		// Soon toast.
		for (int menu : menus) {
			click(menu);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			ListView items = dialog.getListView();
			items.performItemClick(null, 0, 0);
			idle(0);
			assertEquals("Coming Soon", ShadowToast.getTextOfLatestToast());
		}
		click(R.id.ibtn_back);
		assertTrue(next() instanceof SensoGroupActivity);
		click(R.id.sensoBackImageButton);
		assertTrue(next() instanceof MainActivity);
	}

	@Test
	public void reConnectVerifiesALampThatRefusedOnceWithTheStoredPassword() {
		// The stored password and the lamp's own password match, so a verify after reconnect can
		// pass.
		app.getSharedPreferences("GuniLamp", 0).edit().putString("password", "2468").commit();
		Lamps.Lamp lamp = Lamps.add("Lamp-A", "00:11:22:33:44:01", "2468");
		lamp.refuses = true;
		launch();
		tick(lamp);
		click(R.id.senso_start);
		next();
		tickRow(R.id.sensoList, 0);
		click(R.id.next);
		next();
		idle(1000);
		lamp.refuses = false;
		// The lamp stops refusing before the reconnect dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(5000);
		// The verify frame now carries 32343638 where the default case carried 30303030: the
		// digits 2468 in ASCII instead of 0000.
		assertEquals("4432343638\n8004000000100D0A\n", lamp.received());
	}

	@Test
	public void moreThanFourLampsGiveTheLimitToast() {
		launch();
		// Five lamps are ticked, one more than the four allowed, so next gives the
		// device_limit_info toast.
		for (int i = 0; i < 5; i++) {
			tick(Lamps.add("L" + i, "00:11:22:33:55:1" + i, "0000"));
		}
		click(R.id.senso_start);
		next();
		for (int i = 0; i < 5; i++) {
			tickRow(R.id.sensoList, i);
		}
		click(R.id.next);
		assertEquals(app.getString(R.string.device_limit_info), ShadowToast.getTextOfLatestToast());
	}

	private void pickBothLamps() {
		launchWithTwoLamps();
		click(R.id.senso_start);
		next();
		tickRow(R.id.sensoList, 0);
		tickRow(R.id.sensoList, 1);
	}

	@Test
	public void disconnectingTheGroupReachesEveryLamp() {
		pickBothLamps();
		click(R.id.next);
		next();
		idle(5000);
		((SensoMenuActivity) current()).AutoConnect();
		idle(5000);
		assertFalse(shadowOf(a.gatt).isConnected());
		assertFalse(shadowOf(b.gatt).isConnected());
	}

	@Test
	public void aCancelledConnectThenReConnectGetsItsOwnTimeout() {
		pickBothLamps();
		// One lamp never answers, leaving the connect pending for the shared timeout check.
		b.reachable = false;
		click(R.id.next);
		next();
		cancelThenReconnectTimesOutOnlyAfterAFull30s();
	}

	@Test
	public void leavingWhileConnectingShowsNoReConnectPromptLater() {
		pickBothLamps();
		b.reachable = false;
		click(R.id.next);
		next();
		idle(1000);
		// The test leaves during the connect and waits past 31000 on the idle clock. No later
		// reconnect question may appear.
		click(R.id.ibtn_back);
		next();
		idle(31000);
		assertNotEquals("Do you want to re-connect?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
