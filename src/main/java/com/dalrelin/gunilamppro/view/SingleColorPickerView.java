/*
 * Draws a ring-shaped hue picker with a filled centre disc and a marker image, and turns touches
 * on the ring into a colour. Touch coordinates are shifted so the ring centre is the origin. The
 * angle of the touch, as a fraction of a full turn, is interpolated across mColors to give both an
 * ARGB colour and a byte triple. On each accepted move the colour and its red, green and blue
 * bytes are committed to the "GuniLamp" preferences and the SingleControlActivity is notified; on
 * release the save listener runs and an accepted drag is committed again. Layout sizes live in
 * static fields that each constructor call sets from the screen size.
 */
package com.dalrelin.gunilamppro.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.activity.SingleControlActivity;

public class SingleColorPickerView extends View {
	 private String TAG = "BLEtest";
	 public interface OnColorChangedListener {
	        void colorChanged(int color);
	 }
	 private SharedPreferences sp = null;
	 private SharedPreferences.Editor editor = null;
	 Context mContext;
	 private Boolean isMove = false;
	 
	 /**
	  * These geometry values are static, so every constructor call overwrites them for all
	  * instances. CENTER_X and CENTER_Y also fix the measured size and the origin used by drawing
	  * and touch handling.
	  */
	 private static int CENTER_X = 130;
	 private static int CENTER_Y = 130;
	 private static int CENTER_RADIUS = 50;
	 private static int STORK_WIDTH = 100;
	
	 /**
	  * Single-precision pi, used to turn the atan2 angle into a fraction of a full turn.
	  */
	 private static final float PI = 3.1415925f;
	 private final int SPLIT_WIDTH = 0;
	 /**
	  * The first and last entries of mColors are equal, so fractions 0 and 1 give the same red and
	  * the ring closes without a seam.
	  */
	 private static final int[] mColors;
	 private static final int[] mColors2;
	 static{
		 // 7 colors
		 mColors = new int[] { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF,
		            0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000 };
		 mColors2 = new int[] { 0xFFFFFFFF, 0xFFFFFF00 };
	 }
	 
	 private Paint mPaint;
	 private boolean mTrackingCenter;
	 private boolean mHighlightCenter;
	 private boolean isLightChange = true;
	 private Bitmap circleBitmap;
	 private PointF circleSelectPoint;
	 private float circleBitmapRadius;
	 
	 private byte[] selectColors = {(byte)0xFF, 0,0};

	 
	 public SingleColorPickerView(Context c, AttributeSet attrs) {
		 super(c, attrs);
	     
	        this.mContext = c;
	        
	        // Picks one of three size sets, and both width and height must reach a tier's
	        // threshold: for example 1080x1800 fails the first test and gets the 720x1280 set.
	        int width = Constants.screenSize[0];
	        int height = Constants.screenSize[1];
	        double size = Constants.screenSizeInch;
	        
	        if(width>=1080 && height>=1920){
	        	CENTER_X = 300;
	        	CENTER_Y = 300;
	        	CENTER_RADIUS = 150;
	        	STORK_WIDTH = 200;
	        }else if(width>=720 && height>=1280){
	        	CENTER_X = 200;
	        	CENTER_Y = 200;
	        	CENTER_RADIUS = 100;
	        	STORK_WIDTH = 150;
	        }else{
	        	CENTER_X = 150;
	        	CENTER_Y = 150;
	        	CENTER_RADIUS = 60;
	        	STORK_WIDTH = 90;
	        }
	        
	        init();
	    }
	 
