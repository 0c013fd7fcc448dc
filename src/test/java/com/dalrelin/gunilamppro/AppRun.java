package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.dalrelin.gunilamppro.activity.LowEnergyService;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.stubs.Lamps;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app as a user does: from the launcher intent, one screen at a time, each screen
 * getting window focus, the one it replaces paused, stopped and (when it finished) destroyed.
 * LowEnergyService is bound as Android binds it; the lamps come from stubs/.
 */
public abstract class AppRun {
	protected Application app;
	protected final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	protected Lamps.Lamp a, b;

	/** Two lamps in reach, with the factory password, ticked once the menu is up. */
	protected void launchWithTwoLamps() {
		a = Lamps.add("Lamp-A", "00:11:22:33:44:01", "0000");
		b = Lamps.add("Lamp-B", "00:11:22:33:44:02", "0000");
		launch();
		tick(a, b);
	}

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
		Lamps.reset();
		Constants.groupSelectList = new ArrayList<>();
		Constants.groupMapList = new ArrayList<>();
		Constants.scanMapList = new ArrayList<>();
		Constants.multipleSelectList = new ArrayList<>();
		Constants.alarmSelectList = new ArrayList<>();
		Constants.variousSelectList = new ArrayList<>();
		Constants.sensoSelectList = new ArrayList<>();
		Constants.isInstalled = new ArrayList<>();
		Constants.CONTAIN = false;
		LowEnergyService service = Robolectric.setupService(LowEnergyService.class);
		Intent bind = new Intent(app, LowEnergyService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, LowEnergyService.class), service.onBind(bind));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	/** Starts the launcher activity and waits the splash's 3 s: the main menu is on screen. */
	protected Activity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launcher);
		idle(3000);
		return next();
	}

	protected Activity current() {
		return stack.peek().get();
	}

	/** The screen that the current one started takes its place. */
	protected Activity next() {
		Intent intent = shadowOf(current()).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(current().getClass().getSimpleName() + " started no screen");
		}
		ActivityController<? extends Activity> old = stack.pop();
		old.pause();
		start(intent);
		old.stop();
		if (old.get().isFinishing()) {
			old.destroy();
		} else {
			ActivityController<? extends Activity> top = stack.pop();
			stack.push(old);
			stack.push(top);
		}
		return current();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
			stack.push(c);
			idle(0);
			c.windowFocusChanged(true);
			idle(0);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected void click(int id) {
		View v = current().findViewById(id);
		if (!v.performClick()) {
			throw new AssertionError("no click handler on " + app.getResources().getResourceEntryName(id));
		}
		idle(0);
	}

	/** Ticks row i of a lamp list, as a tap on its checkbox. */
	protected void tickRow(int listId, int i) {
		android.widget.ListView list = current().findViewById(listId);
		list.getAdapter().getView(i, null, list).findViewById(R.id.check_device).performClick();
	}

	/** A tap on row i of a list. */
	protected void tapRow(int listId, int i) {
		android.widget.ListView list = current().findViewById(listId);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle(0);
	}

	/**
	 * Opens the first group of a list whose groups hold lamp a, then lamp b, and swipes to the
	 * second: a is verified first, then b alone, with nothing more sent to a.
	 */
	protected void swipeFromFirstGroup(int listId) {
		tapRow(listId, 0);
		next();
		idle(5000);
		assertTrue(a.received(), a.received().startsWith("4430303030\n"));
		assertTrue(b.frames.isEmpty());
		a.clear();
		((ViewPager) current().findViewById(R.id.viewPager)).setCurrentItem(1);
		idle(5000);
		assertTrue(a.frames.isEmpty());
		assertTrue(b.received(), b.received().startsWith("4430303030\n"));
	}

	/** A touch on a view at (x, y) from its top left corner, with screen coordinates as raw. */
	protected static void touch(View v, int action, float x, float y) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		MotionEvent e = MotionEvent.obtain(0, 0, action, at[0] + x, at[1] + y, 0);
		e.offsetLocation(-at[0], -at[1]);
		v.dispatchTouchEvent(e);
		idle(0);
	}

	/** A tap on a colour ring, at the angle given in degrees (clockwise from 3 o'clock). */
	protected static void tapRing(View ring, double degrees) {
		float c = ring.getWidth() / 2f;
		float r = c * 0.9f;
		float x = c + (float) (r * Math.cos(Math.toRadians(degrees)));
		float y = c + (float) (r * Math.sin(Math.toRadians(degrees)));
		touch(ring, MotionEvent.ACTION_DOWN, x, y);
		touch(ring, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Cancel on the connecting dialog 5 s into a connect that gets no answer, then Re-Connect: the
	 * new attempt times out 30 s after it began, not when the first attempt's 30 s run out.
	 */
	protected void cancelThenReconnectTimesOutOnlyAfterAFull30s() {
		idle(5000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(26000);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		idle(5000);
		assertEquals("Do you want to re-connect?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	protected static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lamps ticked as Device management leaves them. */
	protected List<BlueToothDevice> tick(Lamps.Lamp... lamps) {
		for (Lamps.Lamp lamp : lamps) {
			BlueToothDevice d = new BlueToothDevice();
			d.setDeviceName(lamp.name);
			d.setAddress(lamp.address);
			d.setPassword(lamp.password);
			Map<String, Object> map = new HashMap<>();
			map.put(Constants.MAP_KEY_TITLE, lamp.name);
			map.put(Constants.MAP_KEY_DEVICE, d);
			map.put(Constants.MAP_KEY_DEVICE_CHECK_BOX, true);
			Constants.groupSelectList.add(d);
			Constants.allDeviceList.add(d);
			Constants.groupMapList.add(map);
		}
		return Constants.groupSelectList;
	}
}
