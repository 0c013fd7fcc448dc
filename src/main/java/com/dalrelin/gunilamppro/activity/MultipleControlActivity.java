/*
 * Drives a group of Bluetooth lamps from a single screen. The screen binds LowEnergyService and
 * connects every device of the chosen group one at a time, then writes a password check and an
 * initial command. After that, it turns the light button, seek bars, color picker callbacks,
 * notification broadcasts and phone flips into byte commands. Each command is written to every
 * device in turn. The fields bluetoothState, commandState, atCommand, deviceAddress and
 * groupDeviceIndex form one state machine shared by all these paths. Each GATT broadcast moves the
 * machine one device further, so commands from the controls start only when it is connected and
 * idle. Swiping the pager disconnects the current group device by device, stores its settings in
 * Constants.multipleGroupList and connects the newly shown group.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.model.MultipleGroup;
import com.dalrelin.gunilamppro.view.MultipleColorPickerView;
import com.dalrelin.gunilamppro.view.MultipleColorSlider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click and accelerometer listener, so onClick and onSensorChanged are shared
 * entry points that dispatch on view id and sensor type.
 */
public class MultipleControlActivity extends Activity implements OnClickListener, SensorEventListener {

	//=======Normal
	private String TAG = "BLEtest";

	/**
	 * Static reference to the live instance, assigned in onWindowFocusChanged rather than
	 * onCreate, so it is set only once the window has gained focus.
	 */
	public static MultipleControlActivity multipleControlActivity;
	/**
	 * Pixel width and height copied from Constants when the instance is built; onCreate compares
	 * them against 1080x1920 and 720x1280 to choose hard-coded view sizes.
	 */
	int width = Constants.screenSize[0];
    int height = Constants.screenSize[1];
    double screenSize = Constants.screenSizeInch;
	/**
	 * These constants feed three separate fields: bluetoothState, commandState and reasonState.
	 * Some names share a number: STATE_DISCONNECTING and STATE_VIVIDNESS are both 4,
	 * STATE_CHANGE_NAME and STATE_COLOR both 6, and STATE_CONNECTED, STATE_CHANGE and
	 * STATE_TIMEOUT all 2. A constant's meaning therefore depends on which field it is compared
	 * with.
	 */
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_DISCONNECTING = 4;
	private static final int STATE_BRIGHTNESS = 3;
	private static final int STATE_VIVIDNESS = 4;
	private static final int STATE_CHANGE_NAME = 6;
	private static final int STATE_LIGHTMODE = 5;
	private static final int STATE_COLOR = 6;
	private static final int STATE_INIT = 7;
	private static final int STATE_CT = 8;
	/**
	 * Face-up and face-down tracking for onSensorChanged, held in flipState, so a flip sends a
	 * command once instead of on every sensor event.
	 */
	private static final int FLIP_IDLE = 0;
	private static final int FLIP_UP = 1;
	private static final int FLIP_DOWN = 2;
	/**
	 * Values used by commandState (verify, change) and reasonState (verify, cancel, reconnect),
	 * alongside the connection states below.
	 */
	private static final int STATE_VERIFY = 1;
	private static final int STATE_CHANGE = 2;
	private static final int STATE_WRITING = 3;
	private static final int STATE_CANCEL = 4;
	private static final int STATE_RECONNECT = 5;
	private static final int STATE_TIMEOUT = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_IDLE = 0;
    private static final int STATE_ERROR = 1;

    //=======LightView
    public static Point colorCirclePoint;      //圖形中心點的座標
    /**
     * Filled in onWindowFocusChanged from the background image's on-screen position, using
     * getCircleLocation to find the middle of its bounds.
     */
    public static Point lightBkPoint;        //圖形中心點的座標
    /**
     * Holds the color picker's full view height, not half of it; lightBkRadius likewise holds the
     * light background's height.
     */
    public static int colorCircleRadius;   //圖形的高度
    public static int lightBkRadius;   //圖形的高度
	
	//=======UI面板
	private ImageButton backImageButton;
	private MultipleColorSlider colorSlider;
	/**
	 * Static so the current button can be reached through the class; its background shows the
	 * current light or CT mode image.
	 */
	public static ImageButton lightImageButton;
	private ImageView lightImageView;
	private EditText nameEditText;
	private SeekBar brightnessSeekBar;
	private SeekBar vividnessSeekBar;
	private TextView vividnessText;
	private Button selectButton;
	private MultipleColorPickerView multipleColorSelect;
	private Button setNameButton;
	private ViewPager selectViewPager;
	/**
	 * Index into lightImageChangeArray, loaded from the group and advanced by each tap on the
	 * light button while CT is off.
	 */
	public static Integer lightImageIndex;
	/**
	 * Static and initialised once, so it keeps its value across instances of this activity within
	 * one process; it indexes CTImageChangeArray while CT is on.
	 */
	public static Integer CTImageIndex = 0;
	/**
	 * True from the moment a color or CT command is started until its last device write completes
	 * or a write fails; also reset when window focus changes.
	 */
	public static boolean colorState;
	/**
	 * Indexed by lightImageIndex; the click handler wraps the index back to Constants.LIGHT once
	 * it passes Constants.LIGHT_OFF.
	 */
	private Integer[] lightImageChangeArray = { 
			R.drawable.light,
			R.drawable.light_warm, 
			R.drawable.light_cold,
			R.drawable.light_off
										};
	/**
	 * Indexed by CTImageIndex; the click handler wraps it back to Constants.CT_WARM once it passes
	 * Constants.CT_OFF.
	 */
	private Integer[] CTImageChangeArray = { 
			R.drawable.light_warm, 
			R.drawable.light_cold,
			R.drawable.light_off
										};
	//=======Light View
	private FrameLayout framelayout ;
	
	//=======廣播
	private NotificationReceiver nReceiver;
	
