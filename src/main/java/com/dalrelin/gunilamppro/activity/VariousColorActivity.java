/*
 * Lets the user set the color, brightness, vividness and light mode of one stored lamp group, and
 * sends each change as a byte command over Bluetooth Low Energy to every lamp in the group through
 * a bound LowEnergyService. onCreate loads the group from Constants.variousGroupList and binds the
 * service. onServiceConnected then builds a password command, and the completed writes chain
 * brightness, vividness and light-mode commands after it. Writes go to one device at a time:
 * writeBluetoothCommand sends atCommand to the device at groupDeviceIndex, and the
 * ACTION_GATT_WRITE broadcast for that address advances the index until the last device is done.
 * bluetoothState, commandState, atCommand, deviceAddress and groupDeviceIndex are shared by the
 * receiver, the slider listeners and the picker callback, and a new command starts only when they
 * show an idle connection. The back button writes the edited values into the group and returns to
 * VariousControlActivity.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.model.VariousGroup;
import com.dalrelin.gunilamppro.view.VariousColorPickerView;

import java.util.List;

/**
 * Handles clicks for the back button and the light image button itself; the two seek bars use
 * anonymous listeners set up in onCreate.
 */
public class VariousColorActivity extends Activity implements View.OnClickListener {

    /**
     * Password read from the "password" preference in onCreate; its bytes follow the first byte of
     * COMMAND_Connect_Device_44 in the verify command.
     */
    private String savePassword;
    /**
     * The constant groups below share numbers. STATE_ERROR, STATE_VERIFY and STATE_CONNECTING are
     * all 1; STATE_TIMEOUT, STATE_CHANGE and STATE_CONNECTED are 2; STATE_FAILED, STATE_WRITING
     * and STATE_BRIGHTNESS are 3; STATE_DISCONNECTING and STATE_VIVIDNESS are 4. A test such as
     * commandState == STATE_VERIFY therefore also matches any other constant with the same number.
     */
    private static final int STATE_ERROR = 1;
    private static final int STATE_TIMEOUT = 2;
    private static final int STATE_FAILED = 3;

    private static final int STATE_INIT = 7;

    /**
     * bluetoothState is set to STATE_IDLE, STATE_CONNECTED or STATE_WRITING here and also tested
     * against STATE_VERIFY and STATE_DISCONNECTING. commandState names the command in flight
     * (STATE_VERIFY, STATE_BRIGHTNESS, STATE_VIVIDNESS, STATE_LIGHTMODE or STATE_COLOR), and is
     * STATE_IDLE when none is.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_VERIFY = 1;
    private static final int STATE_CHANGE = 2;
    private static final int STATE_WRITING = 3;
    private static final int STATE_DISCONNECTING = 4;

    private static final int NOTIFICATION_IDLE = 0;
    private static final int NOTIFICATION_POST = 1;
    private static final int NOTIFICATION_REMOVE = 2;

    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static final int STATE_BRIGHTNESS = 3;
    private static final int STATE_VIVIDNESS = 4;
    private static final int STATE_LIGHTMODE = 5;
    private static final int STATE_COLOR = 6;

    private static final int FLIP_IDLE = 0;
    private static final int FLIP_UP = 1;
    private static final int FLIP_DOWN = 2;
    private static final int GESTURE_IDLE = 0;
    private static final int GESTURE_ON = 1;
    private static final int GESTURE_OFF = 2;

    private static final int STATE_CT = 8;
    /**
     * Screen-space centers of the color picker and of the light background, and the height of
     * each, recorded in onWindowFocusChanged; they are static, so they can be read without a
     * reference to the activity.
     */
    public static Point colorCirclePoint;
    public static Point lightBkPoint;
    public static int colorCircleRadius;
    public static int lightBkRadius;
    /**
     * Set to the current instance in onWindowFocusChanged. colorState is true from the moment a
     * picker color command starts until its write completes or fails.
     */
    public static VariousColorActivity variousColorActivity;
    public static boolean colorState = false;

    /**
     * Digit for each nibble value 0 to 15, used by bytesToHex.
     */
    protected static final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private ImageButton backImageButton;
    private SeekBar brightnessSeekBar;
    private SeekBar vividnessSeekBar;
    private TextView brightnessText;
    private VariousColorPickerView variousColorSelect;
    /**
     * Current light mode. It is loaded from the group and cycled by the light button, indexes
     * lightImageChangeArray, and selects the base color in setLightControlIndex.
     */
    public static Integer lightImageIndex = 0;
    /**
     * Base color that the slider listeners scale. onCreate sets it to three zero bytes, and
     * setLightControlIndex and picker selections overwrite it; until one of them runs, slider
     * frames carry zero color bytes.
     */
    private static byte[] ColorlightImagergb;
    /**
     * Drawable for each light mode, in the order of lightImageIndex.
     */
    private Integer[] lightImageChangeArray = {R.drawable.light , R.drawable.light_warm , R.drawable.light_cold};
    /**
     * Preferences file "GuniLamp". Puts made by the slider listeners reach storage only through
     * the commit in the light-mode write branch.
     */
    private SharedPreferences sp = null;
    private SharedPreferences.Editor editor = null;
    private Context context = null;
    /**
     * Milliseconds waited before each next step of a chain: the next device, the next command, or
     * the return to idle after the last device.
     */
    private int delaytime = 80;
    private Handler connectHandler = null;
    /**
     * Bytes of the command being sent to every device of the group. Null means no command is in
     * progress, and each entry point refuses to start while it is set.
     */
    private byte[] atCommand = null;