	 //sp 初始化
	 private void init(){
		    sp = getContext().getSharedPreferences("GuniLamp", Context.MODE_PRIVATE);
	        editor = sp.edit();
	         
	        // The sweep gradient is centred at (0,0) because onDraw translates the canvas to the
	        // ring centre before drawing; without that translate the hues would sweep around the
	        // view's corner.
	        Shader s = new SweepGradient(0, 0, mColors, null);
	        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        mPaint.setShader(s);
	        mPaint.setStyle(Paint.Style.STROKE);
	        mPaint.setStrokeWidth(STORK_WIDTH);
	         
	        mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	        // A stored "sc_color" of 0 is treated as nothing saved, so the disc starts white;
	        // otherwise the last picked colour is restored.
	        int re = sp.getInt("sc_color", 0) ;
	        if(re == 0){
	        	mCenterPaint.setColor(Color.WHITE); 
	        }else{
	        	mCenterPaint.setColor(sp.getInt("sc_color", 0)); 
	        }
	        mCenterPaint.setStrokeWidth(5);
	         
	        // load an bitmap
	        circleBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pick_color);
	        circleSelectPoint = new PointF(0f,0f);
	        // Half the marker width, subtracted in onDraw so the image is centred on the touch
	        // point.
	        circleBitmapRadius = circleBitmap.getWidth()/2;
	 }
	 
	 //畫出圓形
	 private Paint mCenterPaint;
	 @Override 
	    protected void onDraw(Canvas canvas) {
	        // The radius is inset by half the stroke so the thick stroke's outer edge meets the
	        // view edge: CENTER_X 200 with stroke 150 gives r = 125, outer edge 200.
	        float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;
	         
	        canvas.translate(CENTER_X, CENTER_Y);
	        RectF rect = new RectF(-r, -r, r, r);
	        canvas.drawOval(rect, mPaint);
	 
	        //畫出中心點
	        canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
	         
	        //畫出圖標中心點
	        if(isMove){
	        	canvas.drawBitmap(circleBitmap, circleSelectPoint.x - circleBitmapRadius, 
	        			circleSelectPoint.y - circleBitmapRadius, mPaint);
	        }else{
	        	canvas.drawBitmap(circleBitmap, 0, 0, mPaint);
	        }
	        
	        // While a press that began on the disc is held, a ring is drawn just outside it. The
	        // ring is opaque while the finger stays inside and half transparent once it slides
	        // out; style and colour are then restored so the next frame fills the disc normally.
	        if (mTrackingCenter) {
	                int c = mCenterPaint.getColor();
	                mCenterPaint.setStyle(Paint.Style.STROKE);
	 
	                if (mHighlightCenter) {
	                    mCenterPaint.setAlpha(0xFF);
	                } else {
	                    mCenterPaint.setAlpha(0x80);
	                }
	                canvas.drawCircle(0, 0,
	                        CENTER_RADIUS + mCenterPaint.getStrokeWidth(),
	                        mCenterPaint);
	                 
	                mCenterPaint.setStyle(Paint.Style.FILL);
	                mCenterPaint.setColor(c);
	        }
	    }
	 
	 @Override 
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // Ignores the parent's measure specs and always asks for a square twice the centre
	        // offset.
	        setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
	    }
	 
	 //觸控事件
	 @Override 
	    public boolean onTouchEvent(MotionEvent event) {
	        // x and y are relative to the ring centre; rawX and rawY are screen coordinates,
	        // compared with the activity's stored points.
	        float x = event.getX() - CENTER_X;
	        float y = event.getY() - CENTER_Y;
	        float rawX = event.getRawX();
	        float rawY = event.getRawY();
	        boolean inCenter = Math.sqrt(x*x + y*y) <= CENTER_RADIUS;
	        float unit = 0;
	        switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	SingleControlActivity.lightImageButton.setBackgroundResource(R.drawable.light);
		            SingleControlActivity.lightImageIndex = Constants.LIGHT;
		            SingleControlActivity.singleControlActivity.setCTSwitch(false);
		            // There is no break when the press is off the disc, so control falls into the
		            // move handling and a tap on the ring picks a colour at once.
		            mTrackingCenter = inCenter;
		            if (inCenter) {
		                mHighlightCenter = true;
		                invalidate();
		                break;
		            }
		            // 不在中心點時，直接當作移動處理
		        case MotionEvent.ACTION_MOVE: 
		            if (mTrackingCenter) {
		                if (mHighlightCenter != inCenter) {
		                    mHighlightCenter = inCenter;
		                    invalidate();
		                }
		            } else {
		                //限制區塊
		                int on = getDistance(rawX, rawY, SingleControlActivity.colorCirclePoint.x, 
		                		SingleControlActivity.colorCirclePoint.y);
		                int off = getDistance(rawX, rawY, SingleControlActivity.lightBkPoint.x, 
		                		SingleControlActivity.lightBkPoint.y);
		                if( ( on < SingleControlActivity.colorCircleRadius/2) &
		                    ( off > SingleControlActivity.lightBkRadius/2) ){
		                	// While SingleControlActivity.colorState is true the move is ignored
		                	// and the marker keeps its last position.
		                	if(!SingleControlActivity.colorState){
			                	 isMove = true;
			                	 circleSelectPoint.x = x;
			                	 circleSelectPoint.y = y;
					             // atan2 returns -pi..pi. Dividing by 2*PI and adding 1 to
					             // negatives maps it to 0..1, turning clockwise on screen from the
					             // positive x axis; a touch straight below the centre gives 0.25.
					             unit = (float)Math.atan2(y, x)/(2*PI);
					             if (unit < 0) {
					                 unit += 1;
					             }
					             mCenterPaint.setColor(interpColor(mColors, unit));
					             // The bytes are recomputed from the same event, so they match
					             // this angle. They are stored as signed ints, so a 0xFF byte is
					             // saved as -1.
					             byte[] command = getColor(event);
					             editor.putInt("sc_r", command[0]);
							     editor.putInt("sc_g", command[1]);
							     editor.putInt("sc_b", command[2]);
							     editor.putInt("sc_color", interpColor(mColors, unit));
							     editor.commit();
							     SingleControlActivity.singleControlActivity.setOnSingleColorSelectListener();
		                	}
		                }else{
		                	isMove = false;
		                }
		                invalidate();
		            }
		            break;
		        case MotionEvent.ACTION_UP:
		        	// The save listener runs on every release, including presses that began on the
		        	// disc or never passed the region test.
		        	SingleControlActivity.singleControlActivity.setOnSingleColorSelectSaveListener();
		        	// Only a release after an accepted move repeats the commit, using the release
		        	// position, and then hides the marker.
		        	if(isMove){
				        //get r g b 
				        byte[] command = getColor(event);
				        unit = (float)Math.atan2(y, x)/(2*PI);
				        if (unit < 0) {
				            unit += 1;
				        }
				        editor.putInt("sc_r", command[0]);
					    editor.putInt("sc_g", command[1]);
					    editor.putInt("sc_b", command[2]);
					    editor.putInt("sc_color", interpColor(mColors, unit));
					    editor.commit();
					    isMove = false;
		                invalidate();
		        	}
		            if (mTrackingCenter) {
		                mTrackingCenter = false;   // so we draw w/o halo
		                invalidate();
		            }
		            break;
	        }
	        return true;
	    } 
	 
	 //清除記憶體
	 @Override
	    protected void onDetachedFromWindow() {
	            // Frees the bitmaps' pixel memory when the view leaves the window; the null and
	            // isRecycled checks skip bitmaps that are missing or already freed.
	            if (mGradualChangeBitmap != null && !mGradualChangeBitmap.isRecycled()) {
	                mGradualChangeBitmap.recycle();
	            }
	            if(circleBitmap != null && !circleBitmap.isRecycled()){
	            	circleBitmap.recycle();
	            }
	 
	            super.onDetachedFromWindow();
	    }
	 
	 //最新指令
		private void wirteLastOneCommand(){
			//如果指令還在輸出中，那就要再等一下
			Log.d(TAG, "SingleColor wirteLastOneCommand ");
			// Re-checks colorState every 50 ms through a Handler on the calling thread's looper,
			// and calls the save listener once the flag is false.
			if(SingleControlActivity.colorState){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
		            @Override
		            public void run() {
		            	wirteLastOneCommand();
		            }
		        }, 50);
			}else{
				Log.d(TAG, "SingleColor wirteLastOneCommand Start ");
				SingleControlActivity.singleControlActivity.setOnSingleColorSelectSaveListener();
			}
		}
	    //--------------------------- 色球的輔助函數 begin ----------------------------
		private Bitmap mGradualChangeBitmap; 
	    /**
	     * Values at or beyond either end are clamped to the first or last colour, which also keeps
	     * i+1 inside the array. For 7 colours and unit 0.25, p = 1.5, so i = 1 and the result is
	     * halfway between colors[1] and colors[2], giving 0xFF8000FF.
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
	 
	        // now p is just the fractional part [0...1) and i is the index
	        int c0 = colors[i];
	        int c1 = colors[i+1];
	        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	        int r = ave(Color.red(c0), Color.red(c1), p);
	        int g = ave(Color.green(c0), Color.green(c1), p);
	        int b = ave(Color.blue(c0), Color.blue(c1), p);
	 
	        return Color.argb(a, r, g, b);
	    }
	        
	    //取得中間色
	    public byte[] getColor(MotionEvent event){
	    	float x = event.getX() - CENTER_X;
	        float y = event.getY() - CENTER_Y;
	        float unit = (float)Math.atan2(y, x)/(2*PI);
	        if (unit < 0) {
	            unit += 1;
	        }
	        byte[] re;
	        if (unit <= 0) {
	        	re = new byte[] {(byte) 0xFF,0,0};
	        	return re;
	        }
	        if (unit >= 1) {
	        	re = new byte[] {(byte) 0xFF,0,0};
	        	return re;
	        }
	         
	        float p = unit * (mColors.length - 1);
	        int i = (int)p;
	        p -= i;
	        // now p is just the fractional part [0...1) and i is the index
	        int c0 = mColors[i];
	        int c1 = mColors[i+1];
	        Log.i(TAG, "c0 = "+c0+" c1 = "+c1+" p = "+(int)p);
	        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
	        int r = ave(Color.red(c0), Color.red(c1), p);
	        int g = ave(Color.green(c0), Color.green(c1), p);
	        int b = ave(Color.blue(c0), Color.blue(c1), p);
	        Log.i(TAG, "Color red = "+Color.red(c0)+"color red 2 = "+Color.red(c1)+" p = "+p);
	        Log.i(TAG, "r="+(byte)(r&0xFF));
	        re = new byte[] {(byte)(r&0xFF),(byte)(g&0xFF),(byte)(b&0xFF),(byte)(a&0xFF)};
	        
	        return re;
	    }
	 
	    //取得中間色
	    private int ave(int s, int d, float p) {
	    	Log.i(TAG, "S = "+s+"round p*(d-s) = "+Math.round(p*(d-s)));
	        return s + Math.round(p*(d - s));
	    }
	     
	    /**
	     * Euclidean distance truncated to an int, so 9.9 pixels counts as 9 in the region tests.
	     */
	    private int getDistance(float x1, float y1, int x, int y){
	    	float distance = (float) Math.sqrt(Math.pow((x1 - x), 2) + Math.pow((y1 - y), 2));
	    	return (int)distance;
	    }
	    //--------------------------- 色球的輔助函數 end ----------------------------
}
