/*
 * Draws a short diagonal line with a white-to-yellow linear gradient and handles touch the same
 * way as the alarm ring picker, but against SingleControlActivity's static state. While a drag
 * stays inside the activity's allowed annulus and colorState is false, each move interpolates a
 * color from the touch angle. It writes the r, g, b bytes and the color to the "GuniLamp"
 * SharedPreferences and notifies the activity. On release it saves again, waits for colorState to
 * clear, and then tells the activity to send and to save.
 */
package com.dalrelin.gunilamppro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.activity.SingleControlActivity;

public class CTColorPickerView extends View {
	Context mContext;
    //整圆  
    private Paint mPaint;  
    // 中心圆  
    private Paint mCenterPaint; 
    
    private String TAG = "BLEtest";

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
	
    //滑动控制变量
    // 按下状态
    private Boolean  isMove = false ;
    private static final float PI = 3.1415925f;   
    
    //渐变色环参数    
    // 普通状态下的坐标
    private static  int CENTER_X = 130;   
    private static  int CENTER_Y = 130;   
    private static  int CENTER_RADIUS =50;
    private static  int STORK_WIDTH = 100; //渐变色环宽度  
     
    //颜色集  
    private static final int[] mColors = {   
        Color.WHITE, Color.YELLOW };   
     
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
	
	private final int SPLIT_WIDTH = 0;
    
	public CTColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		Integer[] screenSize = Constants.screenSize;
		int screenWidth = screenSize[0];
		int screenHeight = screenSize[1];
		// Same screen-size thresholds as the alarm picker, but with larger centers for the two
		// smaller classes. For example, 720x1280 gives a 480x480 view.
		if(screenWidth >= 1080 && screenHeight >= 1920){
			CENTER_X = 300;
			CENTER_Y = 300;
			CENTER_RADIUS =150;
			STORK_WIDTH = 200;
		}else if(screenWidth >= 720 && screenHeight >= 1280){
			CENTER_X = 240;
			CENTER_Y = 240;
			CENTER_RADIUS =100;
			STORK_WIDTH = 150;
		}else{
			CENTER_X = 180;
			CENTER_Y = 180;
			CENTER_RADIUS =70;
			STORK_WIDTH = 100;
		}
		
