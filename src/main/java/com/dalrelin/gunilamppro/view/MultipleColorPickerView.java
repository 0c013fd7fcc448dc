/*
 * The colour ring of MultipleControlActivity. A press turns the light button back to light and
 * colour-temperature mode off; each pick on the ring (inside the activity's colour circle and
 * outside its light background) is stored in the "GuniLamp" preferences and sent to the group;
 * on release the colour is sent again to be saved, once the activity's colorState is clear.
 */
package com.dalrelin.gunilamppro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.activity.MultipleControlActivity;

public class MultipleColorPickerView extends ColorPicker {
	private final SharedPreferences.Editor editor;

	public MultipleColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		editor = context.getSharedPreferences("GuniLamp", Context.MODE_PRIVATE).edit();
	}

	public void init(int selectColor) {
		setColor(selectColor);
	}

	public void changeColor(int selectColor) {
		setColor(selectColor);
	}

	@Override
	protected boolean isOnRing(MotionEvent event, float x, float y) {
		return isInArea(event, x, y, MultipleControlActivity.colorCirclePoint, MultipleControlActivity.colorCircleRadius,
				MultipleControlActivity.lightBkPoint, MultipleControlActivity.lightBkRadius);
	}

	@Override
	protected boolean canPick() {
		return !MultipleControlActivity.colorState;
	}

	@Override
	protected void onPress() {
		MultipleControlActivity.lightImageButton.setBackgroundResource(R.drawable.light);
		MultipleControlActivity.lightImageIndex = Constants.LIGHT;
		MultipleControlActivity.multipleControlActivity.setCTSwitch(false);
	}

	@Override
	protected void onPick(byte[] rgb, int color) {
		save(rgb, color);
		MultipleControlActivity.multipleControlActivity.setOnMultipleColorSelectListener(rgb, color);
	}

	@Override
	protected void onRelease(byte[] rgb, int color) {
		save(rgb, color);
		whenIdle(() -> MultipleControlActivity.colorState,
				() -> MultipleControlActivity.multipleControlActivity.setOnMultipleColorSelectSaveListener(rgb, color));
	}

	private void save(byte[] rgb, int color) {
		editor.putInt("sc_r", rgb[0]);
		editor.putInt("sc_g", rgb[1]);
		editor.putInt("sc_b", rgb[2]);
		editor.putInt("sc_color", color);
		editor.commit();
	}
}
