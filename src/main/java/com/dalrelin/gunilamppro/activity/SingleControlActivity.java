/*
 * Drives one Bluetooth LE lamp at a time, chosen by swiping through pages built from
 * Constants.groupSelectList. Selecting a page binds LowEnergyService and connects to that lamp. It
 * then writes a password verify command and an initial command, and the page shows as selected
 * only after the service broadcasts that both writes finished. Every control (the brightness and
 * vividness bars, the colour and CT callbacks, the light-mode button, renaming, phone flips and
 * rotation gestures) builds a byte command into the single atCommand slot and sends it through
 * writeBluetoothCommand. bluetoothState, commandState and atCommand act together as a lock: a
 * command starts only when the link is connected, no command is pending and the slot is null, and
 * the ACTION_GATT_WRITE handler frees the slot again, in some cases after a short delay.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import com.dalrelin.gunilamppro.model.AlarmGroup;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.view.SingleColorPickerView;
import com.dalrelin.gunilamppro.view.SingleColorSlider;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import static com.dalrelin.gunilamppro.Constants.*;

public class SingleControlActivity extends Activity implements View.OnClickListener, SensorEventListener {
    /**
     * Hex digits for bytesToHex, indexed by a 4-bit nibble value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private String TAG = "SingleControlActivity";
    /**
     * Read once when the activity object is constructed, from the screen size kept in Constants;
     * onCreate uses width and height to pick one of three fixed pixel layouts.
     */
    int width = Constants.screenSize[0];
    int height = Constants.screenSize[1];
    double screenSize = Constants.screenSizeInch;
    /**
     * Backgrounds for the light button, indexed by lightImageIndex, or by CTImageIndex once a
     * non-CT mode has been tapped; four entries, one per light mode.
     */
    private Integer[] lightImageChangeArray = new Integer[]{R.drawable.light, R.drawable.light_warm, R.drawable.light_cold, R.drawable.light_off};
    /**
     * Backgrounds used while CT is on and ImageState is still false; only the first entry differs
     * from lightImageChangeArray.
     */
    private Integer[] CTImageChangeArray = new Integer[]{R.drawable.light_blue, R.drawable.light_warm, R.drawable.light_cold, R.drawable.light_off};
    /**
     * Position in the light-mode cycle that the next light-button tap applies; onClick advances it
     * after each tap and wraps it back to Constants.LIGHT after Constants.LIGHT_OFF. CTImageIndex
     * plays the same role while CT is on.
     */
    public static Integer lightImageIndex;
    public static Integer CTImageIndex;
    public static ImageButton lightImageButton;
    public static SingleControlActivity singleControlActivity;
    /**
     * Set by any light-button tap outside CT mode; while CT is on it chooses between the CT images
     * with fixed commands (false) and the regular images with rgbColor-based commands (true).
     * onCreate resets it.
     */
    private static boolean ImageState = false;
    /**
     * Filled in onWindowFocusChanged with the on-screen centres and heights of the colour picker
     * and the light background; public and static so other classes can read them without holding
     * this activity.
     */
    public static Point colorCirclePoint;
    public static Point lightBkPoint;
    public static int colorCircleRadius;
    public static int lightBkRadius;
    private FrameLayout framelayout;
    private SharedPreferences sp = null;
    private SharedPreferences.Editor editor = null;
    private Context context = null;
    /**
     * viewList and deviceNameList get one page and one name per entry of
     * Constants.groupSelectList, in the same order, so a pager position is also an index into
     * groupSelectList.
     */
    private List<View> viewList = new ArrayList<>();
    private List<String> deviceNameList = new ArrayList<>();
    private ViewPager selectViewPager;
    private LayoutInflater layoutInflater = null;
    /**
     * currectDeviceIndex is the page whose lamp is connected or being connected; chooseDeviceIndex
     * is the page the user last selected. When they differ after a disconnect, the disconnect
     * handler connects to the chosen page.
     */
    private int currectDeviceIndex = 0;
    private int chooseDeviceIndex = 0;
    /**
     * Position of the current lamp in Constants.allDeviceList, found by address in
     * initialConnectBluetoothDevice; renaming writes the new name there.
     */
    private int AllDeviceListIndex = 0;
    private NotificationReceiver nReceiver;
    /**
     * Milliseconds the command slot stays held after a light-mode, colour or CT write is
     * acknowledged; bar writes are held for 10 ms instead.
     */
    private int delaytime = 40;
    private ImageButton backImageButton;
    private ImageView lightImageView;
    private SingleColorSlider colorSlider;
    private SingleColorPickerView singleColorSelect;
    private SeekBar brightnessSeekBar;
    private SeekBar vividnessSeekBar;
    private TextView vividnessText;
    private EditText nameEditText;
    private Button setNameButton;
    private Button selectButton;
    private Button gesture;
    /**
     * notificationState values, set by NotificationReceiver and read by the face-up and face-down
     * handling to decide whether a notification effect must be stopped first.
     */
    private static final int NOTIFICATION_IDLE = 0;
    private static final int NOTIFICATION_POST = 1;
    private static final int NOTIFICATION_REMOVE = 2;
    /**
     * Stays CT_STATE_IDLE until setCTSwitch is called; CT_ON hides the vividness bar and switches
     * the light button and the brightness bar to their CT behaviour.
     */
    private int CTState = 0;
    private static final int CT_STATE_IDLE = 0;
    private static final int CT_ON = 1;
    private static final int CT_OFF = 2;
    /**
     * Last detected face-up or face-down orientation, so a command goes out only when the
     * orientation changes, not on every sensor event.
     */
    private int flipState = 0;
    private static final int FLIP_IDLE = 0;
    private static final int FLIP_UP = 1;
    private static final int FLIP_DOWN = 2;
    /**
     * While GESTURE_ON, rotation-vector events set the colour and accelerometer flips are ignored;
     * setCTSwitch(true) sets GESTURE_OFF.
     */
    private int gestureState = 0;
    private static final int GESTURE_IDLE = 0;
    private static final int GESTURE_ON = 1;
    private static final int GESTURE_OFF = 2;
    private int notificationState = 0;
    private Handler connectHandler = null;
    /**
     * The single command slot. It is non-null from the moment a command is built until the
     * matching write broadcast, a write failure or a disconnect clears it. Senders check that it
     * is null first, so at most one of their writes is pending at a time.
     */
    private byte[] atCommand = null;
    private byte[] extraAtCommand = null;
    private boolean gen2Command = false;
    /**
     * Copied from groupSelectList when a connection starts and set back to null on every reset;
     * broadcasts are matched to the current lamp by comparing their address with deviceAddress.
     */
    private String deviceAddress = null;
    private String deviceName = null;
    private String devicePassword = null;
    /**
     * Read from the preferences in onCreate; the verify command is built from this value, not from
     * devicePassword.
     */
    private String savePassword;
    /**
     * Connection phase, one of STATE_IDLE, STATE_CONNECTING, STATE_CONNECTED, STATE_WRITING or
     * STATE_DISCONNECTING; the other constants that share these numbers belong to commandState or
     * reasonState.
     */
    private int bluetoothState = 0;
    /**
     * Kind of command held in atCommand; the ACTION_GATT_WRITE handler switches on it to decide
     * what follows the acknowledgement.
     */
    private int commandState = 0;
    /**
     * Chooses the toast sendScreenMessage shows; it is reset to STATE_IDLE after each showing.
     */
    private int reasonState = 0;
    private ProgressDialog progress;
    private ProgressDialog reConnect;
    /**
     * Values the two bars held when last released, loaded from the preferences at start; the
     * colour and mode commands scale their colour bytes by these.
     */
    private int vividnessPro;
    private int brightnessPro;
    /**
     * The constant groups reuse numbers: STATE_VERIFY, STATE_CONNECTING and STATE_ERROR are all 1,
     * STATE_CHANGE and STATE_CONNECTED are both 2, and so on. A constant therefore only has
     * meaning when compared with its own field.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_VERIFY = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_WRITING = 3;
    private static final int STATE_DISCONNECTING = 4;
    /**
     * STATE_ERROR through STATE_RECONNECT are reasonState values for sendScreenMessage. The retry
     * dialog's Cancel also stores STATE_ERROR in bluetoothState, where its value 1 reads as
     * STATE_CONNECTING.
     */
    private static final int STATE_ERROR = 1;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_TIMEOUT = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_CANCEL = 4;
    private static final int STATE_RECONNECT = 5;
    /**
     * STATE_CHANGE, STATE_BRIGHTNESS, STATE_VIVIDNESS, STATE_LIGHTMODE, STATE_COLOR, STATE_INIT
     * and STATE_CT are commandState values; STATE_CHANGE_NAME and STATE_CHANGE_NAME_ERROR are
     * reasonState values.
     */
    private static final int STATE_CHANGE = 2;
    private static final int STATE_BRIGHTNESS = 3;
    private static final int STATE_COLOR = 6;
    private static final int STATE_VIVIDNESS = 4;
    private static final int STATE_LIGHTMODE = 5;
    private static final int STATE_CT = 8;
    private static final int STATE_CHANGE_NAME = 6;
    private static final int STATE_CHANGE_NAME_ERROR = 7;
    private static final int STATE_INIT = 7;
    /**
     * Set in onServiceConnected. Each reset path sets it to null as it unbinds, and that null
     * check keeps later paths from unbinding a second time.
     */
    private static LowEnergyService bluetoothService;
    /**
     * Six colour bytes that the bar listeners scale: entries 0 to 2 fill the first command of a
     * bar write and entries 3 to 5 the second. Each light-mode tap, colour pick and CT pick
     * rewrites them.
     */
    private static byte[] lightImagergb;
    /**
     * True while a colour write is pending; cleared when its acknowledgement frees the slot, on a
     * write failure and in onWindowFocusChanged.
     */
    public static boolean colorState;
    /**
     * Last colour sent from the picker callback, reused when the light button returns to the
     * colour mode; onCreate starts it as 64, 0, 0.
     */
    private static byte[] rgbColor;
    /**
     * Set by the off mode of the light button; the write handler then sends one extra lamp-off
     * command, counting it in lampCloseCount, and resets both fields afterwards.
     */
    private boolean isLampClose = false;
    private int lampCloseCount = 0;
    private Handler messagehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };


    /**
     * Reads the stored settings, sizes the lamp images for the screen and builds one pager page
     * per selected device. It then wires every listener, registers for the service broadcasts and
     * starts connecting to the first page's lamp.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_control);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        context = this;
        sp = context.getSharedPreferences("GuniLamp", MODE_PRIVATE);
        editor = sp.edit();
        savePassword = sp.getString("password", "0000");
        vividnessPro = sp.getInt("sc_Vividness", Constants.DEFALT_Vividness_Progress);
        brightnessPro = sp.getInt("sc_Brightness", Constants.DEFALT_Brightness_Progress);
        lightImageIndex = sp.getInt("sc_light", Constants.LIGHT);
        // The stored mode is read but replaced by 0, so the light button starts from the first
        // image each time the screen opens; CTImageIndex and ImageState are reset the same way.
        lightImageIndex = 0;
        CTImageIndex = 0;
        ImageState = false;
        // New colour arrays for each visit; only rgbColor[0] starts non-zero, so a colour-mode tap
        // before any pick sends 64, 0, 0 scaled by vividness.
        lightImagergb = new byte[6];
        rgbColor = new byte[3];
        rgbColor[0] = 64;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        backImageButton = (ImageButton) findViewById(R.id.ibtn_back);
        nameEditText = (EditText) findViewById(R.id.edt_sc_lamp_name);
        vividnessText = (TextView) findViewById(R.id.vividness_text);
        brightnessSeekBar = (SeekBar) findViewById(R.id.skb_brightness);
        vividnessSeekBar = (SeekBar) findViewById(R.id.skb_vividness);
        setNameButton = (Button) findViewById(R.id.btn_set_name);
        singleColorSelect = (SingleColorPickerView) findViewById(R.id.color_select);
        Log.i("Oskar", "screen size=" + width + "&" + height);
        Log.i(TAG, "screen dpi=" + Constants.screenDpi[0] + "&" + Constants.screenDpi[1]);
        Log.i(TAG, "screen inch=" + Constants.screenSizeInch);

        // Three fixed pixel sets keyed to the screen. At least 1080x1920 gets a 126x175 button, a
        // 310x310 background and a 100x600 slider; at least 720x1280 gets the medium set; anything
        // smaller gets the small set. A 1080x1800 screen fails the first test and gets the medium
        // set.
        if (width >= 1080 && height >= 1920) {
            framelayout = (FrameLayout) findViewById(R.id.framelayout);
            lightImageButton = (ImageButton) findViewById(R.id.lightImageView);
            lightImageView = (ImageView) findViewById(R.id.light_bk);
            colorSlider = (SingleColorSlider) findViewById(R.id.color_slider);
            FrameLayout.LayoutParams lightParamslp = new FrameLayout.LayoutParams(126, 175);
            lightParamslp.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams lightBkParamslp = new FrameLayout.LayoutParams(310, 310);
            lightBkParamslp.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams lightSliderParamslp = new FrameLayout.LayoutParams(100, 600);
            lightSliderParamslp.setMargins(50, 0, 0, 0);
            lightImageButton.setLayoutParams(lightParamslp);
            lightImageView.setLayoutParams(lightBkParamslp);
            colorSlider.setLayoutParams(lightSliderParamslp);
            // Removing and re-adding the three views fixes their order: background first, then the
            // button above it, then the slider, since a FrameLayout draws later children on top.
            framelayout.removeView(lightImageButton);
            framelayout.removeView(lightImageView);
            framelayout.removeView(colorSlider);
            framelayout.addView(lightImageView, lightBkParamslp);
            framelayout.addView(lightImageButton, lightParamslp);
            framelayout.addView(colorSlider, lightSliderParamslp);
        } else if (width >= 720 && height >= 1280) {
            framelayout = (FrameLayout) findViewById(R.id.framelayout);
            lightImageButton = (ImageButton) findViewById(R.id.lightImageView);
            lightImageView = (ImageView) findViewById(R.id.light_bk);
            colorSlider = (SingleColorSlider) findViewById(R.id.color_slider);
            FrameLayout.LayoutParams lightParamslp = new FrameLayout.LayoutParams(78, 108);
            lightParamslp.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams lightBkParamslp = new FrameLayout.LayoutParams(195, 195);
            lightBkParamslp.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams lightSliderParamslp = new FrameLayout.LayoutParams(60, 400);
            lightSliderParamslp.setMargins(40, 0, 0, 0);
            lightImageButton.setLayoutParams(lightParamslp);
            lightImageView.setLayoutParams(lightBkParamslp);
            colorSlider.setLayoutParams(lightSliderParamslp);
            framelayout.removeView(lightImageButton);
            framelayout.removeView(lightImageView);
            framelayout.removeView(colorSlider);
            framelayout.addView(lightImageView, lightBkParamslp);
            framelayout.addView(lightImageButton, lightParamslp);
            framelayout.addView(colorSlider, lightSliderParamslp);
        } else {
            framelayout = (FrameLayout) findViewById(R.id.framelayout);
            lightImageButton = (ImageButton) findViewById(R.id.lightImageView);
            lightImageView = (ImageView) findViewById(R.id.light_bk);
            colorSlider = (SingleColorSlider) findViewById(R.id.color_slider);
            FrameLayout.LayoutParams lightParamslp = new FrameLayout.LayoutParams(52, 72);
            lightParamslp.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams lightBkParamslp = new FrameLayout.LayoutParams(130, 130);
            lightBkParamslp.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams lightSliderParamslp = new FrameLayout.LayoutParams(50, 300);
            lightSliderParamslp.setMargins(20, 0, 0, 0);
            lightImageButton.setLayoutParams(lightParamslp);
            lightImageView.setLayoutParams(lightBkParamslp);
            colorSlider.setLayoutParams(lightSliderParamslp);
            framelayout.removeView(lightImageButton);
            framelayout.removeView(lightImageView);
            framelayout.removeView(colorSlider);
            framelayout.addView(lightImageView, lightBkParamslp);
            framelayout.addView(lightImageButton, lightParamslp);
            framelayout.addView(colorSlider, lightSliderParamslp);
        }

        Log.i(TAG, "select group size=" + Constants.groupSelectList.size());
        Log.i(TAG, "all device size=" + Constants.allDeviceList.size());
        selectViewPager = (ViewPager) findViewById(R.id.viewPager);
        selectViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i(TAG, "on page scrolled position=" + position + "offset=" + positionOffset + "position pixel=" + positionOffsetPixels);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            // A page change while connecting, writing or disconnecting is ignored, so the pager
            // can then show a lamp other than the connected one. Otherwise the page becomes
            // chooseDeviceIndex and AutoConnect connects it, or first disconnects the current
            // lamp.
            @Override
            public void onPageSelected(int index) {
                Log.d(TAG, "set viewposition  ");
                if ((bluetoothState == STATE_IDLE) || (bluetoothState == STATE_CONNECTED)) {
                    chooseDeviceIndex = index;
                    AutoConnect();
                }
            }
        });
        lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);
        brightnessSeekBar.setProgress(brightnessPro);
        vividnessSeekBar.setProgress(vividnessPro);
        // initial devices block
        if (Constants.groupSelectList.size() != 0) {
            // Names are collected in groupSelectList order; the log prints the deviceName field,
            // which is still null at this point.
            for (BlueToothDevice bluetoothDevice : Constants.groupSelectList) {
                deviceNameList.add(bluetoothDevice.getDeviceName());
                Log.i("test1", "deviceName = " + deviceName);
            }
        }
        if (deviceNameList.size() != 0) {
            // Each page is tagged lamp_not_selected; AutoConnect reads this tag to tell the
            // connected lamp's page from the others. With an empty group no adapter is set and
            // AutoConnect does nothing.
            for (int index = 0; index < deviceNameList.size(); index++) {
                layoutInflater = LayoutInflater.from(this);
                View view = layoutInflater.inflate(R.layout.image_view_layout, null);
                ImageView deviceImageImageView = (ImageView) view.findViewById(R.id.deviceImageView);
                deviceImageImageView.setTag(R.drawable.lamp_not_selected);
                viewList.add(view);
            }
            selectViewPager.setAdapter(new ViewPageAdapter());
        }

        backImageButton.setOnClickListener(this);
        lightImageButton.setOnClickListener(this);
        setNameButton.setOnClickListener(this);
        // Only checks the text and logs; nothing reaches the lamp from here, because renaming goes
        // through the set-name button.
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (TextUtils.isEmpty(nameEditText.getText())) return;
                // deviceName can be null while disconnected, so the field's text is compared to it.
                if ((hasFocus == true) && (nameEditText.getText().toString().equals(deviceName))) {
                    return;
                }
                Log.i("test3", "deviceName = " + deviceName);

                Log.i(TAG, "name edittext onfocus change is called");
            }
        });
        // Each move sends a colour command and a save command together in one write. Sending
        // happens only when the slot is free, so values that arrive while a write is pending are
        // skipped; the 10 ms hold after each acknowledgement limits how often a write goes out.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private int brightnessProgress = 0;
            private float progress_2 = 0;
            private byte warm;
            private byte cold;
            private byte red;
            private byte green;
            private byte blue;

            // The final value is only staged in the editor here; it reaches storage with the next
            // commit on the same editor, such as in the light-mode write handler or the gesture
            // handler. brightnessPro feeds the later colour and mode commands.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "brightnessSeekBar progress stop " + brightnessProgress);
                editor.putInt("sc_Brightness", brightnessProgress);
                brightnessPro = brightnessProgress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "brightnessSeekBar progress start ");
                warm = (byte) sp.getInt("sc_warm", 0);
                cold = (byte) sp.getInt("sc_cold", 0);
                red = lightImagergb[0];
                green = lightImagergb[1];
                blue = lightImagergb[2];
                Log.i(TAG, "start warm=" + warm + "cold" + cold);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightnessProgress = progress;
                Log.i(TAG, " brightnessProgress = " + brightnessProgress);
                // Values below 3 are sent as 0, so the low end of the bar turns the white byte
                // fully off.
                if (brightnessProgress < 3) {
                    brightnessProgress = 0;
                }
                if ((bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null)) {
                    // With CT on, the colour bytes follow this bar. With CT idle or off, the
                    // colour stays scaled by the last vividness and only the white byte follows
                    // this bar.
                    if (!(CTState == CT_STATE_IDLE || CTState == CT_OFF)) {
                        bluetoothState = STATE_WRITING;
                        commandState = STATE_BRIGHTNESS;
                        // A CTImageIndex outside 0 to 3 sends zero colour and the raw bar value as
                        // the fourth byte; an index in 0 to 3 scales lightImagergb instead.
                        if (CTImageIndex != 0 && CTImageIndex != 1 && CTImageIndex != 2 && CTImageIndex != 3) {
                            byte[] oneContent = new byte[]{COMMAND_White_86[0], COMMAND_White_86[1], 0, 0, 0, (byte) brightnessProgress, COMMAND_White_86[2], COMMAND_White_86[3]};
                            byte[] twoContent = new byte[]{COMMAND_Save_Data_8B_Write[0], COMMAND_Save_Data_8B_Write[1], 0, 0, 0, (byte) brightnessProgress, COMMAND_Save_Data_8B_Write[2], COMMAND_Save_Data_8B_Write[3], COMMAND_Save_Data_8B_Write[4]};
                            atCommand = new byte[oneContent.length + twoContent.length];
                            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                            writeBluetoothCommand();
                        } else {
                            // Each colour byte is the stored value times progress/200 and the
                            // white byte is progress*255/200. Red 255 at progress 100 gives 127;
                            // progress 200 gives white 255, which the byte cast stores as 0xFF.
                            byte[] oneContent = new byte[]{COMMAND_White_86[0], COMMAND_White_86[1],
                                    (byte) ((lightImagergb[0] & 0xFF) / 200f * (brightnessProgress)),
                                    (byte) ((lightImagergb[1] & 0xFF) / 200f * (brightnessProgress)),
                                    (byte) ((lightImagergb[2] & 0xFF) / 200f * (brightnessProgress)),
                                    (byte) ((brightnessProgress) * 255f / 200f), COMMAND_White_86[2],
                                    COMMAND_White_86[3]};
                            byte[] twoContent = new byte[]{COMMAND_Save_Data_8B_Write[0], COMMAND_Save_Data_8B_Write[1],
                                    (byte) ((lightImagergb[3] & 0xFF) / 200f * (brightnessProgress)),
                                    (byte) ((lightImagergb[4] & 0xFF) / 200f * (brightnessProgress)),
                                    (byte) ((lightImagergb[5] & 0xFF) / 200f * (brightnessProgress)),
                                    (byte) ((brightnessProgress) * 255f / 200f), COMMAND_Save_Data_8B_Write[2],
                                    COMMAND_Save_Data_8B_Write[3], COMMAND_Save_Data_8B_Write[4]};
                            atCommand = new byte[oneContent.length + twoContent.length];
                            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                            Log.i("Mira03", "oneContent = " + bytesToHex(oneContent));
                            Log.i("Mira03", "twoContent = " + bytesToHex(twoContent));
                            writeBluetoothCommand();
                        }

                    } else {
                        bluetoothState = STATE_WRITING;
                        commandState = STATE_BRIGHTNESS;
                        // Here the colour tracks vividnessPro, not this bar: red 200 at vividness
                        // 50 gives 50 whatever the brightness, while brightness 40 gives white
                        // 40*255/200 = 51.
                        byte[] oneContent = new byte[]{COMMAND_White_86[0], COMMAND_White_86[1],
                                (byte) ((lightImagergb[0] & 0xFF) / 200f * (vividnessPro)),
                                (byte) ((lightImagergb[1] & 0xFF) / 200f * (vividnessPro)),
                                (byte) ((lightImagergb[2] & 0xFF) / 200f * (vividnessPro)),
                                (byte) ((brightnessProgress) * 255f / 200f), COMMAND_White_86[2],
                                COMMAND_White_86[3]};

                        byte[] twoContent = new byte[]{COMMAND_Save_Data_8B_Write[0], COMMAND_Save_Data_8B_Write[1],
                                (byte) ((lightImagergb[3] & 0xFF) / 200f * (vividnessPro)),
                                (byte) ((lightImagergb[4] & 0xFF) / 200f * (vividnessPro)),
                                (byte) ((lightImagergb[5] & 0xFF) / 200f * (vividnessPro)),
                                (byte) ((brightnessProgress) * 255f / 200f), COMMAND_Save_Data_8B_Write[2],
                                COMMAND_Save_Data_8B_Write[3], COMMAND_Save_Data_8B_Write[4]};
                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                        Log.i("Mira+03", "oneContent = " + bytesToHex(oneContent));
                        Log.i("Mira+03", "twoContent = " + bytesToHex(twoContent));
                        writeBluetoothCommand();
                    }
                } else {
                    Log.d(TAG, "test ");
                }
            }
        });
        vividnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private double progressRescale;
            private double vividnessProgress = 0;

            private byte red;
            private byte green;
            private byte blue;

            // As with brightness, the value is staged without a commit; vividnessPro then scales
            // the colour in the brightness bar and in the colour and mode commands.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "vividnessSeekBar trace stop " + (int) vividnessProgress);
                editor.putInt("sc_Vividness", (int) vividnessProgress);
                vividnessPro = (int) vividnessProgress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "vividnessSeekBar progress start ");
                red = lightImagergb[0];
                green = lightImagergb[1];
                blue = lightImagergb[2];
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Lifts the bar from 0..255 onto 80..255 with integer division: progress 0 gives
                // 80, progress 128 gives 127*80/255 = 39 plus 128 = 167, and progress 255 gives
                // 255.
                progressRescale = (255 - progress) * 80 / 255 + progress;
                // Maps the rescaled value onto a logarithmic curve: 80 gives about 2.2, 167 about
                // 24 and 255 about 269 before clamping.
                vividnessProgress = 2.55 * Math.pow(10.0, (progressRescale * 1.0 - 1.0) / 84 - 1.0);
                // Clamping to 200 keeps the later /200 scaling at or below the stored colour;
                // results below 3 become 0, so progress 0 turns the colour off.
                if (vividnessProgress > 200) {
                    vividnessProgress = 200;
                } else if (vividnessProgress < 3) {
                    vividnessProgress = 0;
                }
                if ((bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null)) {
                    Log.i("Mira", "===0===single start command");
                    bluetoothState = STATE_WRITING;
                    commandState = STATE_VIVIDNESS;

                    // Only the colour changes: each lightImagergb byte times vividness/200 goes
                    // out as an RGB command followed by the save command, with no white byte.
                    // Vividness 24 and red 255 give 30.
                    byte[] oneContent = new byte[]{COMMAND_RGB_83[0], COMMAND_RGB_83[1],
                            (byte) ((lightImagergb[0] & 0xFF) / 200f * ((int) vividnessProgress)),
                            (byte) ((lightImagergb[1] & 0xFF) / 200f * ((int) vividnessProgress)),
                            (byte) ((lightImagergb[2] & 0xFF) / 200f * ((int) vividnessProgress)),
                            COMMAND_RGB_83[2], COMMAND_RGB_83[3]};
                    Log.i("Mira02", "3 oneContent = " + bytesToHex(oneContent));
                    byte[] twoContent = COMMAND_Save_Data_89_Write;
                    atCommand = new byte[oneContent.length + twoContent.length];
                    System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                    System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                    Log.i("Mira02", "3 oneContent = " + bytesToHex(twoContent));
                    writeBluetoothCommand();
                } else {
                    Log.d(TAG, "vv test ");
                }
            }
        });

        // The receiver is registered once here and unregistered in onDestroy.
        registerReceiver(bluetoothReceiver, bluetoothIntentFilter());
        Log.i("Mira", "onCreate AutoConnect");
        // The pager starts on page 0, so this connects to the first lamp in the group, or does
        // nothing when the group is empty.
        AutoConnect();
    }

    /**
     * Sensor listeners exist only while the screen is in front; onPause removes both, so flips and
     * gestures have no effect in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // register listener
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregister listener
        mSensorManager.unregisterListener(this);
    }

    /**
     * Matches the registration in onCreate. The service is unbound only while bluetoothService is
     * set, because every reset path clears it when unbinding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bluetoothReceiver);
        if (bluetoothService != null) {
            unbindService(serviceConnection);
            bluetoothService = null;
        }
    }

    /**
     * Back is routed through the back button's click handler, so leaving by key also sends the
     * colour reset and plays the same exit animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            backImageButton.performClick();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    /**
     * Runs on every focus gain and loss after layout, when view sizes are known. It stores the
     * on-screen centres of the colour picker and light background with their heights, publishes
     * this instance in singleControlActivity and clears colorState.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        int[] slectLocation = new int[2];
        int[] lightLocation = new int[2];
        int slectX = 0;
        int slectY = 0;
        int lightX = 0;
        int lightY = 0;
        singleColorSelect.getLocationOnScreen(slectLocation);
        lightImageView.getLocationOnScreen(lightLocation);
        slectX = slectLocation[0];
        lightX = lightLocation[0];
        slectY = slectLocation[1];
        lightY = lightLocation[1];
        // A picker at screen x 100, y 400 that is 300 by 300 gives centre (250, 550) and a stored
        // radius of 300, its full height.
        colorCirclePoint = getCircleLocation(slectX, slectY, singleColorSelect.getHeight(), singleColorSelect.getWidth());
        lightBkPoint = getCircleLocation(lightX, lightY, lightImageView.getHeight(), lightImageView.getWidth());
        colorCircleRadius = singleColorSelect.getHeight();
        lightBkRadius = lightImageView.getHeight();
        singleControlActivity = this;
        colorState = false;
    }

    /**
     * Shows the toast for reasonState, then resets it to STATE_IDLE; a value with no case, such as
     * STATE_IDLE itself, shows nothing.
     */
    private void sendScreenMessage() {
        switch (reasonState) {
            case STATE_ERROR:
                Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
                break;
            case STATE_TIMEOUT:
                Toast.makeText(this, R.string.connect_timeout, Toast.LENGTH_SHORT).show();
                break;
            case STATE_FAILED:
                Toast.makeText(this, R.string.connect_filed, Toast.LENGTH_SHORT).show();
                break;
            case STATE_CANCEL:
                Toast.makeText(this, R.string.connect_cancel, Toast.LENGTH_SHORT).show();
                break;
            case STATE_RECONNECT:
                Toast.makeText(this, R.string.connect_reconnect, Toast.LENGTH_SHORT).show();
                break;
            case STATE_CHANGE_NAME:
                Toast.makeText(this, R.string.name_change, Toast.LENGTH_SHORT).show();
                break;
            case STATE_CHANGE_NAME_ERROR:
                Toast.makeText(this, R.string.name_change_error, Toast.LENGTH_SHORT).show();
                break;

        }
        messagehandler.sendEmptyMessageDelayed(0, 3000);
        reasonState = STATE_IDLE;
    }

    /**
     * Acts only while connecting with a known address. The outcome comes back as an
     * ACTION_GATT_CONNECTED, CONNECT_FAIL or DISCONNECTED broadcast.
     */
    private void connectBluetoothDevice() {
        Log.d(TAG, "SingleControlActivity connectBluetoothDevice ");
        if ((bluetoothState == STATE_CONNECTING) && (deviceAddress != null)) {
            Log.i(TAG, "connect device address= " + deviceAddress);
            bluetoothService.connectBluetoothDevice(deviceAddress);
        }
    }

    /**
     * Sends the request while connecting or disconnecting; completion arrives as
     * ACTION_GATT_DISCONNECTED, whose handler resets the state.
     */
    private void disconnectBluetoothDevice() {
        if (((bluetoothState == STATE_CONNECTING) || (bluetoothState == STATE_DISCONNECTING)) && (deviceAddress != null)) {
            Log.d(TAG, "SingleControlActivity disconnectBluetoothDevice ");
            bluetoothService.disconnectBluetoothDevice(deviceAddress);
        }
    }

    /**
     * Called by the 30-second timer. The connecting guard makes a timer that fires after success
     * or failure do nothing; otherwise it clears the lamp, unbinds, shows the timeout toast and
     * offers a retry.
     */
    private void timeoutBluetoothDevice() {
        if ((bluetoothState == STATE_CONNECTING)) {
            Log.d(TAG, "SingleControlActivity timeoutBluetoothDevice ");
            deviceAddress = null;
            deviceName = null;
            devicePassword = null;
            bluetoothState = STATE_IDLE;
            reasonState = STATE_TIMEOUT;
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            sendScreenMessage();
            progress.dismiss();
            ReConnectDialog();
        }
    }

    /**
     * Same reset as a timeout but with the failure toast. It is reached from a connect-fail
     * broadcast or from a disconnect while still connecting, and both of these cancel the timer
     * first.
     */
    private void failBluetoothDevice() {
        if ((bluetoothState == STATE_CONNECTING)) {
            Log.d(TAG, "DeviceManagementActivity fail BluetoothDevice ");
            deviceAddress = null;
            deviceName = null;
            devicePassword = null;
            bluetoothState = STATE_IDLE;
            reasonState = STATE_FAILED;
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            sendScreenMessage();
            progress.dismiss();
            ReConnectDialog();
        }
    }

    /**
     * Reset without offering a retry, reached from the retry dialog's Cancel.
     */
    private void cancelBluetoothDevice() {
        if ((bluetoothState == STATE_CONNECTING)) {
            Log.d(TAG, "DeviceManagementActivity cancel BluetoothDevice ");
            deviceAddress = null;
            deviceName = null;
            devicePassword = null;
            bluetoothState = STATE_IDLE;
            reasonState = STATE_CANCEL;
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            sendScreenMessage();
            progress.dismiss();
        }
    }

    /**
     * Run by the progress dialog's Cancel. It stops the timer and stores STATE_RECONNECT without
     * showing it; the toast appears when the retry dialog's Re-Connect calls sendScreenMessage.
     */
    private void reConnectBluetoothDevice() {
        if ((bluetoothState == STATE_CONNECTING)) {
            Log.d(TAG, "DeviceManagementActivity reconnect BluetoothDevice ");
            deviceAddress = null;
            deviceName = null;
            devicePassword = null;
            bluetoothState = STATE_IDLE;
            reasonState = STATE_RECONNECT;
            connectHandler.removeCallbacksAndMessages(null);
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            progress.dismiss();
            ReConnectDialog();
        }
    }

    /**
     * Sends a copy of command once the link is connected and retries every 100 ms while a write is
     * pending. In the idle, connecting or disconnecting states the command is dropped. Because a
     * copy is queued, later changes to the caller's array do not reach the write.
     */
    private void writeLastOneCommand(int state, byte[] command) {
        final int commandstate = state;
        final byte[] lastoneCommand = new byte[command.length];
        System.arraycopy(command, 0, lastoneCommand, 0, command.length);
        if (bluetoothState == STATE_WRITING) {
            Log.d(TAG, "SingleControlActivity writeLastOneCommand repeat ");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    writeLastOneCommand(commandstate, lastoneCommand);
                }
            }, 100);
        } else if (bluetoothState == STATE_CONNECTED) {
            Log.d(TAG, "SingleControlActivity writeLastOneCommand Start ");
            bluetoothState = STATE_WRITING;
            commandState = commandstate;
            atCommand = new byte[lastoneCommand.length];
            System.arraycopy(lastoneCommand, 0, atCommand, 0, lastoneCommand.length);
            writeBluetoothCommand();
        }
    }

    /**
     * Hands atCommand to the service only after a write has been claimed, so callers must set
     * bluetoothState, commandState and atCommand first. The second argument is false for verify
     * and rename commands and true for all others.
     */
    private void writeBluetoothCommand() {
        if ((bluetoothState == STATE_WRITING) && (commandState != STATE_IDLE) && (atCommand != null)) {
            Log.d(TAG, "SingleControlActivity writeBluetoothCommand ");
            boolean type = true;
            if ((commandState == STATE_VERIFY) || (commandState == STATE_CHANGE)) {
                type = false;
            }

            // the verify command carries the password
            if (commandState != STATE_VERIFY) {
                Log.i("Mira2017", "===write=== atCommand = " + bytesToHex(atCommand));
            }
            bluetoothService.writeBluetoothDevice(deviceAddress, type, atCommand);
        }
    }

    /**
     * Starts a connection to the lamp at the given groupSelectList index. It unbinds any previous
     * service, copies the name, address and password, and finds the lamp in allDeviceList by
     * address. It then binds the service, and connecting continues in onServiceConnected.
     */
    private void initialConnectBluetoothDevice(int index) {
        if (bluetoothService != null) {
            bluetoothService = null;
            unbindService(serviceConnection);
        }

        deviceName = Constants.groupSelectList.get(index).getDeviceName();
        deviceAddress = Constants.groupSelectList.get(index).getAddress();
        // When several entries share the address, the last one wins; with no match,
        // AllDeviceListIndex keeps its earlier value.
        for (int i = 0; i < Constants.allDeviceList.size(); i++) {
            if (deviceAddress.equals(Constants.allDeviceList.get(i).getAddress())) {
                AllDeviceListIndex = i;
                Log.i(TAG, "initial index=" + AllDeviceListIndex);
            }
        }
        devicePassword = Constants.groupSelectList.get(index).getPassword();
        Intent gattServiceIntent = new Intent(SingleControlActivity.this, LowEnergyService.class);
        Log.i("Mira", "1");
        // Flag 1 is Context.BIND_AUTO_CREATE, so binding also creates the service if it isn't
        // running.
        bindService(gattServiceIntent, serviceConnection, 1);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Log.i("Mira", "2");
            bluetoothService = ((LowEnergyService.LocalBinder) service).getService();
            Log.i("Mira", "3");
            Log.d(TAG, "SingleControlActivity start connecting ");
            // Exits the screen when Bluetooth can't be initialised.
            if (!bluetoothService.initialize()) {
                finish();
                return;
            }

            // Only an idle link starts connecting; the dialog's Cancel button goes through
            // reConnectBluetoothDevice.
            if (bluetoothState == STATE_IDLE) {
                bluetoothState = STATE_CONNECTING;
                connectBluetoothDevice();
                progress = new ProgressDialog(SingleControlActivity.this);
                progress.setMessage("Connecting...");
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.setButton(DialogInterface.BUTTON_NEGATIVE,
                        "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                reConnectBluetoothDevice();
                            }
                        });
                progress.show();
                // set timer to connect device

                connectHandler = new Handler();
                // The connected, connect-fail and disconnect broadcasts and the dialog's Cancel
                // all cancel this timer. If it fires while the link is still connecting, the
                // attempt is treated as a timeout.
                connectHandler.postDelayed(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        timeoutBluetoothDevice();
                    }
                }, 30000);
            }

        }

        // Clearing the field makes the next reset skip unbindService.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };
    /**
     * Turns the service's broadcasts into state changes. It is registered without a handler, so it
     * runs on the main thread like the listeners and timers that share the state fields.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A connect failure only matters while connecting; the timer is cancelled before the
            // reset so that it can't fire again.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECT_FAIL".equals(action)) {
                if (bluetoothState == STATE_CONNECTING) {
                    Log.d(TAG, "SingleControlActivity connect fail  ");
                    connectHandler.removeCallbacksAndMessages(null);
                    failBluetoothDevice();

                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_WRITE_FAIL".equals(action)) {
                Log.d(TAG, "SingleControlActivity write fail");
                // A failed write frees the command slot, so the next command and swipe are taken.
                if (bluetoothState == STATE_WRITING) {
                    atCommand = null;
                    bluetoothState = STATE_CONNECTED;
                    commandState = STATE_IDLE;
                    colorState = false;
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                Log.d(TAG, "SingleControlActivity Connected " + address);
                // deviceAddress is null after a reset, so an event that arrives after a reset
                // matches nothing.
                if ((address.equals(deviceAddress)))
                    if ((commandState == STATE_IDLE) && (atCommand == null)) {
                        connectHandler.removeCallbacksAndMessages(null);
                        bluetoothState = STATE_WRITING;
                        commandState = STATE_VERIFY;
                        // The first write after connecting is the verify command: the command byte
                        // followed by the stored password's bytes in the platform's default
                        // charset. A four-character ASCII password gives a five-byte command.
                        byte[] atContent = savePassword.getBytes();
                        Log.i("Mira", "===1===single start command");
                        atCommand = new byte[atContent.length + 1];
                        atCommand[0] = Constants.COMMAND_Connect_Device_44[0];
                        System.arraycopy(atContent, 0, atCommand, 1, atContent.length);
                        writeBluetoothCommand();


                    }
                // Runs for every connected broadcast, including one whose address doesn't match.
                progress.dismiss();
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A disconnect while still connecting counts as a failed attempt.
                if (bluetoothState == STATE_CONNECTING) {
                    Log.d(TAG, "SingleControlActivity loss fail connect ");
                    connectHandler.removeCallbacksAndMessages(null);
                    failBluetoothDevice();
                } else if ((bluetoothState == STATE_DISCONNECTING) || (bluetoothState == STATE_CONNECTED) || (bluetoothState == STATE_WRITING)) {
                    // A lamp that goes out of reach or powers off is released as a requested
                    // disconnect is, so a swipe or Re-Connect can connect again.
                    String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                    Log.d(TAG, "SingleControlActivity DisConnected " + address);
                    bluetoothState = STATE_IDLE;
                    atCommand = null;
                    commandState = STATE_IDLE;
                    deviceAddress = null;
                    deviceName = null;
                    devicePassword = null;
                    // The page goes back to not-selected, so AutoConnect will connect to it again
                    // when it is chosen.
                    final ImageView deviceImageImageView = (ImageView) viewList.get(currectDeviceIndex).findViewById(R.id.deviceImageView);
                    deviceImageImageView.setImageResource(R.drawable.lamp_not_selected);
                    deviceImageImageView.setTag(R.drawable.lamp_not_selected);
                    nameEditText.setText("");
                    if (bluetoothService != null) {
                        bluetoothService = null;
                        unbindService(serviceConnection);
                    }
                    // A swipe during the connection sets chooseDeviceIndex and AutoConnect starts
                    // the disconnect. That disconnect finishes here, and the chosen lamp is
                    // connected next.
                    if (currectDeviceIndex != chooseDeviceIndex) {
                        currectDeviceIndex = chooseDeviceIndex;
                        initialConnectBluetoothDevice(currectDeviceIndex);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_WRITE".equals(action)) {
                String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                Log.d(TAG, "SingleControlActivity Write " + address);
                if ((address.equals(deviceAddress))) {

                    // Once the verify write is acknowledged, the initial command is sent at once
                    // and the slot stays held; the page is marked selected only when that second
                    // write is acknowledged.
                    if ((commandState == STATE_VERIFY)) {
                        Log.d(TAG, "SingleControlActivity verify Ready ");
                        atCommand = null;
                        bluetoothState = STATE_CONNECTED;
                        commandState = STATE_IDLE;
                        bluetoothState = STATE_WRITING;
                        commandState = STATE_INIT;
                        byte[] oneContent = COMMAND_Controller_80_VARIOUS_OFF;
                        Log.i("Mira", "===2===single start command");
                        atCommand = new byte[oneContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        writeBluetoothCommand();
                    } else if (commandState == STATE_INIT) {
                        // Connection complete: the slot is freed and the page is marked selected,
                        // which AutoConnect checks. The name field then shows the lamp's name, and
                        // each alarm group that holds this lamp offers to cancel its alarm.
                        atCommand = null;
                        bluetoothState = STATE_CONNECTED;
                        commandState = STATE_IDLE;

                        final ImageView deviceImageImageView = (ImageView) viewList.get(currectDeviceIndex).findViewById(R.id.deviceImageView);
                        deviceImageImageView.setImageResource(R.drawable.lamp_selected);
                        deviceImageImageView.setTag(R.drawable.lamp_selected);
                        nameEditText.setText(deviceName);
                        Log.i("test3", "deviceName = " + deviceName);

                        canelAlarm();
                    } else if (commandState == STATE_CHANGE) {
                        Log.d(TAG, "SingleControlActivity Change Ready ");
                        atCommand = null;
                        bluetoothState = STATE_CONNECTED;
                        commandState = STATE_IDLE;
                    } else if ((commandState == STATE_LIGHTMODE)) {
                        Log.d(TAG, "SingleControlActivity mode command ");
                        // Saves the mode that comes next, because onClick has already advanced
                        // lightImageIndex.
                        editor.putInt("sc_light", lightImageIndex);
                        editor.commit();

                        // After an off-mode write, the acknowledgement frees the slot, waits 80 ms
                        // on the main thread and, while lampCloseCount is 0, sends a lamp-off plus
                        // save command. The acknowledgement of that second write finds the count
                        // at 1, resets both fields and returns with the slot already free.
                        if (isLampClose == true) {
                            atCommand = null;
                            bluetoothState = STATE_CONNECTED;
                            commandState = STATE_IDLE;
                            try {
                                Thread.sleep(80);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            byte[] oneContent = COMMAND_Remote_Controller_85_Lamp_OFF;
                            byte[] twoContent = COMMAND_Save_Data_89_Write;
                            if ((bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null) && (lampCloseCount < 1)) {
                                Log.i("Mira", "===Light Mode===single start command");
                                atCommand = new byte[oneContent.length + twoContent.length];
                                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                                Log.i(TAG, "lamp close count = " + lampCloseCount);
                                lampCloseCount++;
                                bluetoothState = STATE_WRITING;
                                commandState = STATE_LIGHTMODE;
                                writeBluetoothCommand();
                            } else {
                                lampCloseCount = 0;
                                isLampClose = false;
                                return;
                            }
                        } else {
                            // Other modes hold the slot for delaytime, 40 ms, so commands from the
                            // bars or the button in that window are not sent.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    atCommand = null;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                }
                            }, delaytime);
                        }
                    } else if ((commandState == STATE_BRIGHTNESS) || (commandState == STATE_VIVIDNESS)) {
                        // Bar writes hold the slot for only 10 ms, which lets a drag send about
                        // one command per acknowledgement.
                        Log.d(TAG, "SingleControlActivity bar command ");
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                atCommand = null;
                                bluetoothState = STATE_CONNECTED;
                                commandState = STATE_IDLE;
                            }
                        }, 10);
                    } else if (commandState == STATE_COLOR) {
                        // A colour write also clears colorState when it frees the slot.
                        Log.d(TAG, "SingleControlActivity color command ");
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                atCommand = null;
                                bluetoothState = STATE_CONNECTED;
                                commandState = STATE_IDLE;
                                colorState = false;
                            }
                        }, delaytime);
                    } else if (commandState == STATE_CT) {
                        // Used by the flip, notification and CT writes; it only frees the slot
                        // after delaytime.
                        Log.d(TAG, "SingleControlActivity CT command ");
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                atCommand = null;
                                bluetoothState = STATE_CONNECTED;
                                commandState = STATE_IDLE;
                            }
                        }, delaytime);
                    }
                }
            }
        }

    };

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
     * Sends the colour stored under sc_r, sc_g and sc_b, so the caller must save it there first.
     * It returns false without changing anything when the link isn't connected or a write is
     * pending, so the caller can try again. The colour becomes rgbColor and both halves of
     * lightImagergb, which later bar moves scale.
     */
    public boolean setOnSingleColorSelectListener() {
        boolean result = true;
        Log.i("Mira0", "===change color===single start command");
        if ((bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null)) {
            Log.d(TAG, "SingleControlActivity setOnSingleColorSelectListener");
            bluetoothState = STATE_WRITING;
            commandState = STATE_COLOR;
            colorState = true;

            byte red = (byte) sp.getInt("sc_r", 0);
            byte green = (byte) sp.getInt("sc_g", 0);
            byte blue = (byte) sp.getInt("sc_b", 0);
            rgbColor[0] = red;
            rgbColor[1] = green;
            rgbColor[2] = blue;
            lightImagergb[0] = red;
            lightImagergb[1] = green;
            lightImagergb[2] = blue;
            lightImagergb[3] = red;
            lightImagergb[4] = green;
            lightImagergb[5] = blue;

            // Colour bytes are scaled by vividness: green 255 at vividness 100 gives 127. The
            // first command's brightness byte is brightness*255/200 and it carries mode byte 2;
            // the second command carries brightnessPro unscaled.
            byte[] oneContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) ((red & 0xFF) / 200f * vividnessPro), (byte) ((green & 0xFF) / 200f * vividnessPro), (byte) ((blue & 0xFF) / 200f * vividnessPro), (byte) (255f / 200f * (brightnessPro)), 2, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};
            byte[] twoContent = new byte[]{COMMAND_Remote_Controller_86_CT[0], COMMAND_Remote_Controller_86_CT[1], (byte) ((red & 0xFF) / 200f * vividnessPro), (byte) ((green & 0xFF) / 200f * vividnessPro), (byte) ((blue & 0xFF) / 200f * vividnessPro), (byte) (brightnessPro), COMMAND_Remote_Controller_86_CT[2], COMMAND_Remote_Controller_86_CT[3]};
            Log.i("single0", "single colorCircle clickOn oneContent = " + bytesToHex(oneContent));
            Log.i("single0", "single colorCircle clickOn twoContent = " + bytesToHex(twoContent));
            atCommand = new byte[oneContent.length + twoContent.length];
            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
            writeBluetoothCommand();
        } else {
            Log.d(TAG, "cc test " + bluetoothState);
            result = false;
            Log.i("Mira00", "test");
        }
        return result;
    }

    /**
     * Writes the save command straight to the service while connected or writing, without using
     * the command slot or the state fields; returns false otherwise.
     */
    public boolean setOnSingleColorSelectSaveListener() {
        boolean result = true;
        if ((bluetoothState != STATE_CONNECTED) && (bluetoothState != STATE_WRITING)) {
            result = false;
        } else {
            Log.i(TAG, "color save is send");
            byte[] atContent = COMMAND_Save_GEN2_Data_89_Write;
            bluetoothService.writeBluetoothDevice(deviceAddress, true, atContent);
        }
        return result;
    }

    /**
     * Sends the warm and cold levels stored under sc_warm and sc_cold, scaled by brightness, in
     * the first command with mode byte 1; warm 200 at brightness 100 gives 100. The second command
     * carries the stored colour scaled by brightness. Because lightImagergb is zeroed, later
     * brightness moves send zero colour and change only the white byte.
     */
    public boolean setOnSingleCTSelectListener() {
        boolean result = true;
        Log.i("Mira", "===Mode1 CW===single start command");
        if ((bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null)) {
            Log.d(TAG, "SingleControlActivity setOnMultipleColorSelectListener");
            bluetoothState = STATE_WRITING;
            commandState = STATE_COLOR;
            colorState = true;
            byte red = (byte) sp.getInt("sc_r", 0);
            byte green = (byte) sp.getInt("sc_g", 0);
            byte blue = (byte) sp.getInt("sc_b", 0);
            byte warm = (byte) sp.getInt("sc_warm", 0);
            byte cold = (byte) sp.getInt("sc_cold", 0);
            lightImagergb[0] = 0;
            lightImagergb[1] = 0;
            lightImagergb[2] = 0;
            lightImagergb[3] = 0;
            lightImagergb[4] = 0;
            lightImagergb[5] = 0;
            byte[] oneContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) ((warm & 0xFF) / 200f * brightnessPro), (byte) 0, (byte) 0, (byte) ((cold & 0xFF) / 200f * brightnessPro), 1, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};
            byte[] twoContent = new byte[]{COMMAND_Remote_Controller_86_CT[0], COMMAND_Remote_Controller_86_CT[1], (byte) ((red & 0xFF) / 200f * brightnessPro), (byte) ((green & 0xFF) / 200f * brightnessPro), (byte) ((blue & 0xFF) / 200f * brightnessPro), (byte) (brightnessPro), COMMAND_Remote_Controller_86_CT[2], COMMAND_Remote_Controller_86_CT[3]};
            Log.i("Mira01", "single yellow bar = " + bytesToHex(oneContent));
            Log.i("Mira01", "single yellow bar = " + bytesToHex(twoContent));
            atCommand = new byte[oneContent.length + twoContent.length];
            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
            writeBluetoothCommand();
        } else {
            Log.d(TAG, "cc test " + bluetoothState);
            result = false;
        }
        return result;
    }

    /**
     * Same direct save as setOnSingleColorSelectSaveListener: no command slot or state change, and
     * false unless connected or writing.
     */
    public boolean setOnSingleCTSaveListener() {
        boolean result = true;
        if ((bluetoothState != STATE_CONNECTED) && (bluetoothState != STATE_WRITING)) {
            result = false;
        } else {
            Log.i(TAG, "CT save is send");
            byte[] atContent = COMMAND_Save_GEN2_Data_89_Write;
            bluetoothService.writeBluetoothDevice(deviceAddress, true, atContent);

            Log.i(TAG, "ct is off now");
        }
        return result;

    }

    /**
     * Switches the light button and the bars between CT and colour behaviour by changing only
     * views and indices; no command is sent and the result is always true. Turning CT off points
     * CTImageIndex at Constants.LIGHT; turning it on does the same to lightImageIndex and disables
     * gestures.
     */
    public boolean setCTSwitch(boolean ctState) {
        if (!ctState) {
            CTState = CT_OFF;

            CTImageIndex = Constants.LIGHT;
            vividnessSeekBar.setVisibility(View.VISIBLE);
            vividnessText.setVisibility(View.VISIBLE);
            lightImageButton.setBackgroundResource(lightImageChangeArray[0]);
            Log.i(TAG, "ct is off now");

        } else {
            CTState = CT_ON;
            vividnessSeekBar.setVisibility(View.INVISIBLE);
            vividnessText.setVisibility(View.INVISIBLE);
            gestureState = GESTURE_OFF;
            lightImageIndex = Constants.LIGHT;
            if (!ImageState) {
                lightImageButton.setBackgroundResource(CTImageChangeArray[0]);
            } else {
                lightImageButton.setBackgroundResource(lightImageChangeArray[0]);
            }
        }
        return true;
    }

    /**
     * Two uppercase hex digits per byte, high nibble first: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns negative bytes into 0 to 255, so v >>> 4 stays a valid index
            // into hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Handles the back, light and rename buttons; any other view is ignored.
     */
    public void onClick(View v) {
        byte[] oneContent = null;
        byte[] twoContent = null;
        if (v.getId() == R.id.ibtn_back) {
            Intent intent = new Intent();
            intent.setClass(SingleControlActivity.this, MainActivity.class);
            SingleControlActivity.this.startActivity(intent);
            // Leaving while in the cold or off modes (index 2 or 3) first sends the saved colour
            // back to a connected lamp.
            if (((lightImageIndex == 2) || (lightImageIndex == 3) || CTImageIndex == 2 || CTImageIndex == 3) && (bluetoothState == STATE_CONNECTED)) {
                byte red = (byte) sp.getInt("sc_r", 0);
                byte green = (byte) sp.getInt("sc_g", 0);
                byte blue = (byte) sp.getInt("sc_b", 0);

                // This path uses integer arithmetic: red 255 at vividness 100 gives 25500/200 =
                // 127, and brightnessPro is sent unscaled.
                byte[] resetCTString1 = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) (float) ((red & 0xFF) * vividnessPro / 200), (byte) (float) ((green & 0xFF) * vividnessPro / 200), (byte) (float) ((blue & 0xFF) * vividnessPro / 200), (byte) (brightnessPro), 2, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};
                byte[] resetCTString2 = new byte[]{COMMAND_Remote_Controller_86_CT[0], COMMAND_Remote_Controller_86_CT[1], (byte) (float) ((red & 0xFF) * vividnessPro / 200), (byte) (float) ((green & 0xFF) * vividnessPro / 200), (byte) (float) ((blue & 0xFF) * vividnessPro / 200), (byte) (brightnessPro), COMMAND_Remote_Controller_86_CT[2], COMMAND_Remote_Controller_86_CT[3]};

                atCommand = new byte[resetCTString1.length + resetCTString2.length];
                System.arraycopy(resetCTString1, 0, atCommand, 0, resetCTString1.length);
                System.arraycopy(resetCTString2, 0, atCommand, resetCTString1.length, resetCTString2.length);
                bluetoothState = STATE_WRITING;
                commandState = STATE_LIGHTMODE;
                writeBluetoothCommand();
            }
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        } else if (v.getId() == R.id.lightImageView) {
            // Outside CT, each tap shows the image for the current lightImageIndex, builds that
            // mode's two commands and colour bytes, and then advances the index. The commands are
            // sent further down only if the slot is free, but the index advances either way.
            if ((CTState == CT_STATE_IDLE) || (CTState == CT_OFF)) {
                lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);
                Log.i("Mira", "lightImageIndex = " + lightImageIndex);
                // The colour mode resends rgbColor, scaled by vividness, with mode byte 2.
                if (lightImageIndex.equals(Constants.LIGHT)) {
                    byte red = rgbColor[0];
                    byte green = rgbColor[1];
                    byte blue = rgbColor[2];
                    lightImagergb[0] = red;
                    lightImagergb[1] = green;
                    lightImagergb[2] = blue;
                    lightImagergb[3] = red;
                    lightImagergb[4] = green;
                    lightImagergb[5] = blue;
                    Log.i("single", "in the light button 1");
                    oneContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) ((red & 0xFF) / 200f * vividnessPro), (byte) ((green & 0xFF) / 200f * vividnessPro), (byte) ((blue & 0xFF) / 200f * vividnessPro), (byte) (brightnessPro), 2, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};
                    twoContent = new byte[]{COMMAND_Remote_Controller_86_CT[0], COMMAND_Remote_Controller_86_CT[1], (byte) ((red & 0xFF) / 200f * vividnessPro), (byte) ((green & 0xFF) / 200f * vividnessPro), (byte) ((blue & 0xFF) / 200f * vividnessPro), (byte) (brightnessPro), COMMAND_Remote_Controller_86_CT[2], COMMAND_Remote_Controller_86_CT[3]};
                    ImageState = true;
                    Log.i("Mira04", "1 oneContent = " + bytesToHex(oneContent));
                    Log.i("Mira04", "1 twoContent = " + bytesToHex(twoContent));

                } else if (lightImageIndex.equals(Constants.LIGHT_WARM)) {
                    // The warm mode sends a fixed warm command and stores yellow-like colour
                    // bytes, 255, 255, 0, for later bar scaling.
                    Log.i("single", "in the light button 2");
                    gen2Command = false;
                    lightImagergb[0] = (byte) 255;
                    lightImagergb[1] = (byte) 255;
                    lightImagergb[2] = (byte) 0;
                    lightImagergb[3] = (byte) 255;
                    lightImagergb[4] = (byte) 255;
                    lightImagergb[5] = (byte) 0;
                    oneContent = COMMAND_Set_RGBW_86_WARM;
                    twoContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) 255, (byte) 0, (byte) 0, (byte) 0, 1, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};
                    ImageState = true;
                    Log.i("Mira04", "2 oneContent = " + bytesToHex(oneContent));
                    Log.i("Mira04", "2 twoContent = " + bytesToHex(twoContent));

                } else if (lightImageIndex.equals(Constants.LIGHT_COLD)) {
                    // The cold mode stores 255s only in the first half of lightImagergb, so later
                    // bar moves scale only the first command's colour.
                    Log.i("single", "in the light button 3");
                    gen2Command = false;
                    lightImagergb[0] = (byte) 255;
                    lightImagergb[1] = (byte) 255;
                    lightImagergb[2] = (byte) 255;
                    lightImagergb[3] = (byte) 0;
                    lightImagergb[4] = (byte) 0;
                    lightImagergb[5] = (byte) 0;
                    oneContent = COMMAND_Set_RGBW_86_COLD;
                    twoContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) 0, (byte) 0, (byte) 0, (byte) 255, 2, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};
                    ImageState = true;
                    Log.i("Mira04", "3 oneContent = " + bytesToHex(oneContent));
                    Log.i("Mira04", "3 twoContent = " + bytesToHex(twoContent));

                } else if (lightImageIndex.equals(Constants.LIGHT_OFF)) {
                    // Off sets isLampClose, so the write acknowledgement sends a follow-up
                    // lamp-off command.
                    Log.i("single", "in the light button 4");
                    gen2Command = false;
                    lightImagergb[0] = (byte) 0;
                    lightImagergb[1] = (byte) 0;
                    lightImagergb[2] = (byte) 0;
                    lightImagergb[3] = (byte) 0;
                    lightImagergb[4] = (byte) 0;
                    lightImagergb[5] = (byte) 0;
                    oneContent = new byte[]{COMMAND_Remote_Controller_86_CT[0], COMMAND_Remote_Controller_86_CT[1], (byte) 1, (byte) 1, (byte) 1, (byte) 1, COMMAND_Remote_Controller_86_CT[2], COMMAND_Remote_Controller_86_CT[3]};
                    twoContent = COMMAND_Save_Data_89_Write;
                    isLampClose = true;
                    ImageState = true;
                    Log.i("Mira04", "4 oneContent = " + bytesToHex(oneContent));
                    Log.i("Mira04", "4 twoContent = " + bytesToHex(twoContent));
                }
                // After Constants.LIGHT_OFF the cycle restarts at Constants.LIGHT.
                lightImageIndex++;
                if (lightImageIndex > Constants.LIGHT_OFF) {
                    lightImageIndex = Constants.LIGHT;
                }
            } else if (CTState == CT_ON) {
                // With CT on, CTImageIndex drives the cycle. Before any non-CT tap (ImageState
                // false), the CT images and the fixed CT value commands are used; afterwards the
                // regular images and the rgbColor-based colour command are used.
                if (!ImageState) {
                    lightImageButton.setBackgroundResource(CTImageChangeArray[CTImageIndex]);
                    if (CTImageIndex.equals(Constants.LIGHT)) {
                        oneContent = COMMAND_Controller_8B_CT_Value;
                        twoContent = COMMAND_Controller_86_CT_Value;

                        // Fixed colour bytes stored for later bar scaling in this CT mode.
                        lightImagergb[0] = 0;
                        lightImagergb[1] = -1;
                        lightImagergb[2] = -74;
                        lightImagergb[3] = 0;
                        lightImagergb[4] = -1;
                        lightImagergb[5] = -74;

                    } else if (CTImageIndex.equals(Constants.LIGHT_WARM)) {
                        oneContent = COMMAND_Set_RGBW_86_WARM;
                        twoContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) 255, (byte) 0, (byte) 0, (byte) 0, 1, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};

                        lightImagergb[0] = (byte) 255;
                        lightImagergb[1] = (byte) 255;
                        lightImagergb[2] = (byte) 0;
                        lightImagergb[3] = (byte) 255;
                        lightImagergb[4] = (byte) 255;
                        lightImagergb[5] = (byte) 0;

                    } else if (CTImageIndex.equals(Constants.LIGHT_COLD)) {
                        oneContent = COMMAND_Set_RGBW_86_COLD;
                        twoContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) 0, (byte) 0, (byte) 0, (byte) 255, 2, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};

                        lightImagergb[0] = (byte) 255;
                        lightImagergb[1] = (byte) 255;
                        lightImagergb[2] = (byte) 255;
                        lightImagergb[3] = (byte) 0;
                        lightImagergb[4] = (byte) 0;
                        lightImagergb[5] = (byte) 0;
                    } else if (CTImageIndex.equals(Constants.LIGHT_OFF)) {
                        oneContent = new byte[]{COMMAND_Remote_Controller_86_CT[0], COMMAND_Remote_Controller_86_CT[1], (byte) 1, (byte) 1, (byte) 1, (byte) 1, COMMAND_Remote_Controller_86_CT[2], COMMAND_Remote_Controller_86_CT[3]};
                        twoContent = COMMAND_Save_Data_89_Write;

                        lightImagergb[0] = (byte) 0;
                        lightImagergb[1] = (byte) 0;
                        lightImagergb[2] = (byte) 0;
                        lightImagergb[3] = (byte) 0;
                        lightImagergb[4] = (byte) 0;
                        lightImagergb[5] = (byte) 0;
                        isLampClose = true;
                    }
                } else {
                    lightImageButton.setBackgroundResource(lightImageChangeArray[CTImageIndex]);
                    if (CTImageIndex.equals(Constants.LIGHT)) {
                        byte red = rgbColor[0];
                        byte green = rgbColor[1];
                        byte blue = rgbColor[2];
                        lightImagergb[0] = red;
                        lightImagergb[1] = green;
                        lightImagergb[2] = blue;
                        lightImagergb[3] = red;
                        lightImagergb[4] = green;
                        lightImagergb[5] = blue;
                        oneContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) ((red & 0xFF) / 200f * vividnessPro), (byte) ((green & 0xFF) / 200f * vividnessPro), (byte) ((blue & 0xFF) / 200f * vividnessPro), (byte) (brightnessPro), 2, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};
                        twoContent = new byte[]{COMMAND_Remote_Controller_86_CT[0], COMMAND_Remote_Controller_86_CT[1], (byte) ((red & 0xFF) / 200f * vividnessPro), (byte) ((green & 0xFF) / 200f * vividnessPro), (byte) ((blue & 0xFF) / 200f * vividnessPro), (byte) (brightnessPro), COMMAND_Remote_Controller_86_CT[2], COMMAND_Remote_Controller_86_CT[3]};
                    } else if (CTImageIndex.equals(Constants.LIGHT_WARM)) {
                        oneContent = COMMAND_Set_RGBW_86_WARM;
                        twoContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) 255, (byte) 0, (byte) 0, (byte) 0, 1, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};

                        lightImagergb[0] = (byte) 255;
                        lightImagergb[1] = (byte) 255;
                        lightImagergb[2] = (byte) 0;
                        lightImagergb[3] = (byte) 255;
                        lightImagergb[4] = (byte) 255;
                        lightImagergb[5] = (byte) 0;

                    } else if (CTImageIndex.equals(Constants.LIGHT_COLD)) {
                        oneContent = COMMAND_Set_RGBW_86_COLD;
                        twoContent = new byte[]{COMMAND_Remote_Controller_8B_CT[0], COMMAND_Remote_Controller_8B_CT[1], (byte) 0, (byte) 0, (byte) 0, (byte) 255, 2, COMMAND_Remote_Controller_8B_CT[2], COMMAND_Remote_Controller_8B_CT[3]};

                        lightImagergb[0] = (byte) 255;
                        lightImagergb[1] = (byte) 255;
                        lightImagergb[2] = (byte) 255;
                        lightImagergb[3] = (byte) 0;
                        lightImagergb[4] = (byte) 0;
                        lightImagergb[5] = (byte) 0;
                    } else if (CTImageIndex.equals(Constants.LIGHT_OFF)) {
                        oneContent = new byte[]{COMMAND_Remote_Controller_86_CT[0], COMMAND_Remote_Controller_86_CT[1], (byte) 1, (byte) 1, (byte) 1, (byte) 1, COMMAND_Remote_Controller_86_CT[2], COMMAND_Remote_Controller_86_CT[3]};
                        twoContent = COMMAND_Save_Data_89_Write;

                        lightImagergb[0] = (byte) 0;
                        lightImagergb[1] = (byte) 0;
                        lightImagergb[2] = (byte) 0;
                        lightImagergb[3] = (byte) 0;
                        lightImagergb[4] = (byte) 0;
                        lightImagergb[5] = (byte) 0;
                        isLampClose = true;
                    }
                    Log.i("Mira", "oneContent = " + bytesToHex(oneContent));
                    Log.i("Mira", "twoContent = " + bytesToHex(twoContent));
                }
                CTImageIndex++;
                if (CTImageIndex > Constants.LIGHT_OFF) {
                    CTImageIndex = Constants.LIGHT;
                }
            }
            // A tap sends both commands in one write and holds the slot in STATE_LIGHTMODE; while
            // the slot is busy, a tap changes only the image and the index.
            if ((bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null)) {
                atCommand = new byte[oneContent.length + twoContent.length];
                Log.i("Mira", "change Mode atCommand = " + bytesToHex(atCommand));
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                Log.i("Mira", "===change Mode===single start command in CT-on");
                bluetoothState = STATE_WRITING;
                commandState = STATE_LIGHTMODE;
                writeBluetoothCommand();
            }
        } else if (v.getId() == R.id.btn_set_name) {
            // Renaming needs a connected, idle link and a non-empty name that differs from the
            // current one, at most 16 UTF-8 bytes including a leading '-'.
            if (bluetoothState != STATE_CONNECTED) {
                return;
            } else {
                if (TextUtils.isEmpty(nameEditText.getText())) {
                    return;
                } else {
                    if (deviceName.equals(nameEditText.getText().toString())) {
                        return;
                    }
                    if ((bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null)) {
                        String at = nameEditText.getText().toString();
                        try {
                            // Every Java platform must support UTF-8, so the catch below is not
                            // expected to run.
                            byte[] atContent = ("-" + at).getBytes("UTF-8");
                            if (atContent.length <= 16) {
                                bluetoothState = STATE_WRITING;
                                commandState = STATE_CHANGE;
                                // The command is the rename code, then the bytes of "-" plus the
                                // name, then a zero byte left in the array's extra slot: "Desk"
                                // gives 1 + 5 + 1 = 7 bytes.
                                atCommand = new byte[atContent.length + 2];
                                atCommand[0] = Constants.COMMAND_Change_Device_Name_42[0];
                                System.arraycopy(atContent, 0, atCommand, 1, atContent.length);
                                // The shared lists, deviceName and the success toast are updated
                                // as the write is sent, not when it is acknowledged.
                                Constants.allDeviceList.get(AllDeviceListIndex).setDeviceName(new String(nameEditText.getText().toString()));
                                Constants.groupSelectList.get(currectDeviceIndex).setDeviceName(new String(nameEditText.getText().toString()));
                                deviceName = at;
                                reasonState = STATE_CHANGE_NAME;
                                sendScreenMessage();
                                Log.i("test2", "deviceName = " + deviceName);
                                writeBluetoothCommand();
                            } else {
                                Log.i(TAG, "device name is too long");
                                reasonState = STATE_CHANGE_NAME_ERROR;
                                sendScreenMessage();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            return;
        }
    }

    /**
     * Returns the centre of the rectangle. For example, x=100, width=300 gives centerX 250.
     */
    public Point getCircleLocation(int x, int y, int height, int width) {
        int circleXbegin, circleYbegin, circleXend, circleYend, centerX, centerY;
        circleYend = y + height;
        circleXend = x + width;
        circleXbegin = x;
        circleYbegin = y;
        centerX = (circleXend - circleXbegin) / 2 + circleXbegin;
        // Integer division rounds the half down: y 0 with height 301 gives centerY 150.
        centerY = (circleYend - circleYbegin) / 2 + circleYbegin;
        return new Point(centerX, centerY);

    }

    /**
     * Acts on the page at chooseDeviceIndex according to its tag. An unselected page is connected
     * when the link is idle; when another lamp is connected, that lamp is disconnected first and
     * the disconnect handler then connects the chosen one. A page already marked selected is
     * disconnected. With no pages nothing happens.
     */
    private void AutoConnect() {
        if (viewList.size() != 0) {
            ImageView currentImageView = (ImageView) viewList.get(chooseDeviceIndex).findViewById(R.id.deviceImageView);
            Log.i("Mira", "AutoConnect");
            if ((Integer) currentImageView.getTag() == R.drawable.lamp_not_selected) {
                if (bluetoothState == STATE_IDLE) {
                    Log.i("Mira", "!!!!!!!!!!!!");
                    currectDeviceIndex = chooseDeviceIndex;
                    initialConnectBluetoothDevice(currectDeviceIndex);
                } else if (bluetoothState == STATE_CONNECTED) {
                    Log.i("Mira", "000000000000");
                    bluetoothState = STATE_DISCONNECTING;
                    disconnectBluetoothDevice();
                }
            } else {
                // Selecting the connected lamp's own page disconnects it, and the disconnect
                // handler then finds both indices equal and doesn't reconnect.
                bluetoothState = STATE_DISCONNECTING;
                disconnectBluetoothDevice();
            }
        }
    }

    /**
     * Offers a retry after a failed or timed-out attempt or a progress-dialog Cancel. Re-Connect
     * resets the link, shows any stored reason and reconnects the page at chooseDeviceIndex;
     * Cancel resets through cancelBluetoothDevice.
     */
    private void ReConnectDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage("Do you want to re-connect?");
        alert.setPositiveButton("Re-Connect", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                deviceAddress = null;
                deviceName = null;
                devicePassword = null;
                bluetoothState = STATE_IDLE;
                if (bluetoothService != null) {
                    bluetoothService = null;
                    unbindService(serviceConnection);
                }
                // After a timeout or failure the reason was already shown and reset, so this shows
                // a toast only for the STATE_RECONNECT left by the progress dialog's Cancel.
                sendScreenMessage();
                AutoConnect();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The value 1 equals STATE_CONNECTING, which lets cancelBluetoothDevice's guard
                // pass so the reset and cancel toast run.
                bluetoothState = STATE_ERROR;
                cancelBluetoothDevice();
                dialog.cancel();

            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Takes a command extra of "posted" or "removed" and sends the matching pair of commands as a
     * CT write. notificationState is recorded even when the slot is busy and nothing is sent.
     */
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "what th test" + intent.getStringExtra("command"));
            byte[] oneContent = null;
            byte[] twoContent = null;

            if (intent.getStringExtra("command").equals("posted")) {
                oneContent = COMMAND_Remote_Controller_85_DANCE;
                twoContent = COMMAND_Save_Data_89_Write;
                notificationState = NOTIFICATION_POST;
            } else if (intent.getStringExtra("command").equals("removed")) {
                oneContent = COMMAND_Controller_80_VARIOUS_OFF;
                twoContent = COMMAND_Save_Data_89_Write;
                notificationState = NOTIFICATION_REMOVE;
            }

            // Only a free slot sends, and the write is held as STATE_CT, so its acknowledgement
            // frees the slot after delaytime.
            if ((bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null)) {
                atCommand = new byte[oneContent.length + twoContent.length];
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                bluetoothState = STATE_WRITING;
                commandState = STATE_CT;
                writeBluetoothCommand();
            }
        }
    }

    /**
     * Obtained in onCreate; listeners are added in onResume and removed in onPause.
     */
    private SensorManager mSensorManager;

    /**
     * Accelerometer events switch the lamp off and on when the phone is laid face down or face up.
     * With gestures on, rotation-vector events set the colour instead.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float z = event.values[2];

            if (gestureState == GESTURE_ON) return;

            byte[] oneContent;
            byte[] twoContent;

            // face up / face down detection
            if ((z > 9) && (z < 10)) {
                // Face up means z between 9 and 10 m/s², roughly gravity; it counts only after a
                // face-down, so a phone lying still sends nothing more.
                if (flipState == FLIP_DOWN) {
                    Log.i(TAG, "UP");
                    flipState = FLIP_UP;
                    // When a notification effect was started, face up stops it and sends the
                    // stored colour without saving; otherwise it sends the colour and saves.
                    // Either way the colour goes out as stored, without vividness or brightness
                    // scaling.
                    if (notificationState == NOTIFICATION_POST) {
                        byte red = (byte) sp.getInt("sc_r", 0);
                        byte green = (byte) sp.getInt("sc_g", 0);
                        byte blue = (byte) sp.getInt("sc_b", 0);

                        oneContent = COMMAND_Controller_80_VARIOUS_OFF;
                        twoContent = new byte[]{COMMAND_RGB_83[0], COMMAND_RGB_83[1], red, green, blue, COMMAND_RGB_83[2], COMMAND_RGB_83[3]};

                        Log.i("Mira02", "3 oneContent = " + bytesToHex(oneContent));
                        notificationState = NOTIFICATION_REMOVE;
                    } else {
                        byte red = (byte) sp.getInt("sc_r", 0);
                        byte green = (byte) sp.getInt("sc_g", 0);
                        byte blue = (byte) sp.getInt("sc_b", 0);
                        oneContent = new byte[]{COMMAND_RGB_83[0], COMMAND_RGB_83[1], red, green, blue, COMMAND_RGB_83[2], COMMAND_RGB_83[3]};
                        Log.i("Mira02", "3 oneContent = " + bytesToHex(oneContent));
                        twoContent = COMMAND_Save_Data_89_Write;
                    }
                    // flipState has already changed, so when the slot is busy this flip's command
                    // is lost until the next flip.
                    if (((bluetoothState == STATE_CONNECTED)) && (commandState == STATE_IDLE) && (atCommand == null)) {
                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                        bluetoothState = STATE_WRITING;
                        commandState = STATE_CT;
                        Log.i("Mira02", "3 oneContent = " + bytesToHex(oneContent));
                        Log.i("Mira", "===8===single start command");
                        writeBluetoothCommand();
                    }
                }
            } else if ((z > -10) && (z < -9)) {
                // Face down is accepted from idle or face up, so the first face-down after start
                // also counts; it turns the lamp off, after stopping a notification effect if one
                // is running.
                if ((flipState == FLIP_UP) || (flipState == FLIP_IDLE)) {
                    Log.i(TAG, "DOWN");
                    flipState = FLIP_DOWN;
                    if (notificationState == NOTIFICATION_POST) {
                        oneContent = COMMAND_Controller_80_VARIOUS_OFF;
                        twoContent = COMMAND_Remote_Controller_85_Lamp_OFF;
                        notificationState = NOTIFICATION_REMOVE;
                    } else {
                        oneContent = COMMAND_Remote_Controller_85_Lamp_OFF;
                        twoContent = COMMAND_Save_Data_89_Write;
                    }
                    if (((bluetoothState == STATE_CONNECTED)) && (commandState == STATE_IDLE) && (atCommand == null)) {
                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                        bluetoothState = STATE_WRITING;
                        commandState = STATE_CT;
                        writeBluetoothCommand();
                    }
                }
            }
        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // Rotation-vector x, y and z are components of a unit quaternion, each between -1 and
            // 1, so their absolute values times 255 give channels from 0 to 255: x of 0.5 gives
            // red 127.
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];


            // Only with gestures on and a free slot. The write is held as a colour write, so after
            // each acknowledgement the next sample can go out 40 ms later.
            if ((gestureState == GESTURE_ON) && (bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null)) {
                Log.d(TAG, "SingleControlActivity setOnMultipleColorSelectListener");
                bluetoothState = STATE_WRITING;
                commandState = STATE_COLOR;
                colorState = true;

                float red = Math.abs(x) * 255f;
                float green = Math.abs(y) * 255f;
                float blue = Math.abs(z) * 255f;
                // The colour is committed to the same keys the colour commands and face-up
                // handling read, then sent unscaled as an RGB command.
                editor.putInt("sc_r", (int) red);
                editor.putInt("sc_g", (int) green);
                editor.putInt("sc_b", (int) blue);
                editor.commit();
                byte[] oneContent = new byte[]{COMMAND_RGB_83[0], COMMAND_RGB_83[1], (byte) red, (byte) green, (byte) blue, COMMAND_RGB_83[2], COMMAND_RGB_83[3]};
                atCommand = new byte[oneContent.length];
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                writeBluetoothCommand();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Serves the pre-built viewList pages; each page's name label is filled from deviceNameList
     * when the page is attached.
     */
    public class ViewPageAdapter extends PagerAdapter {
        private TextView deviceNameTextView = null;

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Pages are their own keys, because instantiateItem returns the view itself.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view: it stays in viewList with its tag, so the selected marking
            // survives paging.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // The default result is POSITION_UNCHANGED, so notifyDataSetChanged would keep the
            // existing pages.
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return deviceNameList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            deviceNameTextView = (TextView) viewList.get(position).findViewById(R.id.deviceNameTextView);
            deviceNameTextView.setText(getPageTitle(position));
            return viewList.get(position);

        }

    }

    /**
     * True when the secure setting that lists enabled notification listeners contains this package
     * name as a substring; false when the setting is absent.
     */
    private boolean checkNotificationSetting() {
        ContentResolver contentResolver = getContentResolver();
        String enabledNotificationListeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners");
        String packageName = getPackageName();
        return enabledNotificationListeners != null && enabledNotificationListeners.contains(packageName);
    }

    /**
     * Looks for MyNLService among the running services and reports whether it has crashed at least
     * once; false when it is not running or the list is null.
     */
    private boolean isNLServiceCrashed() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningList = am.getRunningServices(Integer.MAX_VALUE);
        if (runningList != null) {
            for (ActivityManager.RunningServiceInfo service : runningList) {
                if (MyNLService.class.getName().equals(service.service.getClassName())) {
                    return service.crashCount > 0;
                }
            }
        }
        return false;
    }

    /**
     * True when every character is a digit, an ASCII letter or a space; the scan runs from the end
     * and an empty string passes. Character.isDigit also accepts digits outside ASCII.
     */
    public static boolean isNumericOrEnglish(String str) {

        for (int i = str.length(); --i >= 0; ) {
            char s = str.charAt(i);
            int c = s;
            Log.i("xxx", "number or english char " + i + " = " + Integer.toString(c).length());
            // 65 to 90 are 'A' to 'Z', 97 to 122 are 'a' to 'z', and 32 is the space.
            if (!(Character.isDigit(str.charAt(i)) || (65 <= c && c <= 90) || (97 <= c && c <= 122) || c == 32)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds up the number of decimal digits in each character's code and fails once the total
     * exceeds 20. "Lamp" gives 2 + 2 + 3 + 3 = 10 and passes; seven characters with three-digit
     * codes, such as 'p' (112), give 21 and fail.
     */
    public static boolean deviceNameLength(String str) {
        int size = 0;
        for (int i = str.length(); --i >= 0; ) {
            char s = str.charAt(i);
            int c = s;
            size += Integer.toString(c).length();
            Log.i("xxx", "number or english char " + i + " = " + Integer.toString(c).length());
            if (size > 20) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a cancel prompt for each alarm group whose device list holds this lamp.
     */
    private void canelAlarm() {
        // Runs once the connection is complete, so deviceAddress holds the connected lamp.
        if (Constants.alarmGroupList.size() != 0) {
            for (AlarmGroup alarmGroup : Constants.alarmGroupList) {
                for (BlueToothDevice alarmCheckList : alarmGroup.getBlueToothDeviceList()) {
                    // The break ends the scan of a group at its first match, so a group that lists
                    // the lamp twice asks once, while each matching group shows its own dialog.
                    if (TextUtils.equals(deviceAddress, alarmCheckList.getAddress())) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(context);
                        alert.setMessage("Do you want to canel Alarm?");
                        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Yes sends only if the slot is free when tapped. The fixed
                                // command is held as a colour write, so its acknowledgement frees
                                // the slot after 40 ms and clears colorState.
                                if ((bluetoothState == STATE_CONNECTED) && (commandState == STATE_IDLE) && (atCommand == null)) {
                                    byte[] oneContentControl = new byte[]{-128, 4, 0, 0, 0, 0, 13, 10};
                                    atCommand = new byte[oneContentControl.length];
                                    System.arraycopy(oneContentControl, 0, atCommand, 0, oneContentControl.length);
                                    bluetoothState = STATE_WRITING;
                                    commandState = STATE_COLOR;
                                    writeBluetoothCommand();
                                }
                            }
                        });

                        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                        AlertDialog alertDialog = alert.create();
                        alertDialog.show();
                        break;
                    } else {
                        continue;
                    }
                }
            }
        }
    }
}
