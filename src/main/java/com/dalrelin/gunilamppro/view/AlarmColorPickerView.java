/*
 * Draws a hue ring (a sweep gradient through red, magenta, blue, cyan, green, yellow and back to
 * red) around a filled center disc that shows the picked color. Dragging on the ring turns the
 * touch angle into a color: the disc takes it, a selection marker follows the finger, and
 * AlarmControlActivity's alarm image is tinted with it. On release, the RGB bytes from getColor go
 * through wirteLastOneCommand to the activity. The constructor only sets the shared geometry from
 * Constants.screenSize, so init must run before the first draw. Touch handling reads and writes
 * static fields of AlarmControlActivity.
 */
package com.dalrelin.gunilamppro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.activity.AlarmControlActivity;

public class AlarmColorPickerView extends View {
	Context mContext;
    //整圆  
    private Paint mPaint;  
    // 中心圆  
    private Paint mCenterPaint; 
    
    private String TAG = "BLEtest";
    
    // 是否在色环上拖动
    private Boolean isMove = false;
    private static final float PI = 3.1415925f;   
    
    //渐变色环参数    
    // 普通状态下的坐标
    private static  int CENTER_X = 130;   
    private static  int CENTER_Y = 130;   
    private static  int CENTER_RADIUS =50;
    private static  int STORK_WIDTH = 100; //渐变色环宽度  
     
    //颜色集  
    private static final int[] mColors = { 
    	Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN,Color.GREEN, Color. YELLOW, Color.RED };
     
    //是否高亮 
    private boolean mHighlightCenter;
    //是否按下
    private boolean mTrackingCenter;
    private Bitmap circleBitmap;
    private PointF circleSelectPoint;
    private float circleBitmapRadius;
	public interface OnColorChangedListener {
		 void colorChanged(int color);
	}
    
