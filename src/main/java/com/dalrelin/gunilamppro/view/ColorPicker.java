/*
 * A hue ring (red, magenta, blue, cyan, green, yellow and back to red) around a disc that shows
 * the picked colour, like the other pickers of this package. A touch on the ring picks the colour
 * under it; setColor shows a colour and getColor returns the one shown. The ring views of the
 * control screens extend it and hand the pick on to their activity.
 */
package com.dalrelin.gunilamppro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;

import java.util.function.BooleanSupplier;

public class ColorPicker extends View {
	private static final float PI = 3.1415925f;
	private static final int[] mColors = {
		Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };

	// 适配: the same three sizes as the other pickers
	protected int CENTER_X = 150;
	protected int CENTER_Y = 150;
	protected int CENTER_RADIUS = 60;
	private int STORK_WIDTH = 90;

	private final Paint mPaint;
	private final Paint mCenterPaint;
	private final Bitmap circleBitmap;
	private final PointF circleSelectPoint = new PointF();
	private boolean isMove = false;
	private int color = Color.WHITE;

	public ColorPicker(Context context) {
		this(context, null);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		Integer[] screenSize = Constants.screenSize;
		int screenWidth = screenSize[0] == null ? 0 : screenSize[0];
		int screenHeight = screenSize[1] == null ? 0 : screenSize[1];
		if (screenWidth >= 1080 && screenHeight >= 1920) {
			CENTER_X = CENTER_Y = 300;
			CENTER_RADIUS = 150;
			STORK_WIDTH = 200;
		} else if (screenWidth >= 720 && screenHeight >= 1280) {
			CENTER_X = CENTER_Y = 200;
			CENTER_RADIUS = 100;
			STORK_WIDTH = 150;
		}
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(new SweepGradient(0, 0, mColors, null));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(STORK_WIDTH);
		mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mCenterPaint.setColor(color);
		circleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.pick_color);
	}

	/** Shows a colour in the disc; 0 (nothing picked) shows white. */
	public void setColor(int color) {
		this.color = (color == 0) ? Color.WHITE : color;
		mCenterPaint.setColor(this.color);
		invalidate();
	}

	public int getColor() {
		return color;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = CENTER_X - STORK_WIDTH * 0.5f;
		canvas.translate(CENTER_X, CENTER_Y);
		canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
		canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
		if (isMove) {
			canvas.drawBitmap(circleBitmap, circleSelectPoint.x - circleBitmap.getWidth() / 2,
					circleSelectPoint.y - circleBitmap.getHeight() / 2, null);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - CENTER_X;
		float y = event.getY() - CENTER_Y;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onPress();
				// 不在中心时按移动继续处理
			case MotionEvent.ACTION_MOVE:
				if (isOnRing(event, x, y)) {
					if (canPick()) {
						isMove = true;
						circleSelectPoint.set(x, y);
						setColor(colorAt(x, y));
						onPick(rgbOf(color), color);
					}
				} else {
					isMove = false;
				}
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				if (isMove) {
					isMove = false;
					onRelease(rgbOf(color), color);
					invalidate();
				}
				break;
		}
		return true;
	}

	/** The touch lies on the ring, between the disc and the outer edge. */
	protected boolean isOnRing(MotionEvent event, float x, float y) {
		double d = Math.sqrt(x * x + y * y);
		return d > CENTER_RADIUS && d <= CENTER_X;
	}

	protected boolean canPick() {
		return true;
	}

	protected void onPress() {
	}

	protected void onPick(byte[] rgb, int color) {
	}

	protected void onRelease(byte[] rgb, int color) {
	}

	/**
	 * The ring's colour at (x, y) from its centre: the angle, as a fraction of a turn clockwise
	 * from the positive x axis, blends the two neighbouring colours of mColors.
	 */
	public static int colorAt(float x, float y) {
		float unit = (float) Math.atan2(y, x) / (2 * PI);
		if (unit < 0) {
			unit += 1;
		}
		if (unit <= 0 || unit >= 1) {
			return mColors[0];
		}
		float p = unit * (mColors.length - 1);
		int i = (int) p;
		p -= i;
		int c0 = mColors[i];
		int c1 = mColors[i + 1];
		return Color.argb(ave(Color.alpha(c0), Color.alpha(c1), p), ave(Color.red(c0), Color.red(c1), p),
				ave(Color.green(c0), Color.green(c1), p), ave(Color.blue(c0), Color.blue(c1), p));
	}

	private static int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	/** r, g, b bytes of a colour, as the lamp commands take them. */
	public static byte[] rgbOf(int color) {
		return new byte[] {(byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color)};
	}

	/**
	 * For the control screens: the touch is off the disc, inside half the radius of the screen's
	 * colour circle and outside half that of its light background (screen coordinates).
	 */
	protected boolean isInArea(MotionEvent event, float x, float y, Point colorCirclePoint,
			int colorCircleRadius, Point lightBkPoint, int lightBkRadius) {
		int colorCircleDistance = getDistance(event.getRawX(), event.getRawY(), colorCirclePoint.x, colorCirclePoint.y);
		int lightBkDistance = getDistance(event.getRawX(), event.getRawY(), lightBkPoint.x, lightBkPoint.y);
		return Math.sqrt(x * x + y * y) > CENTER_RADIUS && colorCircleDistance < colorCircleRadius / 2
				&& lightBkDistance > lightBkRadius / 2;
	}

	/** 最新指令: runs send once busy is over, looking again every 50 ms. */
	protected void whenIdle(final BooleanSupplier busy, final Runnable send) {
		if (busy.getAsBoolean()) {
			new Handler().postDelayed(() -> whenIdle(busy, send), 50);
		} else {
			send.run();
		}
	}

	/** Euclidean distance, with the fraction truncated to int. */
	private static int getDistance(float x1, float y1, int x, int y) {
		return (int) Math.sqrt(Math.pow(x1 - x, 2) + Math.pow(y1 - y, 2));
	}
}
