/*
 * Covers two small pieces. OnUpgradeBroadcastReceiver's isReplace flag is set by
 * ACTION_MY_PACKAGE_REPLACED but not by boot completed. ColorPickerDialog's positive button passes
 * the ring colour and the typed count to a listener. The dialog's picker and count field are found
 * by type with find, a depth-first walk from the window's decor view.
 */
package com.dalrelin.gunilamppro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dalrelin.gunilamppro.view.ColorPicker;
import com.dalrelin.gunilamppro.view.ColorPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiverAndDialogTest extends AppRun {

	@Test
	public void upgradeReceiverSetsItsFlagOnlyForPackageReplaced() {
		OnUpgradeBroadcastReceiver receiver = new OnUpgradeBroadcastReceiver();
		receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// A boot-completed intent leaves the flag false.
		assertFalse(receiver.isReplace);
		receiver.onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertTrue(receiver.isReplace);
	}

	@Test
	public void colorPickerDialogHandsThePickedColourAndCountToItsListener() {
		Activity main = launch();
		// The lambda writes into an array, because locals it captures must be effectively final.
		final int[] got = new int[2];
		ColorPickerDialog dialog = new ColorPickerDialog(main, 0xFF00FF00, 3, (color, times) -> {
			got[0] = color;
			got[1] = times;
		});
		dialog.show();
		idle(0);
		ColorPicker picker = find(dialog.getWindow().getDecorView(), ColorPicker.class);
		EditText count = find(dialog.getWindow().getDecorView(), EditText.class);
		// The picker opens on the colour given to the constructor.
		assertEquals(0xFF00FF00, picker.getColor());
		count.setText("7");
		// a tap on the ring straight below the centre: a quarter turn, halfway from magenta to blue
		// (the pickers' PI is a little short, so red rounds down to 0x7F)
		float c = picker.getMeasuredWidth() / 2f;
		// y sits 0.8 of half the picker's width below the centre, on the same vertical line as the
		// centre.
		float y = c + c * 0.8f;
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, c, y, 0));
		dialog.getButton(ColorPickerDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(0xFF7F00FF, got[0]);
		assertEquals(7, got[1]);
		// The same dialog is still the latest one, so the second press below goes to it.
		assertTrue(ShadowDialog.getLatestDialog() == dialog);
		// a cleared count field keeps the count the dialog opened with
		count.setText("");
		dialog.getButton(ColorPickerDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(3, got[1]);
	}

	/**
	 * Depth-first search that returns the first view, the starting view included, that is an
	 * instance of type. It returns null if no view in the tree matches.
	 */
	static <T> T find(android.view.View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T t = find(g.getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
