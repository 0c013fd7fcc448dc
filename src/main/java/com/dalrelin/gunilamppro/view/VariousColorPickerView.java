/*
 * The colour ring of VariousColorActivity. A press turns the light button back to light; a drag
 * on the ring (inside the activity's colour circle and outside its light background) shows the
 * colour, and on release the colour goes to the group once the activity's colorState is clear.
 */
package com.dalrelin.gunilamppro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.activity.VariousColorActivity;

public class VariousColorPickerView extends ColorPicker {

	public VariousColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(int selectColor) {
		setColor(selectColor);
	}

	@Override
	protected boolean isOnRing(MotionEvent event, float x, float y) {
		return isInArea(event, x, y, VariousColorActivity.colorCirclePoint, VariousColorActivity.colorCircleRadius,
				VariousColorActivity.lightBkPoint, VariousColorActivity.lightBkRadius);
	}

	@Override
	protected boolean canPick() {
		return !VariousColorActivity.colorState;
	}

	@Override
	protected void onPress() {
		VariousColorActivity.lightImageButton.setBackgroundResource(R.drawable.light);
		VariousColorActivity.lightImageIndex = Constants.LIGHT;
	}

	@Override
	protected void onRelease(byte[] rgb, int color) {
		whenIdle(() -> VariousColorActivity.colorState,
				() -> VariousColorActivity.variousColorActivity.setOnVariousColorSelectListener(rgb, color));
	}
}