    private int chooseGroupIndex = 0;
    /**
     * vividnessPro and brightnessPro are the snapped values put into frames. vividness and
     * brightness hold the raw slider progress that the back button saves into the group.
     */
    private int vividnessPro;
    private int brightnessPro;
    private int selectColor;
    private int vividness = 100;
    private int brightness = 100;
    /**
     * Color of the group as loaded or picked. setBarBrightnessPro, setBarVividnessPro and the
     * LIGHT mode build their frames from it.
     */
    private byte[] rgb;
    /**
     * True from a successful password check until the light-mode write completes. While it is set,
     * each completed brightness or vividness write starts the next command of the opening chain.
     */
    private boolean initialLamp = false;

    /**
     * Static bound service, set in onServiceConnected. Every unbindService call in this class is
     * guarded by this field being non-null and clears it first.
     */
    private static LowEnergyService bluetoothService;
    /**
     * Address of the device with an operation outstanding. While it is non-null, connect,
     * disconnect and write refuse to start another; a broadcast carrying this same address, or a
     * reset, clears it.
     */
    private String deviceAddress;
    /**
     * Devices of the group and the position of the next device for the current operation; reaching
     * groupDeviceSize means every device has been handled. For three lamps, writes go to indices
     * 0, 1 and 2, and the third WRITE broadcast brings the index to 3, which ends the command.
     */
    private List<BlueToothDevice> groupDeviceSet;
    private String groupName;
    private int groupDeviceSize = 0;
    private int groupDeviceIndex = 0;
    private int bluetoothState = STATE_IDLE;
    private int commandState = STATE_IDLE;
    /**
     * Picks the toast shown by sendScreenMessage; it is reset to STATE_IDLE after each toast.
     */
    private int reasonState = STATE_IDLE;
    private int flipState = FLIP_IDLE;
    private int gestureState = GESTURE_IDLE;
    private int notificationState = NOTIFICATION_IDLE;
    private String TAG = "BLEtest";

    VariousGroup variousGroup;
    private FrameLayout framelayout;
    public static ImageButton lightImageButton;
    private ImageView lightImageView;
    /**
     * Screen size in pixels and inches from Constants, read when the activity object is
     * constructed; onCreate chooses the light image sizes by width and height.
     */
    int width = Constants.screenSize[0];
    int height = Constants.screenSize[1];
    double screenSize = Constants.screenSizeInch;