	private Bitmap mGradualChangeBitmap;
	/**
	 * Creates the paints and the marker bitmap that onDraw and onTouchEvent use, so it must be
	 * called before the view is drawn. The gradient is centered at 0,0 because onDraw translates
	 * the canvas to the ring's center.
	 */
	public void init(int selectColor) {
		Shader s = new SweepGradient(0, 0, mColors, null);  
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);  
        mPaint.setStyle(Paint.Style.STROKE);  
        mPaint.setStrokeWidth(STORK_WIDTH); 
        
        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // color为0时，直接设置画笔颜色为白色（-1为白色）
        if(selectColor==0){selectColor=-1;}
        mCenterPaint.setColor(selectColor);  
        mCenterPaint.setStrokeWidth(5);
        circleBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pick_color);
        circleSelectPoint = new PointF(0, 0);
        // Half the bitmap width, used to center the marker on the touch point.
        circleBitmapRadius = circleBitmap.getWidth()/2;
        Log.d(TAG, " 00 AlarmColorPickerView");
	}
	private final int SPLIT_WIDTH = 0;
    
	public AlarmColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "AlarmColorPickerView");
		mContext = context;
		// 适配
		Integer[] screenSize = Constants.screenSize;
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		// Picks the geometry from the screen size. For example, 1080x1920 gives center 300, so the
		// view measures 600x600 with a 200-wide ring.
		if(screenWidth >= 1080 && screenHeight >= 1920){
			CENTER_X = 300;
			CENTER_Y = 300;
			CENTER_RADIUS =150;
			STORK_WIDTH = 200;
		}else if(screenWidth >= 720 && screenHeight >= 1280){
			CENTER_X = 200;
			CENTER_Y = 200;
			CENTER_RADIUS =100;
			STORK_WIDTH = 150;
		}else{
			CENTER_X = 150;
			CENTER_Y = 150;
			CENTER_RADIUS =60;
			STORK_WIDTH = 90;
		}
	}
	
	private boolean isLightChange = true;
	private byte[]  selectColors = new byte[]{(byte)0xff,0,0};
     
    @Override  
    protected void onDraw(Canvas canvas) {  
    	// Pulls the stroke's centerline in by half its width so the ring's outer edge meets the
    	// view bounds. For example, with center 300 and stroke 200, r = 200 and the ring covers
    	// radii 100 to 300.
    	float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;  
    	canvas.translate(CENTER_X, CENTER_Y);  
        canvas.drawOval(new RectF(-r, -r, r, r), mPaint);  
        canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
        // Coordinates are relative to the translated center. While dragging, the marker is drawn
        // centered on the touch point; otherwise its top-left corner sits at the center.
        if(isMove){
        	canvas.drawBitmap(circleBitmap, circleSelectPoint.x-circleBitmapRadius, circleSelectPoint.y-circleBitmapRadius, mPaint);
        }else{
        	canvas.drawBitmap(circleBitmap, 0, 0, mPaint);
        }
        // While a press that began in the disc is held, a halo is drawn around it: opaque while
        // the finger stays inside, half transparent once it leaves.
        if(mTrackingCenter){
        	int color = mCenterPaint.getColor();
        	mCenterPaint.setStyle(Paint.Style.STROKE);
	    	if(mHighlightCenter){  
	    		mCenterPaint.setAlpha(0xFF);  
	        }else{  
	        	mCenterPaint.setAlpha(0x80);  
	        }
	        canvas.drawCircle(0, 0, CENTER_RADIUS + mCenterPaint.getStrokeWidth(), mCenterPaint);
	        mCenterPaint.setStyle(Paint.Style.FILL);
	        // Setting the saved color also restores the alpha that the halo changed.
	        mCenterPaint.setColor(color);
        }
    }  
     
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        // The measure specs are ignored, so the view is always exactly twice the center
        // coordinates in size.
        setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);    
    }  

    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
    	Log.d(TAG, "  AlarmColorPickerView onTouchEvent");
    	// x and y are relative to the ring's center and drive the angle. x1 and y1 are raw screen
    	// coordinates, because the activity's points are compared against them.
    	float x = event.getX() - CENTER_X;    
        float y = event.getY() - CENTER_Y;  
        float x1 = event.getRawX();
        float y1 = event.getRawY();
        boolean inCenter = (Math.sqrt(x*x + y*y) <= CENTER_RADIUS);
        Log.d(TAG, " 00 AlarmColorPickerView onTouchEvent");
        switch(event.getAction()){  
        	case MotionEvent.ACTION_DOWN: 
        		Log.d(TAG, "00  AlarmColorPickerView ACTION_DOWN");
        		AlarmControlActivity.lightImageButton.setBackgroundResource(R.drawable.light);
        		Log.d(TAG, "01  AlarmColorPickerView ACTION_DOWN");
        		AlarmControlActivity.lightImageIndex = Constants.LIGHT;
                mTrackingCenter = inCenter;
                Log.d(TAG, "01  AlarmColorPickerView ACTION_DOWN");
                // A press inside the disc stops here. Any other press falls through into
                // ACTION_MOVE, so the first touch on the ring already picks a color.
                if (inCenter) {  
                	mHighlightCenter=true;  
                    invalidate();  
                    Log.d(TAG, "02  AlarmColorPickerView ACTION_DOWN");
                    break;
                }
                Log.d(TAG, "  AlarmColorPickerView ACTION_DOWN");
                // 不在中心时按移动继续处理
        	case MotionEvent.ACTION_MOVE:
        		 if(mTrackingCenter){
        			 if(mHighlightCenter != inCenter){  
                     	mHighlightCenter=inCenter;  
                     	invalidate();  
        			 }  
				 } else {
					int colorCircleDistance = getDistance(x1, y1,AlarmControlActivity.colorCirclePoint.x,AlarmControlActivity.colorCirclePoint.y);
					int lightBkDistance = getDistance(x1, y1,AlarmControlActivity.lightBkPoint.x,AlarmControlActivity.lightBkPoint.y);
					// Both distances are taken in screen coordinates. A pick counts only when the
					// touch is outside half the activity's light background radius and inside half
					// its color circle radius, an annulus around the activity's points.
					if ((lightBkDistance > AlarmControlActivity.lightBkRadius /2)
							& (colorCircleDistance < AlarmControlActivity.colorCircleRadius /2)) {
						// While the activity's colorState is true, touches on the ring change
						// nothing, although invalidate still runs.
						if (!AlarmControlActivity.colorState) {
		        			 isMove=true;
		        			 
		        			 this.circleSelectPoint.x=x;
		        			 this.circleSelectPoint.y=y;
		        			 // Converts the angle to a fraction of a turn. For example, a touch
		        			 // straight above the center gives atan2 = -PI/2, so unit = -0.25 + 1
		        			 // = 0.75, between green and yellow.
		        			 float unit = (float)Math.atan2(y, x)/(2*PI);
				             if (unit<0){unit += 1;}
		        			
		        			 this.chooseColor = interpColor(mColors, unit);
		        			 mCenterPaint.setColor(this.chooseColor);  
		        			 
				             
				             // The color multiplies into the alarm drawable's pixels and the
				             // result is set on the activity's image.
				             Drawable d2 = getResources().getDrawable(R.drawable.alarm_close);  
				             d2.setColorFilter(this.chooseColor,PorterDuff.Mode.MULTIPLY);  
				             AlarmControlActivity.alarmImageView.setImageDrawable(d2);
	        			 }
					}else{
						isMove=false; 
					}
					invalidate();
				}  
        		 Log.d(TAG, "  AlarmColorPickerView ACTION_MOVE");
                break;  
        	case MotionEvent.ACTION_UP:
        		// Only a release that ends a ring drag sends a command. A tap that stayed in the
        		// disc just clears the halo.
        		if(isMove){
        			byte[] command = this.getColor(event);
        			wirteLastOneCommand(command, this.chooseColor);
        			
		             Log.d(TAG, "  AlarmColorPickerView color  "+ this.chooseColor);
        			 isMove=false;
        			 invalidate(); 
        		} 
        		if(mTrackingCenter){
    				mTrackingCenter = false;
    				invalidate();
    			}
        		Log.d(TAG, "  AlarmColorPickerView ACTION_UP");
    			break;  
        }
		return true;
    }  
	
	@Override
	protected void onDetachedFromWindow() {
		if (mGradualChangeBitmap != null && !mGradualChangeBitmap.isRecycled()) {
			mGradualChangeBitmap.recycle();
		}
		if(circleBitmap != null && !circleBitmap.isRecycled()){
			circleBitmap.recycle();
		}
		super.onDetachedFromWindow();
	}
	
	/**
	 * Recomputes the color bytes from the event's angle, the same way interpColor does. It returns
	 * three bytes (ff, 00, 00) when unit is 0, and otherwise four bytes: r, g, b, alpha. Callers
	 * must accept both lengths. For example, unit 0.25 gives p = 1.5, so i = 1 (magenta to blue)
	 * with a 0.5 blend, and the bytes are 128, 0, 255, 255.
	 */
	public byte[] getColor(MotionEvent event) {
    	float x = event.getX() - CENTER_X;    
        float y = event.getY() - CENTER_Y;  

        
         float unit = (float)Math.atan2(y, x)/(2*PI);
	     if (unit<0)unit+=1;
         float p = unit * (mColors.length - 1);
         int i = (int)p;
         p -= i;
         byte[] colors = new byte[3];
         
         // After the wrap above, unit lies in [0, 1). It is 0 only for angle 0, a touch on the
         // positive x axis or exactly at the center.
         if (unit<=0)
         {
        	colors[0] = (byte) 0xff;
 			colors[1] = (byte) 0x00;
 			colors[2] = (byte) 0x00;
         }else if (unit>=1)
         {
        	colors[0] = (byte) 0xff;
 			colors[1] = (byte) 0x00;
 			colors[2] = (byte) 0x00;
         }else{
        	 // calculate the color
			int c0 = mColors[i];
            int c1 = mColors[i+1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);
            
            colors = new byte[4];
            colors[0] = (byte) (r & 0xff);
            colors[1] = (byte) (g & 0xff);
            colors[2] = (byte) (b & 0xff);
            colors[3] = (byte) (a & 0xff);
         }
         return colors;
    }
	
	/**
	 * While colorState is true, it retries itself every 50 ms on a Handler bound to the calling
	 * thread. Once colorState is false, it passes the bytes and color to the activity.
	 */
	private void wirteLastOneCommand(final byte[] selectColors,final int color) {
		Log.d(TAG, "AlarmColor wirteLastOneCommand ");
		if(AlarmControlActivity.colorState == true){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					wirteLastOneCommand(selectColors,color);
				}
			}, 50);
		}else{
			Log.d(TAG, "AlarmColor wirteLastOneCommand Start ");
			AlarmControlActivity.alarmControlActivity.setOnAlarmColorSelectListener(selectColors,color);
		}
	}
	
	private int chooseColor;
	/**
	 * Linearly blends the two stops around unit, channel by channel. Values at or below 0 return
	 * the first color, and at or above 1 the last.
	 */
	private int interpColor(int colors[], float unit) {
		
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}
		float p = unit * (colors.length - 1);
		int i = (int)p;
		p -= i;
		 
		// calculate the color
		int c0 = colors[i];
		int c1 = colors[i+1];
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		 
		return Color.argb(a, r, g, b);
	}
	 
	/**
	 * Interpolates from s toward d by p, rounding half up. For example, ave(255, 0, 0.5) = 255 +
	 * round(-127.5) = 255 - 127 = 128.
	 */
	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}
	
	/**
	 * Euclidean distance, with the fraction truncated to int.
	 */
	private int getDistance(float x1, float y1, int x, int y)
	{
		return (int) Math.sqrt(Math.pow(x1 - x, 2) + Math.pow(y1 - y, 2));
	}
	
}
