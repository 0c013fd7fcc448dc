/*
 * The colour-temperature bar of MultipleControlActivity: SingleColorSlider's bar and colour maths,
 * with the touches handed to the group screen. A press turns CT mode on; a drag within the bar's
 * width stores r, g, b, cold and warm in the "GuniLamp" preferences and sends them to the group;
 * a release sends the save frame, and an accepted drag is stored once more.
 */
package com.dalrelin.gunilamppro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.activity.MultipleControlActivity;

public class MultipleColorSlider extends SingleColorSlider {
	private final SharedPreferences.Editor editor;
	private final Bitmap circleBitmap;
	private final PointF circleSelectPoint = new PointF();
	private boolean isMove = false;

	public MultipleColorSlider(Context c, AttributeSet attrs) {
		super(c, attrs);
		editor = c.getSharedPreferences("GuniLamp", Context.MODE_PRIVATE).edit();
		circleBitmap = BitmapFactory.decodeResource(c.getResources(), R.drawable.pick_color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isMove) {
			canvas.drawBitmap(circleBitmap, circleSelectPoint.x - circleBitmap.getWidth() / 2,
					circleSelectPoint.y - circleBitmap.getHeight() / 2, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				MultipleControlActivity.multipleControlActivity.setCTSwitch(true);
				break;
			case MotionEvent.ACTION_UP:
				MultipleControlActivity.multipleControlActivity.setOnMultipleCTSaveListener();
				if (isMove) {
					isMove = false;
					save(getColor2(event));
					invalidate();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (x < 0 || x > getWidth()) {
					isMove = false;
				} else if (!MultipleControlActivity.colorState) {
					isMove = true;
					circleSelectPoint.set(x, event.getY());
					save(getColor2(event));
					MultipleControlActivity.multipleControlActivity.setOnMultipleCTSelectListener();
				}
				invalidate();
				break;
		}
		return true;
	}

	// r, g, b, alpha, cold, warm as getColor2 gives them
	private void save(byte[] command) {
		editor.putInt("sc_r", command[0]);
		editor.putInt("sc_g", command[1]);
		editor.putInt("sc_b", command[2]);
		editor.putInt("sc_cold", command[4]);
		editor.putInt("sc_warm", command[5]);
		editor.commit();
	}
}