    private Handler messagehandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            // Runs after bindService in initialConnectBluetoothDevice. groupDeviceSet must already
            // be assigned, because its size is read here.
            bluetoothService = ((LowEnergyService.LocalBinder) service)
                    .getService();
            groupDeviceSize = groupDeviceSet.size();
            groupDeviceIndex = 0;
            // Starts the password check only if no command is pending. The verify command is one
            // header byte from COMMAND_Connect_Device_44 followed by the password bytes in the
            // platform charset, so a six-character ASCII password gives a seven-byte command.
            if (commandState == STATE_IDLE && atCommand == null) {
                Log.d(TAG, "VariousColorActivity Device start verify password ");
                bluetoothState = STATE_WRITING;
                commandState = STATE_VERIFY;
                byte[] atContent = savePassword.getBytes();
                atCommand = new byte[atContent.length + 1];
                atCommand[0] = Constants.COMMAND_Connect_Device_44[0];
                System.arraycopy(atContent, 0, atCommand, 1, atContent.length);
                Handler handler = new Handler();
                // The first write is posted delaytime (80 ms) later on this thread's looper
                // instead of being sent at once.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        writeBluetoothCommand();
                    }
                }, delaytime);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Drops the reference only; no state field is reset here, so bluetoothState keeps its
            // last value.
            bluetoothService = null;
        }
    };

    /**
     * Drives the per-device chains: each action is matched by its string, and the state fields
     * decide whether it ends a command, advances it or is ignored. It is registered only between
     * onResume and onPause, so broadcasts sent while the activity is paused never reach it.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECT_FAIL".equals(action)) {
                // Connect failures are acted on while connecting (bluetoothState STATE_VERIFY) or
                // verifying the password (commandState STATE_VERIFY). In any other state the
                // broadcast is ignored.
                if (bluetoothState == STATE_VERIFY || commandState == STATE_VERIFY) {
                    Log.d(TAG, "VariousColorActivity connect fail  "
                            + groupDeviceIndex);
                    if (connectHandler != null)
                        connectHandler.removeCallbacksAndMessages(null);
                    failBluetoothDevice();
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_WRITE_FAIL".equals(action)) {
                Log.d(TAG, "VariousColorActivity write fail");
                // A failed write ends the command, so the next one is taken.
                if (bluetoothState == STATE_WRITING) {
                    // The devices after the failed one are skipped. The index returns to 0, the
                    // link is treated as connected and idle, and a picker color in flight is
                    // marked finished.
                    atCommand = null;
                    deviceAddress = null;
                    groupDeviceIndex = 0;
                    bluetoothState = STATE_CONNECTED;
                    commandState = STATE_IDLE;
                    colorState = false;
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                String address = intent
                        .getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                // Broadcasts for any address other than the one currently awaited are ignored.
                if (address.equals(deviceAddress)) {
                    Log.d(TAG, "VariousColorActivity Device Connected "
                            + address);
                    // Each matching CONNECTED broadcast moves to the next device. After the last
                    // one the password check starts if nothing else is pending; otherwise the next
                    // device is connected after delaytime.
                    groupDeviceIndex++;
                    deviceAddress = null;
                    if (groupDeviceIndex == groupDeviceSize) {
                        groupDeviceIndex = 0;
                        if (commandState == STATE_IDLE && atCommand == null) {
                            Log.d(TAG,
                                    "VariousColorActivity Device start verify password ");
                            connectHandler.removeCallbacksAndMessages(null);
                            bluetoothState = STATE_WRITING;
                            commandState = STATE_VERIFY;
                            byte[] atContent = savePassword.getBytes();
                            atCommand = new byte[atContent.length + 1];
                            atCommand[0] = Constants.COMMAND_Connect_Device_44[0];
                            System.arraycopy(atContent, 0, atCommand, 1,
                                    atContent.length);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    writeBluetoothCommand();
                                }
                            }, delaytime);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                connectBluetoothDevice();
                            }
                        }, delaytime);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                // A lost link during connecting or the password check fails the whole group, the
                // same as ACTION_GATT_CONNECT_FAIL.
                if (bluetoothState == STATE_VERIFY || commandState == STATE_VERIFY) {
                    Log.d(TAG, "VariousColorActivity loss fail connect "
                            + groupDeviceIndex);
                    if (connectHandler != null)
                        connectHandler.removeCallbacksAndMessages(null);
                    failBluetoothDevice();
                } else if (bluetoothState == STATE_DISCONNECTING) {
                    // In a disconnect chain each DISCONNECTED broadcast moves to the next device;
                    // after the last one the group fields are cleared and the service is unbound.
                    // Unlike the CONNECTED and WRITE branches, this branch does not compare the
                    // address.
                    deviceAddress = null;
                    groupDeviceIndex++;
                    if (groupDeviceIndex == groupDeviceSize) {
                        groupDeviceIndex = 0;
                        groupDeviceSize = 0;
                        bluetoothState = STATE_IDLE;
                        groupDeviceSet = null;
                        groupName = null;
                        if (bluetoothService != null) {
                            bluetoothService = null;
                            unbindService(serviceConnection);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                disconnectBluetoothDevice();
                            }
                        }, delaytime);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_WRITE".equals(action)) {
                String address = intent
                        .getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                Log.d(TAG, "VariousColorActivity "
                        + "Write " + address);
                // Only the write to the awaited device counts. When the index reaches
                // groupDeviceSize, the branch for commandState finishes the command; otherwise the
                // same atCommand goes to the next device after delaytime.
                if (address.equals(deviceAddress)) {
                    deviceAddress = null;
                    groupDeviceIndex++;
                    if (groupDeviceIndex == groupDeviceSize) {
                        if (commandState == STATE_VERIFY) {
                            Log.d(TAG,
                                    "VariousColorActivity Password Verify Ready ");
                            // The return to idle happens inside the posted runnable, so for
                            // delaytime after the last write bluetoothState still reads
                            // STATE_WRITING and every new command is refused. Setting initialLamp
                            // before setBarBrightnessPro starts the opening chain: brightness,
                            // then vividness, then light mode.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                    initialLamp = true;
                                    setBarBrightnessPro();
                                }

                            }, delaytime);
                        } else if (commandState == STATE_LIGHTMODE) {
                            Log.d(TAG, "VariousColorActivity mode command ");
                            // The light mode is committed here. The commit also stores any
                            // sc_Brightness or sc_Vividness value put by the slider listeners
                            // since the last commit.
                            editor.putInt("sc_light", lightImageIndex);
                            editor.commit();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                    // A completed light-mode write is the last step of the opening
                                    // chain, so the flag is cleared. After that, completed
                                    // brightness and vividness writes no longer start a follow-up
                                    // command.
                                    if (initialLamp) {
                                        initialLamp = false;
                                    }
                                }
                            }, delaytime);
                        } else if (commandState == STATE_BRIGHTNESS) {
                            Log.d(TAG,
                                    "MultipleControlActivity bar Brightness command ");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                    // During the opening chain, a completed brightness write
                                    // starts the vividness command; a write started by the slider
                                    // just returns to idle.
                                    if (initialLamp) {
                                        setBarVividnessPro();
                                    }
                                }
                            }, delaytime);
                        } else if (commandState == STATE_VIVIDNESS) {
                            Log.d(TAG,
                                    "MultipleControlActivity bar Vividness command ");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                    // During the opening chain, a completed vividness write sends
                                    // the light-mode command for the current lightImageIndex.
                                    if (initialLamp) {
                                        setLightControlIndex();
                                    }
                                }
                            }, delaytime);
                        } else if (commandState == STATE_COLOR) {
                            Log.d(TAG, "VariousColorActivity "
                                    + "color command ");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                    // Ends the picker color command, so colorState reads false
                                    // again.
                                    colorState = false;
                                }
                            }, delaytime);
                        }
                    } else {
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
     * Formats each byte as two uppercase hex digits, high nibble first. Masking with 0xFF turns a
     * negative byte into 128 to 255, so both nibble indices stay within 0 to 15. For {0x1A, (byte)
     * 0xF0}: 0x1A gives nibbles 1 and 10, so "1A"; 0xF0 is -16 as a byte and masks to 240, giving
     * 15 and 0, so the result is "1AF0". An empty array yields a zero-length result.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Loads the group chosen by the "variousIndex" extra (0 when absent), sizes the light images,
     * shows the stored values, binds the Bluetooth service and then attaches the listeners.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.various_color);

        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        context = this;
        sp = context.getSharedPreferences("GuniLamp", Context.MODE_PRIVATE);
        editor = sp.edit();
        savePassword = sp.getString("password", "0000");

        Intent intent = getIntent();
        chooseGroupIndex = intent.getIntExtra("variousIndex", 0);

        // The group object from the shared list is edited and written back at the same index by
        // the back button.
        variousGroup = Constants.variousGroupList.get(chooseGroupIndex);
        lightImageIndex = variousGroup.getGroupLight();
        vividnessPro = variousGroup.getGroupVividness();
        brightnessPro = variousGroup.getGroupBrightness();
        vividness = vividnessPro;
        brightness = brightnessPro;
        selectColor = variousGroup.getGroupColor();
        rgb = variousGroup.getGroupRGB();

        ColorlightImagergb = new byte[3];

        backImageButton = (ImageButton) findViewById(R.id.ibtn_back);
        brightnessSeekBar = (SeekBar) findViewById(R.id.skb_brightness);
        vividnessSeekBar = (SeekBar) findViewById(R.id.skb_vividness);
        brightnessText = (TextView) findViewById(R.id.brightness_text);

        // Group mode 6 hides the brightness slider and its label, but the opening chain still
        // sends the stored brightness.
        if (variousGroup.getGroupMode() == 6) {
            brightnessSeekBar.setVisibility(View.INVISIBLE);
            brightnessText.setVisibility(View.INVISIBLE);
        }

        variousColorSelect = (VariousColorPickerView) findViewById(R.id.color_select);

        FrameLayout.LayoutParams fllp;

        // size the light image for the screen resolution

        if (width >= 1080 && height >= 1920)    //XXhdpi
        {
            framelayout = (FrameLayout) findViewById(R.id.framelayout);
            lightImageButton = (ImageButton) findViewById(R.id.lightImageView);
            lightImageView = (ImageView) findViewById(R.id.light_bk);

            fllp = new FrameLayout.LayoutParams(126, 175);
            fllp.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams fllp2 = new FrameLayout.LayoutParams(310, 310);
            fllp2.gravity = Gravity.CENTER;

            lightImageButton.setLayoutParams(fllp);
            lightImageView.setLayoutParams(fllp2);
            // Both views are removed and re-added background first. A FrameLayout draws later
            // children on top, so this order keeps the button above the background.
            framelayout.removeView(lightImageButton);
            framelayout.removeView(lightImageView);
            framelayout.addView(lightImageView, fllp2);
            framelayout.addView(lightImageButton, fllp);
        } else if (width >= 720 && height >= 1280)   //Xhdpi
        {
            framelayout = (FrameLayout) findViewById(R.id.framelayout);
            lightImageButton = (ImageButton) findViewById(R.id.lightImageView);
            lightImageView = (ImageView) findViewById(R.id.light_bk);

            fllp = new FrameLayout.LayoutParams(78, 108);
            fllp.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams fllp2 = new FrameLayout.LayoutParams(195, 195);
            fllp2.gravity = Gravity.CENTER;

            lightImageButton.setLayoutParams(fllp);
            lightImageView.setLayoutParams(fllp2);
            framelayout.removeView(lightImageButton);
            framelayout.removeView(lightImageView);
            framelayout.addView(lightImageView, fllp2);
            framelayout.addView(lightImageButton, fllp);
        } else                                                   //smaller screens
        {
            framelayout = (FrameLayout) findViewById(R.id.framelayout);
            lightImageButton = (ImageButton) findViewById(R.id.lightImageView);
            lightImageView = (ImageView) findViewById(R.id.light_bk);

            fllp = new FrameLayout.LayoutParams(52, 72);
            fllp.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams fllp2 = new FrameLayout.LayoutParams(130, 130);
            fllp2.gravity = Gravity.CENTER;

            lightImageButton.setLayoutParams(fllp);
            lightImageView.setLayoutParams(fllp2);
            framelayout.removeView(lightImageButton);
            framelayout.removeView(lightImageView);
            framelayout.addView(lightImageView, fllp2);
            framelayout.addView(lightImageButton, fllp);
        }

        // Shows the stored mode. The setProgress calls run before the listeners are attached
        // below, so they change no state and send nothing.
        lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);
        brightnessSeekBar.setProgress(brightnessPro);

        vividnessSeekBar.setProgress(vividnessPro);

        // Once the service connects, binding leads to the password check and then the opening
        // chain; the picker starts at the stored color.
        initialConnectBluetoothDevice(chooseGroupIndex);

        variousColorSelect.init(selectColor);

        backImageButton.setOnClickListener(this);
        lightImageButton.setOnClickListener(this);

        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            byte red, green, blue;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Progress below 3 is sent as 0, so 0 to 2 all give the same value; brightness
                // keeps the raw progress for saving into the group.
                brightnessPro = progress;

                if (brightnessPro < 3) {
                    brightnessPro = 0;
                }

                brightness = progress;
                // A frame is sent only when the link is idle, no command is pending and no device
                // chain is under way. Otherwise the change is not sent, though brightnessPro still
                // holds it for the next send.
                if (bluetoothState == STATE_CONNECTED
                        && commandState == STATE_IDLE && atCommand == null
                        && groupDeviceIndex == 0) {
                    bluetoothState = STATE_WRITING;
                    commandState = STATE_BRIGHTNESS;
                    byte[] oneContent;
                    // Two frames go in one write: an 86_CT frame with the base color and
                    // brightness, then an 8B_CT frame with the same values and an extra 0x02. Each
                    // color byte is the ColorlightImagergb byte read as 0 to 255, times
                    // vividnessPro, divided by 200. With 255 and vividnessPro 100 that is 127.5,
                    // cut to 127. With vividnessPro 0 the color bytes are written as zeros
                    // directly.
                    if (vividnessPro != 0) {
                        oneContent = new byte[]{
                                Constants.COMMAND_Remote_Controller_86_CT[0],
                                Constants.COMMAND_Remote_Controller_86_CT[1],
                                (byte) ((ColorlightImagergb[0] & 0xff) * vividnessPro / 200.0f),
                                (byte) ((ColorlightImagergb[1] & 0xff) * vividnessPro / 200.0f),
                                (byte) ((ColorlightImagergb[2] & 0xff) * vividnessPro / 200.0f),
                                (byte) (brightnessPro),
                                Constants.COMMAND_Remote_Controller_86_CT[2],
                                Constants.COMMAND_Remote_Controller_86_CT[3]};
                        byte[] twoContent = {
                                Constants.COMMAND_Remote_Controller_8B_CT[0],
                                Constants.COMMAND_Remote_Controller_8B_CT[1],
                                (byte) ((ColorlightImagergb[0] & 0xff) * vividnessPro / 200.0f),
                                (byte) ((ColorlightImagergb[1] & 0xff) * vividnessPro / 200.0f),
                                (byte) ((ColorlightImagergb[2] & 0xff) * vividnessPro / 200.0f),
                                (byte) (brightnessPro),
                                0x02,
                                Constants.COMMAND_Remote_Controller_8B_CT[2],
                                Constants.COMMAND_Remote_Controller_8B_CT[3]};
                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                        Log.i("morgan14", "flick whitetness slider oneContent = " + bytesToHex(oneContent));
                        writeBluetoothCommand();
                    } else {
                        oneContent = new byte[]{
                                Constants.COMMAND_Remote_Controller_86_CT[0],
                                Constants.COMMAND_Remote_Controller_86_CT[1],
                                0,
                                0,
                                0,
                                (byte) (brightnessPro),
                                Constants.COMMAND_Remote_Controller_86_CT[2],
                                Constants.COMMAND_Remote_Controller_86_CT[3]};
                        byte[] twoContent = {
                                Constants.COMMAND_Remote_Controller_8B_CT[0],
                                Constants.COMMAND_Remote_Controller_8B_CT[1],
                                0,
                                0,
                                0,
                                (byte) (brightnessPro),
                                0x02,
                                Constants.COMMAND_Remote_Controller_8B_CT[2],
                                Constants.COMMAND_Remote_Controller_8B_CT[3]};
                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                        Log.i("morgan14", "flick whitetness slider oneContent = " + bytesToHex(oneContent));
                        writeBluetoothCommand();
                    }
                } else {
                    Log.d(TAG, "brbir test ");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "brightnessSeekBar progress start ");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "brightnessSeekBar progress stop "
                        + brightnessPro);
                // The value is only put into the editor here; it reaches storage at the next
                // editor commit.
                editor.putInt("sc_Brightness", brightnessPro);
            }
        });

        vividnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            byte red, green, blue;
            int progressRescale;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                progressRescale = (progress) + (255 - progress) * (20 + 60) / 255;
                vividnessPro = (int) (Math.pow(10, ((progressRescale * 1.00 - 1.00) / (85 - 1) - 1)) * 2.55);
                vividnessPro = progress;
                // The value is capped at 200, the divisor in every color scaling, so a sent color
                // byte never exceeds its base; values below 3 become 0. With a base of 200 and
                // progress 150, the sent byte is 200 / 200 × 150 = 150.
                if (vividnessPro > 200) {
                    vividnessPro = 200;
                } else if (vividnessPro < 3) {
                    vividnessPro = 0;
                }

                vividness = progress;
                if (bluetoothState == STATE_CONNECTED
                        && commandState == STATE_IDLE && atCommand == null
                        && groupDeviceIndex == 0) {
                    bluetoothState = STATE_WRITING;
                    commandState = STATE_VIVIDNESS;

                    // Same idle check as the brightness slider. The command is an RGB_83 frame
                    // with the scaled base color followed by the COMMAND_Save_Data_89_Write bytes.
                    byte[] oneContent = {
                            Constants.COMMAND_RGB_83[0],
                            Constants.COMMAND_RGB_83[1],
                            (byte) (((ColorlightImagergb[0] & 0xff) / 200.0f)
                                    * (vividnessPro)),
                            (byte) (((ColorlightImagergb[1] & 0xff) / 200.0f)
                                    * (vividnessPro)),
                            (byte) (((ColorlightImagergb[2] & 0xff) / 200.0f)
                                    * (vividnessPro)),
                            Constants.COMMAND_RGB_83[2],
                            Constants.COMMAND_RGB_83[3]};

                    byte[] twoContent = Constants.COMMAND_Save_Data_89_Write;

                    atCommand = new byte[oneContent.length + twoContent.length];
                    System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                    System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                    Log.i("morgan15", "flick brightness slider oneContent = " + bytesToHex(oneContent));
                    Log.i("morgan15", "flick brightness slider twoContent = " + bytesToHex(twoContent));

                    writeBluetoothCommand();
                } else {
                    Log.d(TAG, "vv test  ");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "vividnessSeekBar progress start ");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "vividnessSeekBar trace stop "
                        + vividnessPro);
                // Like sc_Brightness, this is stored only at the next editor commit.
                editor.putInt("sc_Vividness", vividnessPro);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so each registration is paired with
        // one removal.
        registerReceiver(bluetoothReceiver, bluetoothIntentFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bluetoothReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the service binding is released here; no disconnect command is sent to the lamps.
        if (bluetoothService != null) {
            bluetoothService = null;
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isTrue = true;
        // Back is handled like the back button, so the group values are saved and
        // VariousControlActivity is opened; false is then returned for this key.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            backImageButton.performClick();
            isTrue = false;
        } else {
            isTrue = super.onKeyDown(keyCode, event);
        }
        return isTrue;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on both gaining and losing focus. It republishes both centers, stores each view's
        // height in the radius fields, sets the static instance and clears colorState.
        int[] cpvColorSelectLocationOnScreen = new int[2];
        int[] lightSelectLocationOnScreen = new int[2];
        variousColorSelect.getLocationOnScreen(cpvColorSelectLocationOnScreen);
        lightImageView.getLocationOnScreen(lightSelectLocationOnScreen);
        int cpvX = cpvColorSelectLocationOnScreen[0];
        int lightX = lightSelectLocationOnScreen[0];
        int cpvY = cpvColorSelectLocationOnScreen[1];
        int lightY = lightSelectLocationOnScreen[1];

        Log.d(TAG, "VariousColorActivity onWindowFocusChanged ");

        colorCirclePoint = getCircleLocation(cpvX, cpvY , variousColorSelect.getHeight() , variousColorSelect.getWidth());

        lightBkPoint = getCircleLocation(lightX, lightY , lightImageView.getHeight() , lightImageView.getWidth());

        colorCircleRadius = variousColorSelect.getHeight();
        lightBkRadius = lightImageView.getHeight();
        variousColorActivity = this;
        colorState = false;
    }

    /**
     * Shows the toast for reasonState: password error, connect timeout or connect failure, and
     * nothing for any other value. It then posts an empty message to messagehandler 3000 ms later
     * and resets reasonState.
     */
    private void sendScreenMessage() {
        switch (reasonState) {
            case STATE_ERROR:
                Toast.makeText(this, R.string.password_error,
                        Toast.LENGTH_SHORT).show();
                break;
            case STATE_TIMEOUT:
                Toast.makeText(this, R.string.connect_timeout,
                        Toast.LENGTH_SHORT).show();
                break;
            case STATE_FAILED:
                Toast.makeText(this, R.string.connect_filed,
                        Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        messagehandler.sendEmptyMessageDelayed(0, 3000);
        reasonState = STATE_IDLE;
    }

    /**
     * Connects the device at groupDeviceIndex only while bluetoothState is STATE_VERIFY and no
     * address is pending. deviceAddress is set before the call so that the CONNECTED broadcast can
     * be matched to it.
     */
    private void connectBluetoothDevice() {
        if (bluetoothState == STATE_VERIFY && deviceAddress == null) {
            Log.d(TAG, "VariousColorActivity connectBluetoothDevice "
                    + groupDeviceIndex);
            deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
            bluetoothService.connectBluetoothDevice(deviceAddress);
        }
    }

    /**
     * Mirror of connectBluetoothDevice for disconnecting: it acts only in STATE_DISCONNECTING with
     * no address pending, and the DISCONNECTED broadcast advances to the next device.
     */
    private void disconnectBluetoothDevice() {
        if (bluetoothState == STATE_DISCONNECTING && deviceAddress == null) {
            Log.d(TAG, "VariousColorActivity disconnectBluetoothDevice "
                    + groupDeviceIndex);
            deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
            bluetoothService.disconnectBluetoothDevice(deviceAddress);
        }
    }

    /**
     * Abandons the attempt while bluetoothState is STATE_VERIFY: it clears the group, unbinds and
     * shows the timeout toast. Unlike failBluetoothDevice, it leaves commandState and atCommand
     * unchanged.
     */
    private void timeoutBluetoothDevice() {
        if (bluetoothState == STATE_VERIFY) {
            Log.d(TAG, "VariousColorActivity timeoutBluetoothDevice ");
            groupDeviceIndex = 0;
            groupDeviceSize = 0;
            deviceAddress = null;
            bluetoothState = STATE_IDLE;
            reasonState = STATE_TIMEOUT;
            groupDeviceSet = null;
            groupName = null;
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            sendScreenMessage();
        }
    }

    /**
     * Resets every state field and the pending command, drops the group, unbinds and shows the
     * failure toast. It acts in the same connecting or password-check states that the receiver
     * tests before calling it.
     */
    private void failBluetoothDevice() {
        if (bluetoothState == STATE_VERIFY || commandState == STATE_VERIFY) {
            Log.d(TAG, "VariousColorActivity fail BluetoothDevice ");
            groupDeviceIndex = 0;
            groupDeviceSize = 0;
            deviceAddress = null;
            bluetoothState = STATE_IDLE;
            commandState = STATE_IDLE;
            atCommand = null;
            reasonState = STATE_FAILED;
            groupDeviceSet = null;
            groupName = null;
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            sendScreenMessage();
        }
    }

    /**
     * Copies the command, so later changes to the caller's array do not affect it, then retries
     * every delaytime while a write is in flight. Once bluetoothState is STATE_CONNECTED, it
     * starts the command with the given commandState. In any other state, such as STATE_IDLE, the
     * command is dropped without a retry.
     */
    private void wirteLastOneCommand(final int state, final byte[] command) {
        Log.d(TAG, "VariousColorActivity wirteLastOneCommand ");
        final byte[] lastoneCommand = new byte[command.length];
        final int commandstate = state;
        System.arraycopy(command, 0, lastoneCommand, 0, command.length);
        if (bluetoothState == STATE_WRITING) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    wirteLastOneCommand(commandstate, lastoneCommand);
                }
            }, delaytime);
        } else if (bluetoothState == STATE_CONNECTED) {
            Log.d(TAG, "VariousColorActivity wirteLastOneCommand Start ");
            bluetoothState = STATE_WRITING;
            commandState = commandstate;
            atCommand = new byte[lastoneCommand.length];
            System.arraycopy(lastoneCommand, 0, atCommand, 0,
                    lastoneCommand.length);
            writeBluetoothCommand();
        }
    }

    /**
     * Sends atCommand to the device at groupDeviceIndex, provided a write is in progress and no
     * device is awaited. Callers set bluetoothState, commandState and atCommand first, and the
     * WRITE broadcast for the recorded address calls this again for the next device.
     */
    private void writeBluetoothCommand() {
        if (bluetoothState == STATE_WRITING && atCommand != null
                && deviceAddress == null) {
            Log.d(TAG, "VariousColorActivity writeBluetoothCommand "
                    + groupDeviceIndex);
            Log.i("Remy2017", "===write=== atCommand = " + bytesToHex(atCommand));
            deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
            boolean type = true;
            // The flag passed to the service is false for commandState 1 or 2 (STATE_VERIFY or
            // STATE_CONNECTED); among the commands built in this class, only the password command
            // gets false.
            if (commandState == STATE_VERIFY || commandState == STATE_CONNECTED) {
                type = false;
            } else {
                type = true;
            }
            bluetoothService.writeBluetoothDevice(deviceAddress, type,
                    atCommand);
        }
    }

    /**
     * Unbinds any earlier binding, takes the device list of the group at index and binds
     * LowEnergyService with BIND_AUTO_CREATE; the rest continues in onServiceConnected.
     */
    private void initialConnectBluetoothDevice(int index) {
        if (bluetoothService != null) {
            bluetoothService = null;
            unbindService(serviceConnection);
        }
        groupDeviceSet = Constants.variousGroupList.get(index)
                .getBlueToothDeviceList();
        Intent gattServiceIntent = new Intent(this, LowEnergyService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Lists the five actions the receiver handles; no other broadcast reaches it.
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
     * Sends a picked color if the link is idle and returns whether it did; on false, no field is
     * changed. The color becomes the group color and the base for the sliders, and is sent scaled
     * by vividnessPro / 200: red 200 with vividnessPro 100 gives 200 / 200 × 100 = 100.
     */
    public boolean setOnVariousColorSelectListener(byte[] rgb, int selectColor) {
        boolean isTrue = true;
        if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE
                && atCommand == null && groupDeviceIndex == 0) {
            Log.d(TAG, "VariousColorActivity setOnMultipleColorSelectListener");
            bluetoothState = STATE_WRITING;
            commandState = STATE_COLOR;
            colorState = true;
            // The caller's array itself is kept, not a copy, while its three bytes are copied into
            // ColorlightImagergb.
            this.rgb = rgb;
            this.selectColor = selectColor;
            final byte[] twoContent = Constants.COMMAND_Save_Data_89_Write;
            final byte red = rgb[0];
            final byte green = rgb[1];
            final byte blue = rgb[2];
            ColorlightImagergb[0] = red;
            ColorlightImagergb[1] = green;
            ColorlightImagergb[2] = blue;
            byte[] oneContent = {Constants.COMMAND_RGB_83[0],
                    Constants.COMMAND_RGB_83[1], (byte) (((red & 0xff) / 200.0f) * (vividnessPro)),
                    (byte) (((green & 0xff) / 200.0f) * (vividnessPro)),
                    (byte) (((blue & 0xff) / 200.0f) * (vividnessPro)), Constants.COMMAND_RGB_83[2],
                    Constants.COMMAND_RGB_83[3]};

            atCommand = new byte[oneContent.length + twoContent.length];
            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
            Log.i("morgan17", "color circle oneContent = " + bytesToHex(oneContent));
            Log.i("morgan17", "color circle twoContent = " + bytesToHex(twoContent));

            writeBluetoothCommand();
        } else {
            isTrue = false;
            Log.d(TAG, "cc test  " + bluetoothState);
        }
        return isTrue;
    }

    @Override
    public void onClick(View view) {
        // Saves the raw slider values, the color, rgb and the light mode into the group and puts
        // it back at its index. It then opens VariousControlActivity for the same group; finish
        // ends this screen, and onDestroy unbinds the service.
        if (view.getId() == R.id.ibtn_back) {
            variousGroup.setGroupLight(lightImageIndex);
            variousGroup.setGroupVividness(vividness);
            variousGroup.setGroupBrightness(brightness);
            variousGroup.setGroupColor(selectColor);
            variousGroup.setGroupRGB(rgb);
            Constants.variousGroupList.set(chooseGroupIndex, variousGroup);

            Intent intent = new Intent();
            intent.setClass(VariousColorActivity.this,
                    VariousControlActivity.class);
            intent.putExtra("variousIndex", chooseGroupIndex);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            this.finish();
        } else if (view.getId() == R.id.lightImageView) {
            // The index cycles LIGHT, LIGHT_WARM, LIGHT_COLD and back. It advances before the
            // command is built, as the opening chain has already sent the stored mode, so each tap
            // sends and shows the next one.
            lightImageIndex++;
            if (lightImageIndex > Constants.LIGHT_COLD) {
                lightImageIndex = Constants.LIGHT;
            }
            setLightControlIndex();

        }
    }

    /**
     * Shows the image for lightImageIndex and picks its base color: LIGHT uses the group rgb,
     * LIGHT_WARM uses 255, 255, 0 and LIGHT_COLD uses 255, 255, 255. The base is mirrored into
     * ColorlightImagergb, so later slider frames scale the color of the shown mode. Unlike the
     * sliders, this command sends the color bytes unscaled.
     */
    private void setLightControlIndex() {
        lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);
        byte[] oneContent = null;

        byte[] twoContent = Constants.COMMAND_Save_Data_89_Write;

        if (lightImageIndex.equals(Constants.LIGHT)) {

            ColorlightImagergb[0] = rgb[0];
            ColorlightImagergb[1] = rgb[1];
            ColorlightImagergb[2] = rgb[2];
            oneContent = new byte[]{Constants.COMMAND_RGB_83[0],
                    Constants.COMMAND_RGB_83[1], rgb[0], rgb[1], rgb[2],
                    Constants.COMMAND_RGB_83[2], Constants.COMMAND_RGB_83[3]};

            Log.i("morgan20", "step 1 oneContent = " + bytesToHex(oneContent));

        } else if (lightImageIndex.equals(Constants.LIGHT_WARM)) {


            ColorlightImagergb[0] = (byte) 255;
            ColorlightImagergb[1] = (byte) 255;
            ColorlightImagergb[2] = (byte) 0;
            oneContent = new byte[]{Constants.COMMAND_RGB_83[0],
                    Constants.COMMAND_RGB_83[1], (byte) 255, (byte) 255, (byte) 0,
                    Constants.COMMAND_RGB_83[2], Constants.COMMAND_RGB_83[3]};

            Log.i("morgan21", "step 2 oneContent = " + bytesToHex(oneContent));

        } else if (lightImageIndex.equals(Constants.LIGHT_COLD)) {

            ColorlightImagergb[0] = (byte) 255;
            ColorlightImagergb[1] = (byte) 255;
            ColorlightImagergb[2] = (byte) 255;
            oneContent = new byte[]{Constants.COMMAND_RGB_83[0],
                    Constants.COMMAND_RGB_83[1], (byte) 255, (byte) 255, (byte) 255,
                    Constants.COMMAND_RGB_83[2], Constants.COMMAND_RGB_83[3]};

            byte[] lastOneCommand = Constants.COMMAND_Remote_Controller_85_FLICK;

            Log.i("morgan22", "step 3 oneContent = " + bytesToHex(oneContent));
        }

        // The image and base color change even when the link is busy. In that case no command is
        // sent, so the lamps can show a different mode from the button.
        if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE
                && atCommand == null && groupDeviceIndex == 0) {
            atCommand = new byte[oneContent.length + twoContent.length];
            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
            bluetoothState = STATE_WRITING;
            commandState = STATE_LIGHTMODE;
            writeBluetoothCommand();
        }
    }

    /**
     * First step of the opening chain after the password check. It builds the same two-frame
     * command as the brightness slider, but scales the group rgb by brightnessPro / 200 rather
     * than the base color by vividnessPro: rgb 255 with brightnessPro 50 gives 63.75, sent as 63.
     */
    private void setBarBrightnessPro() {
        if (bluetoothState == STATE_CONNECTED
                && commandState == STATE_IDLE
                && atCommand == null
                && groupDeviceIndex == 0) {
            bluetoothState = STATE_WRITING;
            commandState = STATE_BRIGHTNESS;

            byte[] oneContent = {
                    Constants.COMMAND_Remote_Controller_86_CT[0],
                    Constants.COMMAND_Remote_Controller_86_CT[1],
                    (byte) ((float) (rgb[0] & 0xff) * brightnessPro / 200.0f),
                    (byte) ((float) (rgb[1] & 0xff) * brightnessPro / 200.0f),
                    (byte) ((float) (rgb[2] & 0xff) * brightnessPro / 200.0f),
                    (byte) (brightnessPro),
                    Constants.COMMAND_Remote_Controller_86_CT[2],
                    Constants.COMMAND_Remote_Controller_86_CT[3]};

            byte[] twoContent = {
                    Constants.COMMAND_Remote_Controller_8B_CT[0],
                    Constants.COMMAND_Remote_Controller_8B_CT[1],
                    (byte) ((float) (rgb[0] & 0xff) * brightnessPro / 200.0f),
                    (byte) ((float) (rgb[1] & 0xff) * brightnessPro / 200.0f),
                    (byte) ((float) (rgb[2] & 0xff) * brightnessPro / 200.0f),
                    (byte) (brightnessPro),
                    0x02,
                    Constants.COMMAND_Remote_Controller_8B_CT[2],
                    Constants.COMMAND_Remote_Controller_8B_CT[3]};

            atCommand = new byte[oneContent.length + twoContent.length];
            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
            Log.i("morgan18", "whiteness slider oneContent = " + bytesToHex(oneContent));
            Log.i("morgan18", "whiteness slider twoContent = " + bytesToHex(twoContent));
            writeBluetoothCommand();
        }
    }

    /**
     * Second step of the opening chain, started when the brightness write completes. It sends an
     * RGB_83 frame with the group rgb scaled by vividnessPro / 200, followed by the save bytes;
     * its completion starts setLightControlIndex.
     */
    private void setBarVividnessPro() {
        if (bluetoothState == STATE_CONNECTED
                && commandState == STATE_IDLE
                && atCommand == null
                && groupDeviceIndex == 0) {
            bluetoothState = STATE_WRITING;
            commandState = STATE_VIVIDNESS;
            byte[] oneContent = {
                    Constants.COMMAND_RGB_83[0],
                    Constants.COMMAND_RGB_83[1],
                    (byte) (((rgb[0] & 0xff) / 200.0f) * (vividnessPro)),
                    (byte) (((rgb[1] & 0xff) / 200.0f) * (vividnessPro)),
                    (byte) (((rgb[2] & 0xff) / 200.0f) * (vividnessPro)),
                    Constants.COMMAND_RGB_83[2],
                    Constants.COMMAND_RGB_83[3]};

            byte[] twoContent = Constants.COMMAND_Save_Data_89_Write;

            atCommand = new byte[oneContent.length + twoContent.length];
            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
            Log.i("morgan19", "brightness slider oneContent = " + bytesToHex(oneContent));
            Log.i("morgan19", "brightness slider twoContent = " + bytesToHex(twoContent));
            writeBluetoothCommand();
        }
    }

    /**
     * Returns the center of the rectangle at (x, y) with the given size, with each half-extent
     * rounded down. For x 100, y 200, width 301 and height 301: right is 401 and bottom is 501, so
     * the center is (100 + 150, 200 + 150) = (250, 350). The height parameter comes before the
     * width.
     */
    public Point getCircleLocation(int x, int y, int height, int width)
    {
        int right = (x + width);
        int bottom = (y + height);

        int centerX = (right - x) / 2 + x;
        int centerY = (bottom - y) / 2 + y;

        return new Point(centerX, centerY);
    }

}
