/*
 * Draws a vertical bar shading from white at the top to yellow at the bottom, and turns the height
 * of a touch into a colour-temperature value. The touch's y divided by the view height gives a
 * fraction that is interpolated between the two colours. The blue channel of the result becomes
 * "cold" and its complement "warm". While a drag stays within the bar's width, the RGB, cold and
 * warm bytes are committed to the "GuniLamp" preferences and the SingleControlActivity is told; on
 * release the save listener runs and an accepted drag is committed once more.
 */
package com.dalrelin.gunilamppro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.activity.SingleControlActivity;

public class SingleColorSlider extends View {
	 
	 public interface OnColorChangedListener {
		 void onColorChanged(View v, int oldColor);
		 void onColorPicked(View v, int color);
	 }
	 private SharedPreferences sp = null;
	 private SharedPreferences.Editor editor = null;
	 Context mContext;
	 
	 /**
	  * Static, so the size chosen by the latest constructor call applies to every instance.
	  */
	 private static int CENTER_X = 130;
	 private static int CENTER_Y = 130;
	 private static int CENTER_RADIUS = 50;
	 private static int STORK_WIDTH = 100;
	
	 
	 private final int SPLIT_WIDTH = 0;
	 
	 private static final int[] mColors;
	 static{
		 // Only two endpoints: white (blue 255) at the top and yellow (blue 0) at the bottom, so
		 // the blue channel runs from cold to warm along the bar.
		 mColors = new int[] {0xFFFFFFFF, 0xFFFFFF00};
	 }
	 
	 private Paint mPaint;
	 private boolean mTrackingCenter;
	 private boolean mHighlightCenter;
	 private int mColor1;
	 private int mColor2;
	 
	 private Bitmap circleBitmap;
	 private Boolean isMove=false;
	 private PointF circleSelectPoint;
	 private float circleBitmapRadius;
	 
	 
	 public SingleColorSlider(Context c, AttributeSet attrs) {
	        super(c, attrs);
	        this.mContext = c;
	        int width = Constants.screenSize[0];
	        int height = Constants.screenSize[1];
	       
	        // Same three-tier screen-size test as the ring picker, with larger centre values on
	        // the middle and small tiers.
	        if(width>=1080 && height>=1920){
	        	CENTER_X = 300;
	        	CENTER_Y = 300;
	        	CENTER_RADIUS = 150;
	        	STORK_WIDTH = 200;
	        }else if(width>=720 && height>=1280){
	        	CENTER_X = 240;
	        	CENTER_Y = 240;
	        	CENTER_RADIUS = 100;
	        	STORK_WIDTH = 150;
	        }else{
	        	CENTER_X = 180;
	        	CENTER_Y = 180;
	        	CENTER_RADIUS = 70;
	        	STORK_WIDTH = 100;
	        }
	        
	        init();
	    }
	 private final int WIDTH = 100;
	 private final int HEIGHT = 500;
	 