	//=======SharedPreference
	private SharedPreferences sp = null;
	/**
	 * Separate preference file that saveList writes the Base64 serialized lists into.
	 */
	private SharedPreferences preferences;
	private Editor editor = null;
	private Context context = null;
	/**
	 * Three color bytes in red, green, blue order, replaced by the group's stored RGB on load and
	 * by each picked color; scaled by vividnessPro when commands are built.
	 */
	private byte[] rgb = {(byte)0xff,(byte)0xff,(byte)0xff};
	/**
	 * Five bytes ordered warm, cold, red, green, blue, matching the array the back button builds;
	 * setLightControlIndex reads indexes 0 to 3 when CT is on.
	 */
	private byte[] publicWarmCold = {(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
	/**
	 * Cached copies of the sc_warm, sc_cold, sc_r, sc_g and sc_b preferences; they are re-read
	 * before the CT commands and light-button commands that use them.
	 */
	private byte warm;
	private byte cold;
	private byte red;
	private byte blue;
	private byte green;
	/**
	 * The Pro values are what commands are built from, kept in 0 or 3..255; vividness and
	 * brightness hold the raw seek bar progress that is stored back into the group.
	 */
	private int vividnessPro = 128;
	private int brightnessPro = 128;
	private int vividness = 128;
	private int brightness = 128;
	
	//=======bluetooth
	private List<View> viewList = new ArrayList<View>();
	private List<String> deviceNameList = new ArrayList<String>();
	private LayoutInflater layoutInflater = null;
	/**
	 * Static and non-null only while bound; every unbind sets it to null first, so the null check
	 * doubles as a "bound" flag for the next unbind.
	 */
	private static LowEnergyService bluetoothService = null;
	private int selectColor;

	/**
	 * currectGroupIndex is the group whose devices are connected or being connected;
	 * chooseGroupIndex is the page the pager shows. They differ while a disconnect is running, and
	 * the disconnect handler then switches to chooseGroupIndex.
	 */
	private int currectGroupIndex = 0;
	private int chooseGroupIndex = 0;
	/**
	 * Milliseconds waited between one device's broadcast and the next connect, disconnect or write
	 * step.
	 */
	private int delaytime = 80;
	/**
	 * Address of the device with an outstanding request. Connect, disconnect and write start only
	 * when it is null, and each broadcast handler clears it only if the broadcast's address equals
	 * it.
	 */
	private String deviceAddress;
	private ProgressDialog progress;
	/**
	 * Carries the 30 second connect timeout; it is cleared when the password check starts, when a
	 * connect fails, or when the user cancels.
	 */
	private Handler connectHandler = null;
	/**
	 * Set once the password check succeeds; the next completed brightness write then chains a
	 * vividness write, and the completed vividness write clears it.
	 */
	private boolean initialLamp = false;
	/**
	 * Bytes being written to every device of the group; non-null means a command is in flight, and
	 * each write handler sets it to null when the last device has acknowledged.
	 */
	private byte[] atCommand = null;
	/**
	 * When gen2Command is true after a light-mode write completes, extraAtCommand is written to
	 * the whole group as a second light-mode command.
	 */
	private byte[] extraAtCommand = null;
	private boolean gen2Command = false;
	private MultipleGroup multipleGroup;
	/**
	 * Devices of the group being connected, taken from Constants.multipleGroupList at bind time;
	 * groupDeviceIndex walks it and groupDeviceSize marks the end of each pass.
	 */
	private List<BlueToothDevice> groupDeviceSet;
	private int groupDeviceSize = 0;
	private int groupDeviceIndex = 0;
	/**
	 * Connection phase: idle, connecting, connected, writing or disconnecting. A command from any
	 * control is started only when this is STATE_CONNECTED.
	 */
	private int bluetoothState= STATE_IDLE;
	/**
	 * Kind of command in flight; the GATT write handler uses it to choose what happens once the
	 * last device acknowledges.
	 */
	private int commandState = 0;
	/**
	 * Picks the toast shown by sendScreenMessage, which then resets it to STATE_IDLE.
	 */
	private int reasonState = 0;
	/**
	 * CT_ON selects CTImageChangeArray and the warm/cold commands; CT_OFF and CT_STATE_IDLE both
	 * select lightImageChangeArray and the RGB commands.
	 */
	private int CTState = 0;
	private int flipState= 0;
	/**
	 * Its bytes follow the first byte of Constants.COMMAND_Connect_Device_44 in the verification
	 * command, so a 4-character password gives a 5-byte command.
	 */
	private String savePassword;
	private String groupName;
	private final static int CT_ON=1;
	private final static int CT_OFF=2;
	private final static int CT_STATE_IDLE = 0;
	
	//=======SensorManager
	private SensorManager mSensorManager;
	
	//=======Screen message
	private Handler messagehandler =  new Handler(){   
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);   
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiple_control);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		//SharePreferences
		context = this;
    	// Preferences holding the password and the sc_* color values read by the CT and flip
    	// commands.
    	sp = context.getSharedPreferences("GuniLamp", 0);
        preferences = getSharedPreferences("listCache", 0);
		editor = sp.edit();
		savePassword = sp.getString("password", "0000");
		
		//取得群組資料
		chooseGroupIndex = getIntent().getIntExtra("multipleIndex", 0);
		// chooseGroupIndex comes from the intent extra, defaulting to 0; List.get throws if the
		// index is outside Constants.multipleGroupList.
		multipleGroup = Constants.multipleGroupList.get(chooseGroupIndex);
	    lightImageIndex = multipleGroup.getGroupLight();
	    vividness = multipleGroup.getGroupVividness();
	    brightness = multipleGroup.getGroupBrightness();
	    selectColor = multipleGroup.getGroupColor();
	    rgb = multipleGroup.getGroupRGB();
	    publicWarmCold=multipleGroup.getGroupWarmCold();
	    CTState=multipleGroup.getCTState();
	    
	    //修正亮度與舞光的亮度值
        brightnessPro=(int) (2.55*(Math.pow((10),((brightness+(255-brightness)*80/255)*1.0-1.0)/84-1.0)));
        if (brightnessPro > 255) {
        	brightnessPro = 255;
        } else if (brightnessPro < 3) {
        	brightnessPro = 0;
        }
        // Same curve as brightnessPro, applied to the stored vividness.
        vividnessPro=(int) (2.55*(Math.pow((10),((vividness+(255-vividness)*80/255)*1.0-1.0)/84-1.0)));
        if (vividnessPro > 255) {
        	vividnessPro = 255;
        } else if (vividnessPro < 3) {
        	vividnessPro = 0;
        }
        
	    //UI控制元件
		backImageButton = (ImageButton) findViewById(R.id.ibtn_back);	
		nameEditText = (EditText)findViewById(R.id.edt_sc_lamp_name);	
		vividnessText = (TextView)findViewById(R.id.vividness_text);	
		brightnessSeekBar = (SeekBar)findViewById(R.id.skb_brightness);	
	    vividnessSeekBar = (SeekBar)findViewById(R.id.skb_vividness);	
	    setNameButton = (Button)findViewById(R.id.btn_set_name);
		multipleColorSelect = (MultipleColorPickerView) findViewById(R.id.color_select);	

	//廣播
	nReceiver = new NotificationReceiver();
	// Listens for the action carrying a "command" extra that NotificationReceiver turns into dance
	// or off commands; unregistered in onDestroy.
	IntentFilter filter = new IntentFilter();
	filter.addAction("com.dalrelin.gunilamppro.activity.NOTIFICATION_LISTENER_EXAMPLE");
	registerReceiver(nReceiver,filter);	
	
	//綁定manger
	mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	
	// Picks fixed pixel sizes for the light button, its background and the color slider from the
	// screen resolution read out of Constants; smaller screens fall to the last branch.
	if(width >= 1080 && height >= 1920){//螢幕1920*1080
		framelayout = (FrameLayout)findViewById(R.id.framelayout);
		lightImageButton = (ImageButton)findViewById(R.id.lightImageView);	
		lightImageView = (ImageView) findViewById(R.id.light_bk);	
		colorSlider = (MultipleColorSlider) findViewById(R.id.color_slider);
		FrameLayout.LayoutParams set_lightImageButton=new FrameLayout.LayoutParams(126,175);
			set_lightImageButton.gravity = Gravity.CENTER;
		FrameLayout.LayoutParams set_lightImageView=new FrameLayout.LayoutParams(310,310);
			set_lightImageView.gravity = Gravity.CENTER;
		FrameLayout.LayoutParams set_colorSlider=new FrameLayout.LayoutParams(100,600);
			set_colorSlider.setMargins(50, 0, 0, 0);
		lightImageButton.setLayoutParams(set_lightImageButton);
		lightImageView.setLayoutParams(set_lightImageView);
		colorSlider.setLayoutParams(set_colorSlider);
		// Views are removed and re-added so the FrameLayout draws the background first, then the
		// button on top, then the slider, since later children are drawn above earlier ones.
		framelayout.removeView(lightImageButton);
		framelayout.removeView(lightImageView);
		framelayout.removeView(colorSlider);
		framelayout.addView(lightImageView,set_lightImageView);
		framelayout.addView(lightImageButton,set_lightImageButton);
		framelayout.addView(colorSlider,set_colorSlider);
	}else if(width >= 720 && height >= 1280){//螢幕1280*720
		framelayout = (FrameLayout)findViewById(R.id.framelayout);
		lightImageButton = (ImageButton)findViewById(R.id.lightImageView);	
		lightImageView = (ImageView) findViewById(R.id.light_bk);	
		colorSlider = (MultipleColorSlider) findViewById(R.id.color_slider);
		FrameLayout.LayoutParams set_lightImageButton=new FrameLayout.LayoutParams(78,108);
			set_lightImageButton.gravity = Gravity.CENTER;
		FrameLayout.LayoutParams set_lightImageView=new FrameLayout.LayoutParams(195,195);
			set_lightImageView.gravity = Gravity.CENTER;
		FrameLayout.LayoutParams set_colorSlider=new FrameLayout.LayoutParams(60,400);
			set_colorSlider.setMargins(40, 0, 0, 0);
		lightImageButton.setLayoutParams(set_lightImageButton);
		lightImageView.setLayoutParams(set_lightImageView);
		colorSlider.setLayoutParams(set_colorSlider);
		framelayout.removeView(lightImageButton);
		framelayout.removeView(lightImageView);
		framelayout.removeView(colorSlider);
		framelayout.addView(lightImageView,set_lightImageView);
		framelayout.addView(lightImageButton,set_lightImageButton);
		framelayout.addView(colorSlider,set_colorSlider);
	}else{
		framelayout = (FrameLayout)findViewById(R.id.framelayout);
		lightImageButton = (ImageButton)findViewById(R.id.lightImageView);	
		lightImageView = (ImageView) findViewById(R.id.light_bk);	
		colorSlider = (MultipleColorSlider) findViewById(R.id.color_slider);
		FrameLayout.LayoutParams set_lightImageButton=new FrameLayout.LayoutParams(98,135);
		set_lightImageButton.gravity = Gravity.CENTER;
		FrameLayout.LayoutParams set_lightImageView=new FrameLayout.LayoutParams(250,250);
			set_lightImageView.gravity = Gravity.CENTER;
		FrameLayout.LayoutParams set_colorSlider=new FrameLayout.LayoutParams(50,300);
			set_colorSlider.setMargins(20, 0, 0, 0);
		lightImageButton.setLayoutParams(set_lightImageButton);
		lightImageView.setLayoutParams(set_lightImageView);
		colorSlider.setLayoutParams(set_colorSlider);
		framelayout.removeView(lightImageButton);
		framelayout.removeView(lightImageView);
		framelayout.removeView(colorSlider);
		framelayout.addView(lightImageView,set_lightImageView);
		framelayout.addView(lightImageButton,set_lightImageButton);
		framelayout.addView(colorSlider,set_colorSlider);
	}	
	
    // Paging to another group starts AutoConnect, which connects the new group or disconnects the
    // current one first.
    selectViewPager = (ViewPager) findViewById(R.id.viewPager);
    selectViewPager.setOnPageChangeListener(new OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			// The new page becomes the target only when no connect, write or disconnect is
			// running; AutoConnect is still called either way and reads chooseGroupIndex.
			if(bluetoothState==STATE_IDLE||bluetoothState==STATE_CONNECTED){
				chooseGroupIndex = position;
			}
			AutoConnect();
		}
		@Override
		public void onPageScrollStateChanged(int state) {}
	});
	
	//初始化顯示設定
	lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);	
	// setProgress here also fires the seek bar listeners if the value differs from the current
	// progress, but their commands only go out once the group is connected and idle.
	brightnessSeekBar.setProgress(brightness);
	vividnessSeekBar.setProgress(vividness);
	
	//Viewpage
	  if(Constants.multipleGroupList.size()!=0){
		  // Each page starts tagged multiple_not_select, which AutoConnect reads as "this group is
		  // not connected".
		  for(MultipleGroup multipleGroup:Constants.multipleGroupList){
			deviceNameList.add(multipleGroup.getGroupName());
		    layoutInflater = LayoutInflater.from(this);
	        View view = layoutInflater.inflate(R.layout.multiple_control_view_page, null);
	        ImageView deviceImageImageView = (ImageView) view.findViewById(R.id.deviceImageView);
	        deviceImageImageView.setTag(R.drawable.multiple_not_select);
	        viewList.add(view);
		}
	    selectViewPager.setAdapter(new ViewPageAdapter());
	    // Shows the group picked on the previous screen.
	    selectViewPager.setCurrentItem(chooseGroupIndex);
	  }
	// Seeds the color picker with the group's stored color before any command is sent.
	multipleColorSelect.init(selectColor);
	
	//setOnClickListener
	backImageButton.setOnClickListener(this);
	// The light button cycles light or CT modes; see the lightImageView branch of onClick.
	lightImageButton.setOnClickListener(this);
	setNameButton.setOnClickListener(this);
	// 亮度的监听事件
	brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		// Kept per listener; holds the progress lifted into 80..255 by the same rescale as
		// onCreate.
		int progressRescale;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			progressRescale=(255-progress)*80/255+progress;
			brightnessPro=(int) (2.55*(Math.pow((10),(progressRescale*1.0-1.0)/84-1.0)));
			brightnessPro=progress;
			// Progress is kept within 0..255, and any value below 3 is sent as 0.
			if(brightnessPro>255){
				brightnessPro=255;
			}else if(brightnessPro<3){
				brightnessPro=0;
			}
			// The raw progress is kept for saving into the group; brightnessPro is what the
			// command uses.
			brightness = progress;
			// If a command is still being written, this change is dropped rather than queued, so
			// during a drag only the values that arrive while idle reach the lamps.
			setBarBrightnessPro();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.d(TAG, "brightnessSeekBar progress start ");
			// Refreshes the cached warm, cold and RGB fields that the CT-on branch of
			// setBarBrightnessPro builds its command from.
			warm = (byte) sp.getInt("sc_warm", 0);
			cold = (byte) sp.getInt("sc_cold", 0);
			red = (byte) sp.getInt("sc_r", 0);
    		green = (byte) sp.getInt("sc_g", 0);
    		blue = (byte) sp.getInt("sc_b", 0);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.d(TAG, "brightnessSeekBar progress stop "+brightnessPro);
		}
	});
	// 飽和度的监听事件
	vividnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		int progressRescale;
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Mirrors the brightness listener: the same rescale, the same clamp to 0 or 3..255,
			// and the raw progress kept in vividness.
			progressRescale=(255-progress)*80/255+progress;
			vividnessPro=(int) (2.55*(Math.pow((10),(progressRescale*1.0-1.0)/84-1.0)));
		vividnessPro=progress;
		if(vividnessPro>255){
			vividnessPro=255;
		}else if(vividnessPro<3){
			vividnessPro=0;
		}
		vividness = progress;
		// Sends the group RGB scaled by vividnessPro; like brightness, changes made while a
		// command is in flight are dropped.
		setBarVividnessPro();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Log.d(TAG, "vividnessSeekBar progress start ");
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.d(TAG, "vividnessSeekBar trace stop "+vividnessPro);
		}
	});

	// Receives the GATT broadcasts that drive the connect, write and disconnect sequence;
	// registered before AutoConnect so the first replies are not missed.
	registerReceiver( bluetoothReceiver,bluetoothIntentFilter());
	// Starts connecting the shown group straight away.
	AutoConnect();
}
	@Override
	protected void onResume () {
		super.onResume();
		// The rate 2 is the value of SensorManager.SENSOR_DELAY_UI.
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 2);
	}
	@Override
	protected void onPause () {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();	
		// Both receivers registered in onCreate are removed here.
		unregisterReceiver(bluetoothReceiver);
		unregisterReceiver(nReceiver);
		// The reference is set to null before unbinding, matching every other unbind in this
		// class.
		if(bluetoothService!=null){
    		bluetoothService=null;
 	        unbindService(serviceConnection);
		}
		if(mSensorManager!=null){
    		mSensorManager.unregisterListener(this);
    	}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnvalue = false;
		int keycode = 4;
		if (keycode == keyCode){
			backImageButton.performClick(); 
		}else{
			returnvalue=super.onKeyDown(keyCode, event);
		}
		return returnvalue;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		int[] cpvColorSelectLocationOnScreen=new int[2];  
		int[] lightSelectLocationOnScreen=new int[2];
		//獲取圖形的繪圖位置  
		multipleColorSelect.getLocationOnScreen(cpvColorSelectLocationOnScreen);
		lightImageView.getLocationOnScreen(lightSelectLocationOnScreen);
		int cpvX=cpvColorSelectLocationOnScreen[0] ;  
		int lightX=lightSelectLocationOnScreen[0] ; 
		int cpvY=cpvColorSelectLocationOnScreen[1] ;  
		int lightY=lightSelectLocationOnScreen[1] ; 
		Log.d(TAG, "MultipleControlActivity onWindowFocusChanged ");
		colorCirclePoint=getCircleLocation(cpvX,cpvY,multipleColorSelect.getHeight(),multipleColorSelect.getWidth());
		lightBkPoint=getCircleLocation(lightX,lightY,lightImageView.getHeight(),lightImageView.getWidth());
		// Both "radius" values are the full view heights.
		colorCircleRadius = multipleColorSelect.getHeight();  
		lightBkRadius = lightImageView.getHeight();
		// Static self-reference assigned here, after layout, together with the geometry above.
		multipleControlActivity = this;
		// Any color or CT write still marked as running is treated as finished from here on.
		colorState = false;
	}
	
	/**
	 * Shows the toast for reasonState. It then posts an empty message to messagehandler after 3000
	 * ms and resets reasonState, so each reason is shown once.
	 */
	private void sendScreenMessage(){
		switch (reasonState) {
			case STATE_FAILED: 
				Toast.makeText( this, R.string.connect_filed, Toast.LENGTH_SHORT).show();
				break;
			case STATE_TIMEOUT: 
				Toast.makeText( this, R.string.connect_timeout, Toast.LENGTH_SHORT).show();
				break;
			case STATE_VERIFY: 
				Toast.makeText( this, R.string.password_error, Toast.LENGTH_SHORT).show();
				break;
			case STATE_CANCEL:
				Toast.makeText( this, R.string.connect_cancel, Toast.LENGTH_SHORT).show();
				break;
			case STATE_RECONNECT:
				Toast.makeText( this, R.string.connect_reconnect, Toast.LENGTH_SHORT).show();
				break;
			case STATE_CHANGE_NAME:
				Toast.makeText( this, R.string.group_name_change, Toast.LENGTH_SHORT).show();
				break;
			default: break;
		}
		messagehandler.sendEmptyMessageDelayed(0, 3000);
		reasonState = STATE_IDLE;
	}
	/**
	 * Starts one device's connect. It acts only while connecting with no request outstanding; the
	 * CONNECTED broadcast for that address clears deviceAddress and calls it again for the next
	 * index.
	 */
	private void connectBluetoothDevice(){
		if(bluetoothState==STATE_CONNECTING && deviceAddress == null){
			Log.d(TAG, "MultipleControlActivity connectBluetoothDevice "+ groupDeviceIndex);
			deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
			bluetoothService.connectBluetoothDevice(deviceAddress);
		}
	}
	/**
	 * Disconnects the device at groupDeviceIndex. The DISCONNECTED broadcast moves to the next
	 * device and, after the last, stores the group's settings.
	 */
	private void disconnectBluetoothDevice(){
		if(bluetoothState==STATE_DISCONNECTING && deviceAddress == null){
			Log.d(TAG, "MultipleControlActivity disconnectBluetoothDevice "+ groupDeviceIndex);
			deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
			bluetoothService.disconnectBluetoothDevice(deviceAddress);
		}
	}
	/**
	 * Runs from the 30 second timer. If still connecting, it resets the device walk, unbinds,
	 * shows the timeout toast and offers to reconnect.
	 */
	private void timeoutBluetoothDevice() {
		if(bluetoothState==STATE_CONNECTING){
			Log.d(TAG, "MultipleControlActivity timeoutBluetoothDevice ");
			groupDeviceIndex=0;
			groupDeviceSize=0;
			deviceAddress = null;
			bluetoothState=STATE_IDLE;
			reasonState=STATE_TIMEOUT;
			groupDeviceSet=null;
			groupName=null;
			if(bluetoothService!=null){
				bluetoothService=null;
 		        unbindService(serviceConnection);
			}
			// The timer's Runnable dismisses the dialog too, before calling here.
			progress.dismiss();
			sendScreenMessage();
			ReConnectDialog();
		}	
	}
	/**
	 * Same reset as the timeout path, but with the failure toast; called from connect-fail and
	 * lost-connection broadcasts.
	 */
	private void failBluetoothDevice() {
		if(bluetoothState==STATE_CONNECTING){
			Log.d(TAG, "MultipleControlActivity fail BluetoothDevice ");
			groupDeviceIndex=0;
			groupDeviceSize=0;
			deviceAddress = null;
			bluetoothState=STATE_IDLE;
			reasonState=STATE_FAILED;
			groupDeviceSet=null;
			groupName=null;
			if(bluetoothService!=null){
				bluetoothService=null;
		        unbindService(serviceConnection);
			}
			progress.dismiss();
			sendScreenMessage();
			ReConnectDialog();
		}	
	}
	/**
	 * Used by the reconnect dialog's Cancel, which first sets STATE_CONNECTING so this guard
	 * passes; it shows the cancel toast and offers no further dialog.
	 */
	private void cancelBluetoothDevice() {
		if(bluetoothState==STATE_CONNECTING){
			Log.d(TAG, "DeviceManagementActivity cancel BluetoothDevice ");
			groupDeviceIndex=0;
			groupDeviceSize=0;
			deviceAddress = null;
			bluetoothState=STATE_IDLE;
			reasonState=STATE_CANCEL;
			groupDeviceSet=null;
			groupName=null;
			if(bluetoothService!=null){
				bluetoothService=null;
	 	        unbindService(serviceConnection);
			}
			sendScreenMessage();
			progress.dismiss();
		}	
	}
	/**
	 * Runs when Cancel is pressed on the progress dialog. Unlike the other resets it stops the
	 * timeout itself and leaves reasonState at STATE_RECONNECT, so the reconnect toast appears
	 * only if the user then picks Re-Connect.
	 */
	private void reConnectBluetoothDevice() {
		if(bluetoothState==STATE_CONNECTING){
			Log.d(TAG, "DeviceManagementActivity reconnect BluetoothDevice ");
			groupDeviceIndex=0;
			groupDeviceSize=0;
			deviceAddress = null;
			bluetoothState=STATE_IDLE;
			reasonState=STATE_RECONNECT;
			connectHandler.removeCallbacksAndMessages(null);
			groupDeviceSet=null;
			groupName=null;
			if(bluetoothService!=null){
				bluetoothService=null;
 		        unbindService(serviceConnection);
			}
			progress.dismiss();
			ReConnectDialog();
		}	
	}
	private void wirteLastOneCommand(final int state,final byte[] CommandData){//寫入中則每50ms重試，連線就緒後送出
		Log.d(TAG, "MultipleControlActivity wirteLastOneCommand ");
		final int commandstate = state;
		// A copy is queued, so later changes to the caller's array do not alter the bytes sent.
		final byte[] lastoneCommand= new byte[CommandData.length];	
		System.arraycopy(CommandData, 0,  lastoneCommand, 0, CommandData.length);
		// In any state other than writing or connected, the command is dropped.
		if(bluetoothState == STATE_WRITING){
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {	
					wirteLastOneCommand(commandstate, lastoneCommand);	
				}
			}, 50);
		}else if(bluetoothState == STATE_CONNECTED){
			Log.d(TAG, "MultipleControlActivity wirteLastOneCommand Start ");
			bluetoothState=STATE_WRITING;
			commandState = commandstate;
			atCommand= new byte[lastoneCommand.length];	
		    System.arraycopy(lastoneCommand, 0,  atCommand, 0, lastoneCommand.length);
			writeBluetoothCommand();
		}
	}
	/**
	 * Writes atCommand to the device at groupDeviceIndex. Each ACTION_GATT_WRITE for that address
	 * clears deviceAddress, advances the index and calls this again after delaytime, until the
	 * last device has acknowledged.
	 */
	private void writeBluetoothCommand(){
		if(bluetoothState==STATE_WRITING && atCommand!=null && deviceAddress == null){
			Log.d(TAG, "MultipleControlActivity writeBluetoothCommand "+ groupDeviceIndex);
			deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
			// Only password verification and STATE_CHANGE commands are sent with gen1 false; every
			// other command uses true.
			boolean gen1 = true;
			if(commandState == STATE_VERIFY || commandState == STATE_CHANGE){
				gen1 = false;
			}
			bluetoothService.writeBluetoothDevice(deviceAddress,gen1,atCommand);
		}
	}
	/**
	 * Unbinds any earlier connection so onServiceConnected runs again. The group's devices and
	 * name are set before binding because onServiceConnected reads groupDeviceSet.
	 */
	private void initialConnectBluetoothDevice(int index){
		if(bluetoothService!=null){
    		bluetoothService=null;
 	        unbindService(serviceConnection);
		}
		groupDeviceSet = Constants.multipleGroupList.get(index).getBlueToothDeviceList();
		groupName = Constants.multipleGroupList.get(index).getGroupName();
		final Intent gattServiceIntent = new Intent( this, LowEnergyService.class);
		bindService(gattServiceIntent,serviceConnection,Context.BIND_AUTO_CREATE);
	}
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected( ComponentName componentName, IBinder service) {
			// The binder is cast to LowEnergyService.LocalBinder; if initialize reports failure
			// the whole activity finishes.
			bluetoothService = ((LowEnergyService.LocalBinder) service).getService();
			if ( !bluetoothService.initialize()) {
				finish();
				return;
			}
			// A connect pass begins only if none is running (idle, index 0, size 0) and a group
			// was set; otherwise binding just keeps the service reference.
			if(bluetoothState==STATE_IDLE&&groupDeviceIndex==0&&groupDeviceSize==0){
				if(groupDeviceSet!=null){
					Log.d(TAG, "MultipleControlActivity start connecting "+groupDeviceSet.size());
					bluetoothState = STATE_CONNECTING;
					groupDeviceSize = groupDeviceSet.size();
					//start connect
					connectBluetoothDevice();
					progress = new ProgressDialog( MultipleControlActivity.this);
					progress.setMessage("Connecting...");
					progress.setCancelable(false);
					progress.setButton(Dialog.BUTTON_NEGATIVE, "Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick( DialogInterface dialog, int id) {
								dialog.dismiss();
								// Cancel ends this pass and asks whether to reconnect.
								reConnectBluetoothDevice();
							}
						});
					progress.show();
					//Timer
					connectHandler = new Handler();
					// If the whole group is not connected within 30000 ms, the pass is abandoned
					// as a timeout.
					connectHandler.postDelayed(new Runnable() {
						public void run() {	
							progress.dismiss();
							timeoutBluetoothDevice();
						}
					},30000);
				}
			}
		}
		@Override
		public void onServiceDisconnected( ComponentName componentName) {
			bluetoothService = null;
		}
	};
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
	     public void onReceive( Context context, Intent intent) {
			final String action = intent.getAction();
			// A connect failure on any device ends the whole pass, but only while connecting.
			if ( "com.example.bluetooth.le.ACTION_GATT_CONNECT_FAIL".equals( action) ) {
				if(bluetoothState==STATE_CONNECTING){
					Log.d(TAG, "MultipleControlActivity connect fail  "+ groupDeviceIndex);
					connectHandler.removeCallbacksAndMessages(null);
					failBluetoothDevice();
				}
			}else if ( "com.example.bluetooth.le.ACTION_GATT_WRITE_FAIL".equals( action) ) {
				Log.d(TAG, "MultipleControlActivity write fail");
				// A failed write ends the command, so the next command and swipe are taken.
				if(bluetoothState==STATE_WRITING){
					atCommand = null;
					deviceAddress = null;
					groupDeviceIndex = 0;
					bluetoothState = STATE_CONNECTED;
					commandState = STATE_IDLE;
					colorState = false;
				}
			}else if ( "com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals( action) ) {
				// Broadcasts for any address other than the one awaited are ignored, so each
				// device is counted once per pass.
				String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
				if(address.equals(deviceAddress)){
					Log.d(TAG, "MultipleControlActivity Device Connected "+address);
					// Counts this device as connected; when the count reaches groupDeviceSize,
					// every device has answered.
					groupDeviceIndex=groupDeviceIndex+1;
					deviceAddress = null;
					if(groupDeviceIndex==groupDeviceSize){
						groupDeviceIndex = 0;
						// With all devices connected and no command pending, the password check is
						// written to the whole group. It removes the timeout and dismisses the
						// progress dialog.
						if(commandState==STATE_IDLE && atCommand == null){
							Log.d(TAG, "MultipleControlActivity Device start verify password ");
							connectHandler.removeCallbacksAndMessages(null);
							bluetoothState=STATE_WRITING;
							commandState=STATE_VERIFY;
							// The command is the first byte of COMMAND_Connect_Device_44 followed
							// by the password bytes.
							final byte[] commandarray = savePassword.getBytes();
					        atCommand = new byte[1+commandarray.length];
					        atCommand[0] = Constants.COMMAND_Connect_Device_44[0];
					        System.arraycopy(commandarray, 0,  atCommand, 1, commandarray.length);
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {								
									writeBluetoothCommand();	
								}
							}, delaytime);	
							progress.dismiss();
						}
					}else{
						// Not all devices are connected yet, so the next one is tried after
						// delaytime.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {	
								connectBluetoothDevice();	
							}
						}, delaytime);	
					}
				}
			}else if ( "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals( action) ) {
				// A lost link during connecting counts as a failed pass.
				if(bluetoothState == STATE_CONNECTING){
					Log.d(TAG, "MultipleControlActivity loss fail connect "+ groupDeviceIndex);
					connectHandler.removeCallbacksAndMessages(null);
					failBluetoothDevice();
				}else if(bluetoothState==STATE_DISCONNECTING){
					deviceAddress = null;
					// Advances the disconnect walk; after the last device the group is closed
					// below.
					groupDeviceIndex=groupDeviceIndex+1;
					if(groupDeviceIndex==groupDeviceSize){
						// Writes the current settings back into the group that was connected, at
						// currectGroupIndex, before the fields are reloaded for another group.
						multipleGroup.setGroupLight(MultipleControlActivity.lightImageIndex);
						multipleGroup.setGroupVividness(vividness);
						multipleGroup.setGroupBrightness(brightness);
						multipleGroup.setGroupColor(selectColor);
						multipleGroup.setGroupRGB(rgb);
						multipleGroup.setCTState(CTState);
						Constants.multipleGroupList.set(currectGroupIndex, multipleGroup);
						groupDeviceIndex = 0;
						groupDeviceSize = 0;
						bluetoothState = STATE_IDLE;
						groupDeviceSet = null;
						groupName = null;
						// Marks the page as not connected, so AutoConnect will connect it next
						// time it is shown.
						final ImageView imageView = (ImageView) viewList.get(currectGroupIndex).findViewById(R.id.deviceImageView);
						imageView.setImageResource(R.drawable.multiple_not_select);
						imageView.setTag(R.drawable.multiple_not_select);
						nameEditText.setText("");
			    		if(bluetoothService!=null){
			    			bluetoothService=null;
			 		        unbindService(serviceConnection);
			    		}
				    	// If the user paged away, the settings of the newly shown group are loaded
				    	// and a connect pass for it begins right away.
				    	if(currectGroupIndex != chooseGroupIndex){
				    		currectGroupIndex = chooseGroupIndex;
					    	multipleGroup = Constants.multipleGroupList.get(currectGroupIndex);
					    	lightImageIndex = multipleGroup.getGroupLight();
					        vividness = multipleGroup.getGroupVividness();
					        brightness = multipleGroup.getGroupBrightness();
					        selectColor = multipleGroup.getGroupColor();
					        rgb = multipleGroup.getGroupRGB();
					        CTState=multipleGroup.getCTState();
					        publicWarmCold= multipleGroup.getGroupWarmCold();
							// Updates the button image and seek bars to the new group; setProgress
							// may fire the listeners, which send nothing because the state is no
							// longer connected.
							lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);	
							brightnessSeekBar.setProgress(brightness);
							vividnessSeekBar.setProgress(vividness);
				    		initialConnectBluetoothDevice(currectGroupIndex);
				    		multipleColorSelect.changeColor(selectColor);
				    		Log.d(TAG,"========test "+lightImageIndex);
					    }
					}else{
						// Disconnects the next device after delaytime.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {	
								disconnectBluetoothDevice();	
							}
						}, delaytime);	
					}
				}
			}else if ( "com.example.bluetooth.le.ACTION_GATT_WRITE".equals( action) ) {
				String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
				Log.d(TAG, "MultipleControlActivity Write "+address);
				// Only the acknowledgment for the device just written counts; it advances the walk
				// through the group.
				if(address.equals(deviceAddress)){
					deviceAddress = null;
					groupDeviceIndex = groupDeviceIndex+1;
					if(groupDeviceIndex == groupDeviceSize){
						// Password accepted by every device: after delaytime the page is marked
						// connected and the name shown. Then the initial
						// COMMAND_Controller_80_VARIOUS_OFF is written to the whole group as
						// STATE_INIT.
						if(commandState==STATE_VERIFY){
							Log.d(TAG, "MultipleControlActivity Password Verify Ready ");
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									atCommand = null;
									groupDeviceIndex = 0;
									bluetoothState=STATE_CONNECTED;
									commandState=STATE_IDLE;
									final ImageView imageView = (ImageView) viewList.get(currectGroupIndex).findViewById(R.id.deviceImageView);
									imageView.setImageResource(R.drawable.multiple_select);
									imageView.setTag(R.drawable.multiple_select);
									nameEditText.setText(groupName);
									//initial
									initialLamp = true;
									bluetoothState = STATE_WRITING;
									commandState = STATE_INIT;
									final byte[] commandarray = Constants.COMMAND_Controller_80_VARIOUS_OFF;
							        atCommand = new byte[commandarray.length];
							        System.arraycopy(commandarray, 0,  atCommand, 0, commandarray.length);
									writeBluetoothCommand();

								}
							}, delaytime);								
						}else if(commandState==STATE_INIT){
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									atCommand = null;
									groupDeviceIndex = 0;
									bluetoothState=STATE_CONNECTED;
									commandState=STATE_IDLE;
									setLightControlIndex();
								}
							}, delaytime);									
						}else if(commandState==STATE_LIGHTMODE){
							Log.d(TAG, "MultipleControlActivity Light mode command ");
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {	
									if(gen2Command){
										atCommand = null;										
										atCommand =new byte[extraAtCommand.length];		
									    System.arraycopy(extraAtCommand, 0,  atCommand, 0, extraAtCommand.length);
									    gen2Command = false;
									    groupDeviceIndex = 0;
										bluetoothState = STATE_WRITING;
										commandState = STATE_LIGHTMODE;
										writeBluetoothCommand();
									}else{
										atCommand = null;
										extraAtCommand = null;
										groupDeviceIndex = 0;
										bluetoothState=STATE_CONNECTED;
										commandState=STATE_IDLE;
									}						
								}
							}, delaytime);
						}else if(commandState==STATE_BRIGHTNESS){
							Log.d(TAG, "MultipleControlActivity bar Brightness command ");
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									atCommand = null;
									groupDeviceIndex = 0;
									bluetoothState=STATE_CONNECTED;
									commandState=STATE_IDLE;
									if(initialLamp){
										setBarVividnessPro();							
									}	
								}
							}, delaytime);	
						}else if(commandState==STATE_VIVIDNESS){
	                		Log.d(TAG, "MultipleControlActivity bar Vividness command ");
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									atCommand = null;
									groupDeviceIndex = 0;
									bluetoothState=STATE_CONNECTED;
									commandState=STATE_IDLE;
									if(initialLamp){
										initialLamp = false;
									}	
								}
							}, delaytime);	
						}else if(commandState==STATE_COLOR){
	                		Log.d(TAG, "MultipleControlActivity Color command ");
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									atCommand = null;
									groupDeviceIndex = 0;
									bluetoothState=STATE_CONNECTED;
									commandState=STATE_IDLE;
									colorState =false;
								}
							}, delaytime);	
						}else if(commandState==STATE_CT){
	                		Log.d(TAG, "MultipleControlActivity CT command ");
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									atCommand = null;
									groupDeviceIndex = 0;
									bluetoothState=STATE_CONNECTED;
									commandState=STATE_IDLE;
									colorState = false;
								}
							}, delaytime);	
						}
					}else{
						// More devices still need this command; the next is written after
						// delaytime.
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {	
								writeBluetoothCommand();	
							}
						}, delaytime);	
					}
				} 
			}
		}
	};	
	/**
	 * The five GATT actions handled by bluetoothReceiver.
	 */
	private static IntentFilter bluetoothIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECT_FAIL");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_WRITE_FAIL");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_WRITE");
		return intentFilter;
	}
	/**
	 * Returns false without sending when any command is in flight or the device walk is mid-pass.
	 * The caller learns this color was not applied. It builds two commands, each channel scaled by
	 * vividnessPro/200 and brightness by 1.275: red 255 with vividnessPro 128 gives 255/200*128 ≈
	 * 163. The brightness byte for 128 is 163, for 200 it is 255.
	 */
	public boolean setOnMultipleColorSelectListener(byte[] color, int selColor) {
		if(bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null && groupDeviceIndex == 0){
			bluetoothState = STATE_WRITING;
			commandState = STATE_COLOR;
			colorState = true;
			rgb = color;
			selectColor = selColor;
			final byte r = color[0];
			final byte g = color[1];
			final byte b = color[2];
			final byte[] commandarray1 = {
					Constants.COMMAND_Remote_Controller_8B_CT[0],
					Constants.COMMAND_Remote_Controller_8B_CT[1],
					(byte)((0xff&r)/200.0f*vividnessPro),
					(byte)((0xff&g)/200.0f*vividnessPro),
					(byte)((0xff&b)/200.0f*vividnessPro),
					(byte)(1.275f*brightnessPro),
					(byte)0x02,
					Constants.COMMAND_Remote_Controller_8B_CT[2],
					Constants.COMMAND_Remote_Controller_8B_CT[3]
										};
			final byte[] commandarray2 = {
					Constants.COMMAND_Remote_Controller_86_CT[0],
					Constants.COMMAND_Remote_Controller_86_CT[1],
					(byte)((0xff&r)/200.0f*vividnessPro),
					(byte)((0xff&g)/200.0f*vividnessPro),
					(byte)((0xff&b)/200.0f*vividnessPro),
					(byte)(brightnessPro*1),
					Constants.COMMAND_Remote_Controller_86_CT[2],
					Constants.COMMAND_Remote_Controller_86_CT[3] 
										};
			atCommand= new byte[commandarray1.length+commandarray2.length];	
		    System.arraycopy(commandarray1, 0,  atCommand, 0, commandarray1.length);
		    System.arraycopy(commandarray2, 0, atCommand, commandarray1.length, commandarray2.length);
	        writeBluetoothCommand();		    
	        return true;
		}else{
			Log.d(TAG, "cc test  "+bluetoothState);
			return false;
		}
	}
	/**
	 * Like the select call, but sends only the RGB command scaled by vividnessPro, followed by
	 * COMMAND_Save_GEN2_Data_89_Write.
	 */
	public boolean setOnMultipleColorSelectSaveListener(byte[] color, int selColor) {
		if(bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null && groupDeviceIndex == 0){
			bluetoothState = STATE_WRITING;
			commandState = STATE_COLOR;
			colorState = true;
			rgb = color;
			selectColor = selColor;
			final byte[] commandarray2 = Constants.COMMAND_Save_GEN2_Data_89_Write;
			final byte r = color[0];
			final byte g = color[1];
			final byte b = color[2];
			final byte[] commandarray1 = {	
					Constants.COMMAND_RGB_83[0],
					Constants.COMMAND_RGB_83[1],
					(byte)((0xff&r)/200.0f*vividnessPro),
					(byte)((0xff&g)/200.0f*vividnessPro),
					(byte)((0xff&b)/200.0f*vividnessPro),
					Constants.COMMAND_RGB_83[2],
					Constants.COMMAND_RGB_83[3]
									};
			atCommand= new byte[commandarray1.length+commandarray2.length];	
		    System.arraycopy(commandarray1, 0,  atCommand, 0, commandarray1.length);
		    System.arraycopy(commandarray2, 0, atCommand, commandarray1.length, commandarray2.length);
	        writeBluetoothCommand();		    
	        return true;
		}else{
			Log.d(TAG, "cc test  "+bluetoothState);
			return false;
		}
	}
	/**
	 * Sends the warm/cold values from preferences scaled by brightnessPro/200, plus the RGB values
	 * from preferences. It runs as a color command (STATE_COLOR), so completion clears colorState.
	 * Unlike the save variants it does not check groupDeviceIndex.
	 */
	public boolean setOnMultipleCTSelectListener() {
		if(bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null){
			Log.d(TAG, "MultipleControlActivity setOnMultipleColorSelectListener");
			bluetoothState = STATE_WRITING;
			commandState = STATE_COLOR;
			colorState = true;
	        	red = (byte) sp.getInt("sc_r", 0);
	    		green = (byte) sp.getInt("sc_g", 0);
	    		blue = (byte) sp.getInt("sc_b", 0);
	    		warm=(byte) sp.getInt("sc_warm", 0);
	    		cold=(byte) sp.getInt("sc_cold", 0);
			byte[] commandarray1 = {	Constants.COMMAND_Remote_Controller_8B_CT[0],
										Constants.COMMAND_Remote_Controller_8B_CT[1],
										(byte)((0xff&warm)/200.0f*brightnessPro),
					                    0x00,
					                    0x00,
										(byte)((0xff&cold)/200.0f*brightnessPro),
										(byte)0x01,
										Constants.COMMAND_Remote_Controller_8B_CT[2],
										Constants.COMMAND_Remote_Controller_8B_CT[3] 
										};
			
			byte[] commandarray2 = {	Constants.COMMAND_Remote_Controller_86_CT[0],
					Constants.COMMAND_Remote_Controller_86_CT[1],
					(byte)((0xff&red)/200.0f*brightnessPro),
		    	    (byte)((0xff&green)/200.0f*brightnessPro),
					(byte)((0xff&blue)/200.0f*brightnessPro),
					(byte)(brightnessPro*1),
					Constants.COMMAND_Remote_Controller_86_CT[2],
					Constants.COMMAND_Remote_Controller_86_CT[3] 
									};
			atCommand= new byte[commandarray1.length+commandarray2.length];	
		    System.arraycopy(commandarray1, 0,  atCommand, 0, commandarray1.length);
		    System.arraycopy(commandarray2, 0, atCommand, commandarray1.length, commandarray2.length);
	        writeBluetoothCommand();	
			return true;
		}else{
			Log.d(TAG, "cc test  "+bluetoothState);
			return false;
		}
	
	}
	/**
	 * Writes only COMMAND_Save_GEN2_Data_89_Write as a CT command; completion clears colorState.
	 */
	public boolean setOnMultipleCTSaveListener() {
		if(bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE &&  atCommand == null && groupDeviceIndex == 0){
			bluetoothState = STATE_WRITING;
			commandState = STATE_CT;
			colorState = true;
			final byte[] commandarray = Constants.COMMAND_Save_GEN2_Data_89_Write;
	        atCommand= new byte[commandarray.length];	
		    System.arraycopy(commandarray, 0, atCommand, 0, commandarray.length);
	        writeBluetoothCommand();			    
	        return true;
		}else{
			Log.d(TAG, "MCT test  "+bluetoothState);
			return false;
		}
	}	
	/**
	 * Switches mode in the UI and CTState only; no command is sent. Off resets CTImageIndex to
	 * CT_WARM and shows vividness; on hides vividness and resets lightImageIndex to
	 * Constants.LIGHT. It always returns true.
	 */
	public boolean setCTSwitch( boolean open ){
		if(!open){ 
			CTState = CT_OFF;
			CTImageIndex=Constants.CT_WARM;
            vividnessText.setVisibility(View.VISIBLE);
			vividnessSeekBar.setVisibility(View.VISIBLE);
			lightImageButton.setBackgroundResource(lightImageChangeArray[0]);	
		}else{
			CTState = CT_ON;
			vividnessText.setVisibility(View.INVISIBLE);
			vividnessSeekBar.setVisibility(View.INVISIBLE);
			lightImageIndex=Constants.LIGHT;
			lightImageButton.setBackgroundResource(CTImageChangeArray[0]);
		}
		return true;
	}
	/**
	 * The "posted" command starts the dance command and "removed" the off command, each followed
	 * by a save. Any other value is ignored, and a command arriving while another is in flight is
	 * dropped.
	 */
	class NotificationReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		Log.i(TAG,"what th test "+intent.getStringExtra("command"));
    		byte [] commandarray = null;
    		byte [] commandarray2 = null;
    		final String command = intent.getStringExtra("command");
    		if("posted".equals(command)){
    	    	commandarray = Constants.COMMAND_Remote_Controller_85_DANCE;
    	    	commandarray2 = Constants.COMMAND_Save_Data_89_Write;
    		}else if("removed".equals(command)){
    	    	commandarray = Constants.COMMAND_Controller_80_VARIOUS_OFF;
    	    	commandarray2 = Constants.COMMAND_Save_Data_89_Write;
    		}
    		if(commandarray == null || commandarray2 == null){
    			return;
    		}
    		if(bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE &&  atCommand == null){
    			atCommand= new byte[commandarray.length+commandarray2.length];	
    		    System.arraycopy(commandarray, 0, atCommand, 0, commandarray.length);
    		    System.arraycopy(commandarray2, 0, atCommand, commandarray.length, commandarray2.length);
    			bluetoothState = STATE_WRITING;
    			commandState = STATE_CT;
    	        writeBluetoothCommand();
    		}
    	    	
		}
    }	
    public class ViewPageAdapter extends PagerAdapter {    
    	/**
    	 * Reused by each instantiateItem call; it only points at the name view of the last page
    	 * built.
    	 */
    	private TextView deviceNameTextView = null;
        @Override    
        public int getCount(){    
            return viewList.size();    
        }    
        @Override    
        public boolean isViewFromObject(View view,Object object){    
            return view == object;    
        }    
        @Override    
        public void destroyItem(ViewGroup container, int position, Object object){
            container.removeView(viewList.get(position));    
        }    
        @Override    
        public int getItemPosition(Object object){
            return super.getItemPosition(object);    
        }    
        @Override
        public CharSequence getPageTitle(int position){
        	return deviceNameList.get(position); 
        }        
        @Override    
        public Object instantiateItem(ViewGroup container, int position){
            // Pages are the views built in onCreate, added and removed as the pager needs them
            // rather than re-inflated.
            container.addView(viewList.get(position));
            deviceNameTextView = (TextView) viewList.get(position).findViewById(R.id.deviceNameTextView);
            deviceNameTextView.setText(getPageTitle(position) );
            return viewList.get( position);    
        }    
    } 
    /**
     * Rebuilds the stored light or CT mode as two commands and sends them as a light-mode write.
     * It is called after the initial command, when the group is connected and idle.
     */
    private void setLightControlIndex(){
		byte [] commandarray = null;
		byte [] commandarray2 = null;
        if(CTState == CT_OFF || CTState == CT_STATE_IDLE) {
        	Log.i(TAG,"in ct off section");
			// An index past LIGHT_OFF is wrapped back to LIGHT, so the array lookup stays in range
			// for the listed modes.
			if(lightImageIndex>Constants.LIGHT_OFF){
				lightImageIndex=Constants.LIGHT;
			}
			lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);
			vividnessText.setVisibility(View.VISIBLE);
			vividnessSeekBar.setVisibility(View.VISIBLE);

			//Bluetooth Command
			if(lightImageIndex.equals(Constants.LIGHT)){
				byte red = rgb[0];
				byte green = rgb[1];
				byte blue = rgb[2];
    			commandarray = new byte[9];
    			commandarray[0]=Constants.COMMAND_Remote_Controller_8B_CT[0];
    			commandarray[1]=Constants.COMMAND_Remote_Controller_8B_CT[1];
				commandarray[2]=(byte)((0xff&red)/200.0f*vividnessPro);
				commandarray[3]=(byte)((0xff&green)/200.0f*vividnessPro);
				commandarray[4]=(byte)((0xff&blue)/200.0f*vividnessPro);
				commandarray[5]=(byte)(brightnessPro*1);
				commandarray[6]=0x02;			
				commandarray[7]=Constants.COMMAND_Remote_Controller_8B_CT[2];
				commandarray[8]=Constants.COMMAND_Remote_Controller_8B_CT[3];
 				commandarray2 = new byte[8];
 				commandarray2[0]=Constants.COMMAND_Remote_Controller_86_CT[0];
 				commandarray2[1]=Constants.COMMAND_Remote_Controller_86_CT[1];
				commandarray2[2]=(byte)((0xff&red)/200.0f*vividnessPro);
				commandarray2[3]=(byte)((0xff&green)/200.0f*vividnessPro);
				commandarray2[4]=(byte)((0xff&blue)/200.0f*vividnessPro);
				commandarray2[5]=(byte)(brightnessPro*1);
				commandarray2[6]=Constants.COMMAND_Remote_Controller_86_CT[2];
				commandarray2[7]=Constants.COMMAND_Remote_Controller_86_CT[3];
			}else if(lightImageIndex.equals(Constants.LIGHT_WARM)){
				commandarray = Constants.COMMAND_Set_RGBW_86_WARM;
				commandarray2 = new byte[9];
				commandarray2[0]=Constants.COMMAND_Remote_Controller_8B_CT[0];
				commandarray2[1]=Constants.COMMAND_Remote_Controller_8B_CT[1];
				commandarray2[2]=(byte)0xff;
				commandarray2[3]=(byte)0x00;
				commandarray2[4]=(byte)0x00;
				commandarray2[5]=(byte)0x00;
				commandarray2[6]=0x01;
				commandarray2[7]=Constants.COMMAND_Remote_Controller_8B_CT[2];
				commandarray2[8]=Constants.COMMAND_Remote_Controller_8B_CT[3];
			}else if(lightImageIndex.equals(Constants.LIGHT_COLD)){
				gen2Command = false;
				commandarray = Constants.COMMAND_Set_RGBW_86_COLD;
				commandarray2 = new byte[9];
				commandarray2[0]=Constants.COMMAND_Remote_Controller_8B_CT[0];
				commandarray2[1]=Constants.COMMAND_Remote_Controller_8B_CT[1];
				commandarray2[2]=(byte)0x00;
				commandarray2[3]=(byte)0x00;
				commandarray2[4]=(byte)0x00;
				commandarray2[5]=(byte)0xFF;
				commandarray2[6]=0x02;
				commandarray2[7]=Constants.COMMAND_Remote_Controller_8B_CT[2];
				commandarray2[8]=Constants.COMMAND_Remote_Controller_8B_CT[3];
			}else if(lightImageIndex.equals(Constants.LIGHT_OFF )){
				gen2Command = false;
				commandarray = Constants.COMMAND_Remote_Controller_85_Lamp_OFF;
				commandarray2 = Constants.COMMAND_Save_Data_89_Write;
			}
        }else if(CTState == CT_ON){
			if(CTImageIndex>Constants.CT_OFF){
				CTImageIndex=Constants.CT_WARM;
			}
			lightImageButton.setBackgroundResource(CTImageChangeArray[CTImageIndex]);
			vividnessText.setVisibility(View.INVISIBLE);
			vividnessSeekBar.setVisibility(View.INVISIBLE);

			// Reads publicWarmCold in the order built by the back button: index 0 warm, 1 cold, 2
			// red, 3 green.
			byte red = publicWarmCold[2];
			byte green = publicWarmCold[3];
			byte warm = publicWarmCold[0];
			byte cold = publicWarmCold[1];
			Log.i(TAG,"warmcold array="+warm+red);
			commandarray = new byte[9];
			commandarray[0]=Constants.COMMAND_Remote_Controller_8B_CT[0];
			commandarray[1]=Constants.COMMAND_Remote_Controller_8B_CT[1];
			// Warm is scaled by brightnessPro/200: warm 255 with brightnessPro 100 gives 127.
			commandarray[2]=(byte)((0xff&warm)/200.0f*brightnessPro);
			commandarray[3]=(byte)(brightnessPro*1);
			commandarray[4]=(byte)(brightnessPro*1);
			commandarray[5]=(byte)((0xff&cold)/200.0f*brightnessPro);
			commandarray[6]=0x01;
			commandarray[7]=Constants.COMMAND_Remote_Controller_8B_CT[2];
			commandarray[8]=Constants.COMMAND_Remote_Controller_8B_CT[3];
			commandarray2 = new byte[8];
			commandarray2[0]=Constants.COMMAND_Remote_Controller_86_CT[0];
			commandarray2[1]=Constants.COMMAND_Remote_Controller_86_CT[1];
			commandarray2[2]=(byte)((0xff&red)/200.0f*brightnessPro);
			commandarray2[3]=(byte)((0xff&green)/200.0f*brightnessPro);
			commandarray2[4]=(byte)(0.0f*brightnessPro);
			commandarray2[5]=(byte)(brightnessPro*1);
			commandarray2[6]=Constants.COMMAND_Remote_Controller_86_CT[2];
			commandarray2[7]=Constants.COMMAND_Remote_Controller_86_CT[3];
		}
        // Nothing is sent if a command is already in flight; the button image has been updated
        // either way.
        if( bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE &&  atCommand == null ){
			atCommand= new byte[commandarray.length+commandarray2.length];	
			System.arraycopy(commandarray, 0, atCommand, 0, commandarray.length);
		    System.arraycopy(commandarray2, 0, atCommand, commandarray.length, commandarray2.length);
			bluetoothState = STATE_WRITING;
			commandState = STATE_LIGHTMODE;
			writeBluetoothCommand();
		}
    }
    /**
     * Sends brightness only when idle with no pass in progress. With CT on it reuses the warm,
     * cold and RGB fields cached in onStartTrackingTouch. Otherwise it sends COMMAND_White_84 with
     * 1.275*brightnessPro (200 gives 255) followed by a save.
     */
    private void setBarBrightnessPro(){

         if(bluetoothState==STATE_CONNECTED && commandState==STATE_IDLE && atCommand==null&& groupDeviceIndex == 0){
        	 if(CTState != CT_STATE_IDLE && CTState != CT_OFF) {
        		bluetoothState = STATE_WRITING;
				commandState=STATE_BRIGHTNESS;
				final byte[] commandarray1 = {Constants.COMMAND_Remote_Controller_8B_CT[0],
											Constants.COMMAND_Remote_Controller_8B_CT[1],
											(byte)((0xff&warm)/200.0f*brightnessPro),
						                    0x00,
						                    0x00,
											(byte)((0xff&cold)/200.0f*brightnessPro),
											(byte)0x01,
											Constants.COMMAND_Remote_Controller_8B_CT[2],
											Constants.COMMAND_Remote_Controller_8B_CT[3] 
											};
				
				final byte[] commandarray2 = {Constants.COMMAND_Remote_Controller_86_CT[0],
										Constants.COMMAND_Remote_Controller_86_CT[1],
										(byte)((0xff&red)/200.0f*brightnessPro),
										(byte)((0xff&green)/200.0f*brightnessPro),
										(byte)((0xff&blue)/200.0f*brightnessPro),
										(byte)(1.275f*brightnessPro),
										Constants.COMMAND_Remote_Controller_86_CT[2],
										Constants.COMMAND_Remote_Controller_86_CT[3] 
												};
				atCommand= new byte[commandarray1.length+commandarray2.length];	
				 System.arraycopy(commandarray1, 0,  atCommand, 0, commandarray1.length);
				 System.arraycopy(commandarray2, 0, atCommand, commandarray1.length, commandarray2.length);
                 writeBluetoothCommand();
        	 }else{
	        	bluetoothState = STATE_WRITING;
				commandState=STATE_BRIGHTNESS;
				final byte[] commandarray1 = { Constants.COMMAND_White_84[0],
										Constants.COMMAND_White_84[1],
										(byte)(1.275f*brightnessPro),
										Constants.COMMAND_White_84[2],
										Constants.COMMAND_White_84[3]
										   };
				final byte[] commandarray2 = Constants.COMMAND_Save_Data_89_Write;
				atCommand= new byte[commandarray1.length+commandarray2.length];	
				System.arraycopy(commandarray1, 0,  atCommand, 0, commandarray1.length);
				System.arraycopy(commandarray2, 0, atCommand, commandarray1.length, commandarray2.length);
                writeBluetoothCommand();
        	 }
         }

    }
    /**
     * Sends the group's rgb scaled by vividnessPro/200, plus a save, as a vividness write. For rgb
     * 200 and vividnessPro 100 each channel becomes 100.
     */
    private void setBarVividnessPro(){
        if(bluetoothState==STATE_CONNECTED && commandState==STATE_IDLE && atCommand==null&& groupDeviceIndex == 0){
        	 bluetoothState = STATE_WRITING;
 			 commandState = STATE_VIVIDNESS;
 			 final byte[] commandarray1 = {	Constants.COMMAND_RGB_83[0],
					 						Constants.COMMAND_RGB_83[1],
					 						(byte)((0xff&rgb[0])/200.0f*vividnessPro),
					 						(byte)((0xff&rgb[1])/200.0f*vividnessPro),
					 						(byte)((0xff&rgb[2])/200.0f*vividnessPro),
					 						Constants.COMMAND_RGB_83[2],
					 						Constants.COMMAND_RGB_83[3]
											};
            final byte[] commandarray2 =  Constants.COMMAND_Save_Data_89_Write;
            atCommand= new byte[commandarray1.length+commandarray2.length];	
            System.arraycopy(commandarray1, 0,  atCommand, 0, commandarray1.length);
			System.arraycopy(commandarray2, 0, atCommand, commandarray1.length, commandarray2.length);
 			 writeBluetoothCommand();
         }    	
    }
	/**
	 * Returns the middle of a box whose top-left is (x, y): x 100 and width 310 give cx = 100 +
	 * 155 = 255.
	 */
	public Point getCircleLocation(final int x, final int y, int height ,int width){
		int cr = x + width;//定義右兩儘
		int cb = y + height;//定義下兩儘
		int cx = (cr - x) / 2 + x;//計算圓心x
		int cy = (cb - y) / 2 + y;//計算圓心y
		return new Point(cx,cy);
	 } 
	/**
	 * Decides from the shown page's tag what to do. An unconnected page while idle loads that
	 * group and connects it; while connected, the current group is disconnected first. An
	 * already-connected page is disconnected.
	 */
	public void AutoConnect(){
		if(viewList.size()!=0 ){
			ImageView imageView = (ImageView) viewList.get(chooseGroupIndex).findViewById(R.id.deviceImageView);
			// The Integer tag is unboxed, so this compares values, not references.
			if((Integer)imageView.getTag()==R.drawable.multiple_not_select){
				if(bluetoothState==STATE_IDLE){
					if(currectGroupIndex != chooseGroupIndex){
						// a swipe while idle takes the new group's saved settings, as a swipe
						// while connected does when the old group has disconnected
						multipleGroup = Constants.multipleGroupList.get(chooseGroupIndex);
						lightImageIndex = multipleGroup.getGroupLight();
						vividness = multipleGroup.getGroupVividness();
						brightness = multipleGroup.getGroupBrightness();
						selectColor = multipleGroup.getGroupColor();
						rgb = multipleGroup.getGroupRGB();
						CTState=multipleGroup.getCTState();
						publicWarmCold= multipleGroup.getGroupWarmCold();
						lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);
						brightnessSeekBar.setProgress(brightness);
						vividnessSeekBar.setProgress(vividness);
						multipleColorSelect.changeColor(selectColor);
					}
					// The target is fixed before binding, so the disconnect handler can tell later
					// whether the user has paged away.
					currectGroupIndex = chooseGroupIndex;
					initialConnectBluetoothDevice(currectGroupIndex);
				}else if(bluetoothState==STATE_CONNECTED ){
					// The disconnect handler connects chooseGroupIndex after the last device has
					// dropped.
					bluetoothState=STATE_DISCONNECTING;
					disconnectBluetoothDevice();
				}
			}else {
				// Showing the page of the connected group disconnects it, whatever the current
				// state.
				bluetoothState=STATE_DISCONNECTING;
				disconnectBluetoothDevice();
			}
		}
	}
	/**
	 * After an ended connect pass it offers a retry. Re-Connect resets the walk and shows any
	 * pending reason toast, such as the reconnect message left by reConnectBluetoothDevice, then
	 * runs AutoConnect. Cancel shows the cancel toast.
	 */
	private void ReConnectDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage("Do you want to re-connect?");
		alert.setPositiveButton("Re-Connect", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				groupDeviceIndex=0;
				groupDeviceSize=0;
				deviceAddress = null;
				bluetoothState=STATE_IDLE;
				groupDeviceSet=null;
				groupName=null;
				if(bluetoothService!=null){
					bluetoothService=null;
		 	        unbindService(serviceConnection);
				}
				sendScreenMessage();
				AutoConnect();
			}
		});
		alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Set so cancelBluetoothDevice's connecting-state guard passes.
				bluetoothState=STATE_CONNECTING;
				cancelBluetoothDevice();
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}	
	/**
	 * Serializes the list with Java object serialization, Base64-encodes it without padding and
	 * stores it under mapKey in the listCache preferences. commit writes synchronously. An
	 * IOException, such as one from an element that is not Serializable, is only printed, and that
	 * key keeps its old value.
	 */
	public void saveList(List<?> saveList,String mapKey)
    {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream;
 
        try
        {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
 
            objectOutputStream.writeObject(saveList);
            String listBase64 = new String(Base64.encode(byteArrayOutputStream.toByteArray(), Base64.NO_PADDING));
 
            Editor editor = preferences.edit();
            editor.putString(mapKey, listBase64);
            editor.commit();
 
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
	@Override
	public void onClick(View view) {
		// Back stores the current settings and the sc_* colors into the group, then opens
		// MultipleGroupActivity, writes every shared list to preferences and finishes.
		if(view.getId()==R.id.ibtn_back){//Back
		    multipleGroup.setGroupLight(MultipleControlActivity.lightImageIndex);
			multipleGroup.setGroupVividness(vividness);
			multipleGroup.setGroupBrightness(brightness);
			multipleGroup.setGroupColor(selectColor);
			multipleGroup.setGroupRGB(rgb);
			multipleGroup.setCTState(CTState);
			red = (byte) sp.getInt("sc_r", 0);
			green = (byte) sp.getInt("sc_g", 0);
			blue = (byte) sp.getInt("sc_b", 0);
			warm = (byte) sp.getInt("sc_warm", 0);
			cold = (byte) sp.getInt("sc_cold", 0);
			// Built in the order warm, cold, red, green, blue that setLightControlIndex reads back
			// through publicWarmCold.
			byte[] warmcold = {warm,cold,red,green,blue};
			multipleGroup.setGroupWarmCold(warmcold);
		
			// Stores at chooseGroupIndex, the page shown, while the disconnect handler stores at
			// currectGroupIndex.
			Constants.multipleGroupList.set(chooseGroupIndex, multipleGroup);
			Intent intent = new Intent();
			intent.setClass(this, MultipleGroupActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			saveList(Constants.multipleGroupList,"multipleList_mk2");
        	saveList(Constants.multipleMapeList,"multipleSelect_mk2");
        	saveList(Constants.alarmGroupList,"alarmList");
        	saveList(Constants.alarmMapList,"alarmSelect");
        	saveList(Constants.variousGroupList,"variousList");
        	saveList(Constants.variousMapList,"variousSelect");
        	saveList(Constants.allDeviceList,"allDeviceList");
        	saveList(Constants.isInstalled,"isinstallIndex");
			finish();
		}else if(view.getId()==R.id.lightImageView){//CT_BUTTON and LightButton
			byte[] commandarray = null;
			byte[] commandarray2 = null;
			if(CTState == CT_OFF || CTState == CT_STATE_IDLE){
				// Each tap moves to the next mode; after LIGHT_OFF it wraps to LIGHT.
				lightImageIndex++;
				if(lightImageIndex>Constants.LIGHT_OFF){
					lightImageIndex=Constants.LIGHT;
				}
				lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);
				
				if(lightImageIndex.equals(Constants.LIGHT)){
		    		// Full light uses the sc_* colors from preferences, scaled by
		    		// vividnessPro/200.
		    		red = (byte) sp.getInt("sc_r", 0);
		    		green = (byte) sp.getInt("sc_g", 0);
		    		blue = (byte) sp.getInt("sc_b", 0);
	    			commandarray=new byte[]{Constants.COMMAND_Remote_Controller_8B_CT[0],
					    							Constants.COMMAND_Remote_Controller_8B_CT[1],
					    							(byte)((0xff&red)/200.0f*vividnessPro),
					    							(byte)((0xff&green)/200.0f*vividnessPro),
					    							(byte)((0xff&blue)/200.0f*vividnessPro),
					    							(byte)(brightnessPro*1),
					    							0x02,
					    							Constants.COMMAND_Remote_Controller_8B_CT[2],
					    							Constants.COMMAND_Remote_Controller_8B_CT[3]
													};
					
					commandarray2 = new byte[]{Constants.COMMAND_Remote_Controller_86_CT[0],
												Constants.COMMAND_Remote_Controller_86_CT[1],	
												(byte)((0xff&red)/200.0f*vividnessPro),				
												(byte)((0xff&green)/200.0f*vividnessPro),		
												(byte)((0xff&blue)/200.0f*vividnessPro),
												(byte)(brightnessPro*1),
												Constants.COMMAND_Remote_Controller_86_CT[2],
												Constants.COMMAND_Remote_Controller_86_CT[3]
												};
	    		}else if(lightImageIndex.equals(Constants.LIGHT_WARM)){
	    			gen2Command = false;
		    		commandarray = Constants.COMMAND_Set_RGBW_86_WARM;
					commandarray2 = new byte[]{Constants.COMMAND_Remote_Controller_8B_CT[0],
												Constants.COMMAND_Remote_Controller_8B_CT[1],
												(byte)0xff,
												(byte)0x00,
												(byte)0x00,
												(byte)0x00,
												0x01,
												Constants.COMMAND_Remote_Controller_8B_CT[2],
												Constants.COMMAND_Remote_Controller_8B_CT[3]
											  };
	    		}else if(lightImageIndex.equals(Constants.LIGHT_COLD)){
	    			gen2Command = false;
					commandarray = Constants.COMMAND_Set_RGBW_86_COLD;
					commandarray2 = new byte[]{Constants.COMMAND_Remote_Controller_8B_CT[0],
												Constants.COMMAND_Remote_Controller_8B_CT[1],
												(byte)0x00,
												(byte)0x00,
												(byte)0x00,
												(byte)0xFF,
												0x02,
												Constants.COMMAND_Remote_Controller_8B_CT[2],
												Constants.COMMAND_Remote_Controller_8B_CT[3]
											  };
				}else if(lightImageIndex.equals(Constants.LIGHT_OFF)){
					gen2Command = false;
					commandarray = Constants.COMMAND_Remote_Controller_85_Lamp_OFF;
					commandarray2 = Constants.COMMAND_Save_Data_89_Write;
				}
			}else if(CTState == CT_ON){
				// Each tap moves to the next CT mode; after CT_OFF it wraps to CT_WARM.
				CTImageIndex++;
				if(CTImageIndex>Constants.CT_OFF){
					CTImageIndex=Constants.CT_WARM;
				}
				lightImageButton.setBackgroundResource(CTImageChangeArray[CTImageIndex]);
				if(CTImageIndex.equals(Constants.CT_WARM)){
					gen2Command = false;
					commandarray = Constants.COMMAND_Set_RGBW_86_WARM;
					commandarray2 = new byte[]{Constants.COMMAND_Remote_Controller_8B_CT[0],
												Constants.COMMAND_Remote_Controller_8B_CT[1],
												(byte)0xff,
												(byte)0x00,
												(byte)0x00,
												(byte)0x00,
												0x01,
												Constants.COMMAND_Remote_Controller_8B_CT[2],
												Constants.COMMAND_Remote_Controller_8B_CT[3]
											  };
				}else if(CTImageIndex.equals(Constants.CT_COLD)){
					gen2Command = false;
					commandarray = Constants.COMMAND_Set_RGBW_86_COLD;
					commandarray2 = new byte[]{Constants.COMMAND_Remote_Controller_8B_CT[0],
												Constants.COMMAND_Remote_Controller_8B_CT[1],
												(byte)0x00,
												(byte)0x00,
												(byte)0x00,
												(byte)0xFF,
												0x01,
												Constants.COMMAND_Remote_Controller_8B_CT[2],
												Constants.COMMAND_Remote_Controller_8B_CT[3]
											  };
				}else if(CTImageIndex.equals(Constants.CT_OFF )){
					gen2Command = false;
					commandarray = Constants.COMMAND_Remote_Controller_85_Lamp_OFF;
					commandarray2 = Constants.COMMAND_Save_Data_89_Write;
				}
			}
			// The image has already changed; the command is sent only if nothing else is in
			// flight, so a tap during a write changes the image without changing the lamps.
			if(bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE &&  atCommand == null ){
				atCommand= new byte[commandarray.length+commandarray2.length];	
				 System.arraycopy(commandarray, 0, atCommand, 0, commandarray.length);
			     System.arraycopy(commandarray2, 0, atCommand, commandarray.length, commandarray2.length);
				bluetoothState = STATE_WRITING;
				commandState = STATE_LIGHTMODE;
				writeBluetoothCommand();
			}

		}else if(view.getId()==R.id.btn_set_name){//設置群組名稱
			// Renames only when the text is non-empty and differs from the connected group's name.
			// The list entry is updated, but the groupName field keeps the old value.
			if(!TextUtils.isEmpty(nameEditText.getText()) && !nameEditText.getText().toString().equals(groupName) ){
				Constants.multipleGroupList.get(currectGroupIndex).setGroupName(new String(nameEditText.getText().toString()));	
				reasonState=STATE_CHANGE_NAME;
				sendScreenMessage();
			}
		}
	}
    @Override
    public void onSensorChanged(SensorEvent event) {
	    	if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
	        float[] values = event.values;
    		byte[] commandarray;
    		byte[] commandarray2;
	        if(values[2] > 9 && values[2] < 10){//上
	        	if(flipState==FLIP_DOWN){
	        		Log.i(TAG, "UP");
		        	flipState=FLIP_UP;
			        byte red = (byte) sp.getInt("sc_r", 0);
			        byte green = (byte) sp.getInt("sc_g", 0);
			        byte blue = (byte) sp.getInt("sc_b", 0);
					commandarray = new byte[]{
										Constants.COMMAND_RGB_83[0],
										Constants.COMMAND_RGB_83[1],
										red,
										green,
										blue,
										Constants.COMMAND_RGB_83[2],
										Constants.COMMAND_RGB_83[3] };
					commandarray2 = Constants.COMMAND_Save_Data_89_Write;
					if( bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE &&  atCommand == null ){
						atCommand= new byte[commandarray.length+commandarray2.length];	
						 System.arraycopy(commandarray, 0, atCommand, 0, commandarray.length);
					     System.arraycopy(commandarray2, 0, atCommand, commandarray.length, commandarray2.length);
						bluetoothState = STATE_WRITING;
						commandState = STATE_CT;
						writeBluetoothCommand();
					}
	        	}
	        }else if(values[2] > -10 && values[2] < -9 ){//下
				if(flipState == FLIP_UP || flipState == FLIP_IDLE ){
					Log.i(TAG, "DOWN");
					flipState=FLIP_DOWN;
	        		commandarray = Constants.COMMAND_Remote_Controller_85_Lamp_OFF;
	        		commandarray2 = Constants.COMMAND_Save_Data_89_Write;
					if( bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE &&  atCommand == null){
						atCommand= new byte[commandarray.length+commandarray2.length];	
						 System.arraycopy(commandarray, 0, atCommand, 0, commandarray.length);
					     System.arraycopy(commandarray2, 0, atCommand, commandarray.length, commandarray2.length);
						bluetoothState = STATE_WRITING;
						commandState = STATE_CT;
						writeBluetoothCommand();
					}
				}
	        }
	    }
    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
  	
    }

}