		init();
	}
	
	
	private boolean isLightChange = true;
	
    private void init() {
    	// 存储选择的颜色  
        sp = getContext().getSharedPreferences("GuniLamp", Context.MODE_PRIVATE);
        editor = sp.edit();
		// The gradient runs along the same points as the line drawn in onDraw, so the line shows
		// the full white-to-yellow range.
		Shader s = new LinearGradient(10, 10, 100,100,   mColors, null, null); 
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(s);  
        mPaint.setStyle(Paint.Style.STROKE);  
        mPaint.setStrokeWidth(10); 
        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circleSelectPoint = new PointF(0, 0);
	}
	private byte[]  selectColors = new byte[]{(byte)0xff,0,0};
    @Override  
    protected void onDraw(Canvas canvas) {  
    	canvas.drawLine(10, 10, 100 , 100, mPaint);  
    }  
     
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);  
    }  

    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
    	   
    	float x = event.getX() - CENTER_X;    
        float y = event.getY() - CENTER_Y;  
        float x1 = event.getRawX();
        float y1 = event.getRawY();
        boolean inCenter = (Math.sqrt(x*x + y*y) <= CENTER_RADIUS);
        float unit = 0;
        
        switch(event.getAction()){  
        	case MotionEvent.ACTION_DOWN: 
        		// Any press switches the activity's light selection to the cold-light mode.
        		SingleControlActivity.lightImageButton.setBackgroundResource(R.drawable.light);
        		SingleControlActivity.lightImageIndex = Constants.LIGHT_COLD;
                mTrackingCenter = inCenter;
                // A press in the center stops here. Any other press falls through into
                // ACTION_MOVE.
                if (inCenter) {  
                	mHighlightCenter=true;  
                    invalidate();  
                    break;
                }
                // 不在中心时按移动继续处理
        	case MotionEvent.ACTION_MOVE:
        		 if(mTrackingCenter){
        			 if(mHighlightCenter != inCenter){
                     	mHighlightCenter=inCenter;  
                     	invalidate();  
        			 }  
				 } else{
				int colorCircleDistance = getDistance(x1, y1,SingleControlActivity.colorCirclePoint.x,SingleControlActivity.colorCirclePoint.y);
				int lightBkDistance = getDistance(x1, y1,SingleControlActivity.lightBkPoint.x,SingleControlActivity.lightBkPoint.y);
					// The annulus test uses raw screen coordinates against the activity's points.
					// Both distances are computed before the test.
					if ((lightBkDistance > SingleControlActivity.lightBkRadius / 2)
						& (colorCircleDistance < SingleControlActivity.colorCircleRadius / 2)) {
					if (!SingleControlActivity.colorState) {
						isMove = true;
						this.circleSelectPoint.x = x;
						this.circleSelectPoint.y = y;
	
						// Example: a touch straight below the center gives atan2 = PI/2, unit
						// 0.25, and a color 25% of the way from white to yellow.
						unit = (float) Math.atan2(y, x) / (2 * PI);
						if (unit < 0) {
							unit += 1;
						}
						mCenterPaint.setColor(interpColor(mColors, unit));
	
						byte[] command = this.getColor(event);
						// Each byte is widened to a signed int before it is stored, so a 0xff
						// channel is saved as -1.
						this.editor.putInt("sc_r", command[0]);
						this.editor.putInt("sc_g", command[1]);
						this.editor.putInt("sc_b", command[2]);
						this.editor.putInt("sc_color", interpColor(mColors, unit));
						// commit writes synchronously on every move event, before the activity is
						// notified.
						this.editor.commit();
						
						SingleControlActivity.singleControlActivity
								.setOnSingleColorSelectListener();
					}
				}else{
					isMove=false; 
				}
				invalidate();
				} 
                break;  
        	case MotionEvent.ACTION_UP:
        		// Only the end of a ring drag stores, sends and saves. A press in the center only
        		// clears its highlight.
        		if(isMove){
	        			// the saved colour is the one at the release point, as its bytes are
	        			unit = (float) Math.atan2(y, x) / (2 * PI);
	        			if (unit < 0) {
	        				unit += 1;
	        			}
	        			byte[] command = this.getColor(event);
	        			this.editor.putInt("sc_r", command[0]);
	        			this.editor.putInt("sc_g", command[1]);
	        			this.editor.putInt("sc_b", command[2]);
	        			this.editor.putInt("sc_color", interpColor(mColors, unit));
	        			this.editor.commit();
	        			wirteLastOneCommand();
	        			
	    				isMove = false;
	    				
	    				SingleControlActivity.singleControlActivity.setOnSingleColorSelectSaveListener();
	    				invalidate();
        		} 
        		if(mTrackingCenter){
    				mTrackingCenter = false;
    				invalidate();
    			}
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
	 * Polls every 50 ms on a Handler bound to the calling thread until colorState is false, then
	 * asks the activity to send the selection.
	 */
	private void wirteLastOneCommand() {
		Log.d(TAG, "SingleColor wirteLastOneCommand ");
		if(SingleControlActivity.colorState == true){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					wirteLastOneCommand();
				}
			}, 50);
		}else{
			Log.d(TAG, "SingleColor wirteLastOneCommand Start ");
			SingleControlActivity.singleControlActivity.setOnSingleColorSelectListener();
		}
	}
    
	/**
	 * Blends the stops around unit channel by channel. Example: unit 0.5 blends white and yellow
	 * to 255, 255, 128.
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
	 * Returns the three bytes ff, 00, 00 when unit is 0. Otherwise it returns four bytes, r, g, b,
	 * alpha, from the same interpolation as interpColor. Callers read only indices 0 to 2.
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
	 * Linear step from s toward d, rounded, so p = 0 returns s exactly.
	 */
	private int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}
	
	/**
	 * Screen-space distance, truncated to int.
	 */
	private int getDistance(float x1, float y1, int x, int y)
	{
		return (int) Math.sqrt(Math.pow(x1 - x, 2) + Math.pow(y1 - y, 2));
	}

	
}