	 void init(){
		 sp = getContext().getSharedPreferences("GuniLamp", Context.MODE_PRIVATE);
	     editor = sp.edit();
		 mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		 mPaint.setStyle(Paint.Style.FILL);
		 
		 mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        // re is fixed at 0, so the centre paint always starts white.
	        int re = 0;
	        if(re == 0){
	        	mCenterPaint.setColor(Color.WHITE); 
	        }else{
	        	mCenterPaint.setColor(re); 
	        }
	        mCenterPaint.setStrokeWidth(5);
	         
	        // load an bitmap
	        circleBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pick_color);
	        circleSelectPoint = new PointF(0f,0f);
	        circleBitmapRadius = circleBitmap.getWidth()/2;  
	 }
	 
	 private Paint mCenterPaint;
	 @Override 
	    protected void onDraw(Canvas canvas) {
		 	// The gradient is rebuilt every frame from the current height, so it always spans the
		 	// full bar after a resize; CLAMP holds the end colours beyond that span.
		 	Shader s = new LinearGradient(0, 0, 0, getHeight(), mColors,  
                    null, Shader.TileMode.CLAMP);  
			mPaint.setShader(s);
		 	canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		 	// The marker appears only during an accepted drag and is centred on the last touch
		 	// point using half its width.
		 	if(isMove){
	        	canvas.drawBitmap(circleBitmap, circleSelectPoint.x - circleBitmapRadius, 
	        			circleSelectPoint.y - circleBitmapRadius, mPaint);
	        }
	    }
	 
	 /**
	  * Preferred size used under wrap_content and as the cap under AT_MOST; both are 0 unless set
	  * from outside.
	  */
	 public int defaultHeight;
	 public int defaultWidth; 
	 
	 @Override
	 protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		 
	        int width = measuredWidth(widthMeasureSpec);
	        int height = measureHeight(heightMeasureSpec);
	        setMeasuredDimension(width, height);
	    }
	 private int measuredWidth(int widthSpec) {  
         return measureSize(defaultWidth, widthSpec);  
     }  
	 private int measureHeight(int heightSpec) {  
		 return measureSize(defaultHeight, heightSpec);  
	 } 
	 
	 /**
	  * EXACTLY takes the parent's size, AT_MOST takes the smaller of default and limit, and
	  * UNSPECIFIED keeps the default: a default of 0 under AT_MOST 600 gives 0.
	  */
	 private int measureSize(int defaultSpec, int measureSpec) {  
		 int result = defaultSpec;//默认的就是wrap_content情况  
	        
         int specMode = MeasureSpec.getMode(measureSpec);  
         int specSize = MeasureSpec.getSize(measureSpec);  
         if(specMode == MeasureSpec.EXACTLY){  
             //精确模式，一般就是按照实际值,match_parent、也可能指定值  
             result = specSize;  
         } else {  
             if (specMode == MeasureSpec.AT_MOST) {  
                 //如果是最大值,那么应该取spec与默认scpec的最小值  
                 //如果是wrap_content，那么会根据实际值而变  
                 result = Math.min(defaultSpec, specSize);  
             }  
         }  
         return result;  
	 }
	 
	 
	 @Override 
	    public boolean onTouchEvent(MotionEvent event) {
	        float x = event.getX();
	        float y = event.getY();
	        float unit = 0;
	        switch (event.getAction()) {
	        // A press alone picks nothing; only ACTION_MOVE sets isMove, so a tap without movement
	        // leaves the stored values unchanged.
	        case MotionEvent.ACTION_DOWN:
	        	SingleControlActivity.singleControlActivity.setCTSwitch(true);
	        	break;
	        case MotionEvent.ACTION_UP:
	        	SingleControlActivity.singleControlActivity.setOnSingleCTSaveListener();
	        	if(isMove){
	        		isMove = false;
		        	unit = y/(float)getHeight();
		            // The release position is converted again and committed. Indices 4 and 5 are
		            // cold and warm, stored as signed ints, so 255 is saved as -1.
		            byte[] command = getColor2(event);
					editor.putInt("sc_r", command[0]);
				    editor.putInt("sc_g", command[1]);
				    editor.putInt("sc_b", command[2]);
				    editor.putInt("sc_cold", command[4]);
				    editor.putInt("sc_warm", command[5]);
				    editor.commit();
				    invalidate();
	        	}
	        	break;
	        case MotionEvent.ACTION_MOVE:
	        	unit = y/(float)getHeight();
	        	// Only the horizontal position is checked, so a drag above or below the bar still
	        	// counts and getColor2 clamps it to the end values.
	        	if(x<0 || x>getWidth())
	        	{
	        		isMove = false;
	        	}
	        	else
	        	{
	        		// While SingleControlActivity.colorState is true, moves are ignored and the
	        		// marker keeps its last point.
	        		if(!SingleControlActivity.colorState){
		        		    isMove = true;
		        		    circleSelectPoint.x = x;
		                	circleSelectPoint.y = y;
		                	byte[] command = getColor2(event);
							editor.putInt("sc_r", command[0]);
						    editor.putInt("sc_g", command[1]);
						    editor.putInt("sc_b", command[2]);
						    editor.putInt("sc_cold", command[4]);
						    editor.putInt("sc_warm", command[5]);
						    editor.commit();
					 	    SingleControlActivity.singleControlActivity.setOnSingleCTSelectListener();
		        	}
	        	}
	        	invalidate();
            break;
	        }
	        return true;
	        
	    } 
	 private OnColorChangedListener mListener;
	 
	    public void setColors(int c1, int c2) {
	        mColor1 = c1;
	        mColor2 = c2;
	        invalidate();
	    }
	     
	    public void setOnColorChangedListener(OnColorChangedListener l) {
	        mListener = l;
	    }
	     
	    /**
	     * Moves from s toward d by a rounded fraction p: s 255, d 0, p 0.5 gives 128.
	     */
	    private int ave(int s, int d, float p) {
	        return s + java.lang.Math.round(p*(d - s));
	    }
	 
	    /**
	     * Interpolates straight from the first entry to the last, using unit as the weight and
	     * skipping any middle entries; values outside 0..1 are clamped to the ends.
	     */
	    private int interpColor(int colors[], float unit) {
	        if (unit <= 0) {
	            return colors[0];
	        }
	        if (unit >= 1) {
	            return colors[colors.length - 1];
	        }
	         
	        float p = unit;
	        int c0 = colors[0];
	        int c1 = colors[colors.length - 1];
	        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	        int r = ave(Color.red(c0), Color.red(c1), p);
	        int g = ave(Color.green(c0), Color.green(c1), p);
	        int b = ave(Color.blue(c0), Color.blue(c1), p);
	 
	        return Color.argb(a, r, g, b);
	    }
	    
	    /**
	     * Inside 0..1, cold follows the blue channel but snaps to 255 above 230 and to 0 below 25,
	     * and warm is 255 minus cold. For unit 0.05, b = 255 + round(-12.75) = 242, so cold is 255
	     * and warm is 0.
	     */
	    private byte[] getColor(int colors[], float unit) {
	        if (unit <= 0) {
	        	return new byte[] {(byte) (0xFF),(byte) (0xFF),(byte) (0x00),0x00,(byte) (0xFF),(byte) (0x00)};
	        }
	        if (unit >= 1) {
	        	return new byte[] {(byte) (0xFF),(byte) (0xFF),(byte) (0xFF),0x00,0x00,(byte) (0xFF)};
	        }
	         
	        float p = unit;
	        int c0 = colors[0];
	        int c1 = colors[colors.length - 1];
	        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	        int r = ave(Color.red(c0), Color.red(c1), p);
	        int g = ave(Color.green(c0), Color.green(c1), p);
	        int b = ave(Color.blue(c0), Color.blue(c1), p);
	        int cold = b;
	        if(cold>230){
	        	cold = 255;
	        }else if(cold<25){
	        	cold = 0;
	        }
	        int warm = 255-cold;
	        Log.i("tag","cold="+cold+"warm="+warm);
	        return new byte[] {(byte) (r&0xFF),(byte) (g&0xFF),(byte) (b&0xFF),(byte) (a&0xFF),(byte) (cold&0xFF),(byte) (warm&0xFF)};
	    }
	    
	    /**
	     * y over the view height is 0 at the top and 1 at the bottom. At or past the top it
	     * returns white with cold 255; at or past the bottom it returns yellow with warm 255. In
	     * between, cold is the blue channel with no snapping: halfway down gives b = 128, so cold
	     * is 128 and warm is 127. The byte order is r, g, b, alpha, cold, warm; alpha is 0 at the
	     * ends but 255 in between, since both colours are opaque.
	     */
	    public byte[] getColor2(MotionEvent event) {
	   	 
	   	    float x = event.getX();
	        float y = event.getY();
	        float unit = y / (float)getHeight();

	        if (unit <= 0) {
	        	return new byte[] {(byte) (0xFF),(byte) (0xFF),(byte) (0xFF),0x00,(byte) (0xFF),(byte) (0x00)};
	        }
	        if (unit >= 1) {
	        	return new byte[] {(byte) (0xFF),(byte) (0xFF),(byte) (0x00),0x00,(byte) (0x00),(byte) (0xFF)};
	        }
	        
	        float p = unit;
	        int c0 = mColors[0];
	        int c1 = mColors[mColors.length - 1];
	        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	        int r = ave(Color.red(c0), Color.red(c1), p);
	        int g = ave(Color.green(c0), Color.green(c1), p);
	        int b = ave(Color.blue(c0), Color.blue(c1), p);
	        
	        int cold = b;
	        int warm = 255-cold;
	   		return new byte[] {(byte) (r&0xFF),(byte) (g&0xFF),(byte) (b&0xFF),(byte) (a&0xFF),(byte) (cold&0xFF),(byte) (warm&0xFF)};
	   }
}
