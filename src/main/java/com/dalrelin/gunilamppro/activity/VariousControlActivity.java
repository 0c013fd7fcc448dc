/*
 * Drives one group of Bluetooth LE lamps taken from Constants.variousGroupList. It binds
 * LowEnergyService, connects the group's devices one at a time, verifies the stored password on
 * each, then sends mode, speed and count-down commands built from byte frames. Each operation
 * walks groupDeviceSet with groupDeviceIndex: it sends to one device, keeps its address in
 * deviceAddress, and waits for the service broadcast from that address before posting the next
 * step delaytime ms later. When the index reaches the group size, the branch chosen by
 * commandState completes the command. bluetoothState, commandState and atCommand act as a lock
 * that most entry points check before starting a write. Swiping the pager disconnects the current
 * group device by device and then connects the chosen one; flick and snore hand over to
 * VariousColorActivity with Constants.CONTAIN set.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.model.VariousGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every button and as the sensor listener. The flip and tilt
 * handlers start commands only through the same lock the buttons use.
 */
public class VariousControlActivity extends Activity implements View.OnClickListener, SensorEventListener {

    /**
     * Face-up and face-down tracking for onSensorChanged. A face-up flip acts only after a
     * face-down one has been seen, so holding the phone still does not resend the command.
     */
    private static final int FLIP_IDLE = 0;
    private static final int FLIP_UP = 1;
    private static final int FLIP_DOWN = 2;

    /**
     * When gestureState is GESTURE_ON, onSensorChanged ignores flips and turns rotation-vector
     * readings into colour commands instead.
     */
    private static final int GESTURE_IDLE = 0;
    private static final int GESTURE_ON = 1;
    private static final int GESTURE_OFF = 2;

    /**
     * Set by NotificationReceiver. While the state is POST, the next flip puts
     * COMMAND_Controller_80_VARIOUS_OFF in front of its command and moves the state to REMOVE.
     */
    private static final int NOTIFICATION_IDLE = 0;
    private static final int NOTIFICATION_POST = 1;
    private static final int NOTIFICATION_REMOVE = 2;

    private String TAG = "BLEtest";

    private ImageButton backImageButton, sleepImageButton, loveImageButton, readImageButton, danceImageButton,
            flickImageButton, snoreImageButton;

    private int countDown = 0;

    private ArrayAdapter<String> adapter;
    private Spinner spinner;
    /**
     * Spinner labels. SpinnerSelectedListener maps positions 0 to 4 onto the minute values 0, 1,
     * 5, 15 and 30 that go into the count-down frame.
     */
    private static final String[] countDownItems = {"None", "1 min", "5 mins", "15 mins", "30 mins"};

    // Sleep mode clock
    private static final int[] sleepClock = {0, 199, 399, 599, 799, 999, 1199, 1399, 1599, 1799, 1999};
    /**
     * Each speed table here has 11 entries indexed directly by the slider progress, so only
     * progress 0 to 10 can be sent. sleepCount shares its index with sleepClock and is sent in
     * step 1 of the sleep sequence, after sleepClock in step 0.
     */
    private static final int[] sleepCount = {0, 28, 56, 84, 112, 140, 168, 196, 224, 252, 280};

    // Dance mode clock
    private static final int[] danceClock = {1, 3, 5, 7, 9, 11, 13, 15, 17, 19, 21};

    // Love mode clock
    private static final int[] love50100Clock = {0, 96, 189, 282, 375, 468, 561, 654, 747, 840, 933};
    /**
     * The four love tables feed setSpeedPro's three-step love sequence. Step 0 sends
     * love50100Clock and love100Clock, step 1 sends love10050Clock and love500Clock, and step 2
     * sends no table value.
     */
    private static final int[] love100Clock = {0, 199, 399, 599, 799, 999, 1199, 1399, 1599, 1799, 1999};
    private static final int[] love10050Clock = {0, 96, 189, 282, 375, 468, 561, 654, 747, 840, 933};
    private static final int[] love500Clock = {0, 189, 376, 563, 750, 937, 1124, 1311, 1498, 1685, 1872};

    // Snore mode clock
    private static final int[] snore0100Clock = {0, 11, 18, 25, 32, 39, 46, 53, 60, 67, 74};
    /**
     * snore0100Clock and snore100Clock go out together in step 0 of the snore sequence, and
     * snore1000Clock in step 1.
     */
    private static final int[] snore100Clock = {0, 199, 399, 599, 799, 999, 1199, 1399, 1599, 1799, 1999};
    private static final int[] snore1000Clock = {0, 11, 18, 25, 32, 39, 46, 53, 60, 67, 74};

    // Flick mode clock
    private static final int[] flickerOffClock = {30, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000}; // 30 to 1000
    /**
     * Both flicker tables are sent together in step 0 of the flick sequence, at the same slider
     * index.
     */
    private static final int[] flickerOnClock = {30, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000}; // 30 to 1000

    private Button submit;
    private SeekBar speedSeekBar;
    private ViewPager selectViewPager;

    /**
     * Model of the group whose devices are bound, at currectGroupIndex. Its speed and mode are
     * written back into Constants.variousGroupList on back press, when a disconnect finishes, and
     * before the hand-over to VariousColorActivity.
     */
    VariousGroup variousGroup;

    // The various modes of the lamp
    private static final int sleep_various = 1;
    /**
     * Mode 0 means no mode is active. These values are what VariousGroup keeps through
     * setGroupMode and what controlVariousMode and setSpeedPro switch on.
     */
    private static final int love_various = 2;
    private static final int read_various = 3;
    private static final int dance_various = 4;
    private static final int flick_various = 5;
    private static final int snore_various = 6;

    /**
     * One inflated page per group, in the same order as Constants.variousGroupList. Each page's
     * image tag holds the drawable id that marks whether that group is connected, and AutoConnect
     * reads it as its connection flag.
     */
    private List<View> viewList = new ArrayList<View>();
    private List<String> deviceNameList = new ArrayList<String>();
    private LayoutInflater layoutInflater = null;

    /**
     * currectGroupIndex is the group whose devices are bound or connected. chooseGroupIndex is the
     * page the user picked. The two differ only while a swipe is being handled, until the old
     * group has disconnected.
     */
    private int currectGroupIndex = 0;
    private int chooseGroupIndex = 0;
    /**
     * The active mode id. Mode buttons toggle it, and setVariousMode resends it after
     * verification.
     */
    private int variousMode = 0;
    /**
     * speedPro is the slider position and indexes the clock tables. delaytime is the pause in ms
     * before each per-device step and each completion step.
     */
    private int speedPro, delaytime = 80;
    /**
     * Address of the one device with a connect, disconnect or write pending. Null means nothing is
     * pending, and the connect, disconnect and write helpers do nothing unless it is null.
     */
    private String deviceAddress, groupName;
    private String savePassword;
    /**
     * Devices of the bound group, visited in list order by groupDeviceIndex. It is set to null by
     * every reset path, and initialConnectBluetoothDevice sets it again.
     */
    private List<BlueToothDevice> groupDeviceSet;
    private ProgressDialog progress;
    /**
     * Holds the 30-second connect timeout. It is created in onServiceConnected, so the handlers
     * that call removeCallbacksAndMessages on it rely on a connect pass having started.
     */
    private Handler connectHandler = null;

    /**
     * Uppercase digits indexed by nibble value, used by bytesToHex.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Step counter for setSpeedPro's multi-frame sequences. cmdCount is the number of steps for
     * the current mode, and cmdIndex is the next step to send.
     */
    private int cmdCount = 0;
    private int cmdIndex = 0;

    /**
     * True while the stored mode is being resent after verification. The completion handlers then
     * clear it instead of handing over to VariousColorActivity.
     */
    private boolean initialLamp = false;

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. Masking with 0xFF stops
     * negative bytes from sign-extending: (byte) 0x8A gives v = 138, 138 >>> 4 = 8 and 138 & 0x0F
     * = 10, so the result is "8A". An empty array gives an empty string.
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
     * The command now being written to each device of the group in turn. A non-null value means a
     * command is in flight, and most entry points refuse to start another until a completion
     * handler clears it.
     */
    private byte[] atCommand = null;
    /**
     * groupDeviceIndex is the position in groupDeviceSet of the device for the next step.
     * groupDeviceSize is the count that ends a pass, and zero means no pass is set up.
     */
    private int groupDeviceSize = 0, groupDeviceIndex = 0;

    /**
     * The "GuniLamp" preferences hold the password and the last sc_r, sc_g and sc_b colour. The
     * separate "listCache" preferences hold the lists written by saveList.
     */
    private SharedPreferences sp = null;
    private SharedPreferences.Editor editor = null;
    private Context context = null;

    /**
     * Link state of the whole group. A field initialiser can read STATE_IDLE even though it is
     * declared below, because it is a compile-time constant.
     */
    private int bluetoothState = STATE_IDLE;
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONTROL = 7;
    private static final int STATE_CT = 11;

    private Handler messagehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Static, so one binder reference is shared by every instance of this activity. Each unbind
     * path sets it to null just before unbindService, and the null check in front of each unbind
     * stops a second unbind.
     */
    private static LowEnergyService bluetoothService;
    /**
     * Receives the binder after bindService. It either starts verification directly (CONTAIN case)
     * or starts the per-device connect pass with a progress dialog and a timeout.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            bluetoothService = ((LowEnergyService.LocalBinder) service).getService();

            // When Constants.CONTAIN is set, the code skips initialize() and the per-device
            // connect pass. It starts password verification at device 0 after delaytime.
            if (Constants.CONTAIN == true) {
                groupDeviceSize = groupDeviceSet.size();
                groupDeviceIndex = 0;
                // Starts verification only if no command is in flight, so a second connection
                // callback does not build a second verify command.
                if (commandState == STATE_IDLE && atCommand == null) {
                    Log.d(TAG, "MultipleControlActivity Device start verify password ");
                    bluetoothState = STATE_WRITING;
                    commandState = STATE_VERIFY;
                    // The verify command is the first byte of COMMAND_Connect_Device_44 followed
                    // by the password bytes in the platform charset, so a four-character password
                    // gives a five-byte command.
                    byte[] atContent = savePassword.getBytes();
                    atCommand = new byte[atContent.length + 1];
                    atCommand[0] = Constants.COMMAND_Connect_Device_44[0];
                    System.arraycopy(atContent, 0, atCommand, 1, atContent.length);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            writeBluetoothCommand();
                        }
                    }, delaytime);
                }
            } else {
                // If the service cannot initialise, the activity finishes.
                if (!bluetoothService.initialize()) {
                    finish();
                    return;
                }

                // Connects only from a fully reset state (index and size both 0) with a device
                // list loaded. This stops a repeated callback from starting a second pass.
                if (bluetoothState == STATE_IDLE && groupDeviceIndex == 0 && groupDeviceSize == 0 && groupDeviceSet != null) {
                    Log.d(TAG, "MultipleControlActivity start connecting " + groupDeviceSet.size());
                    bluetoothState = STATE_CONNECTING;
                    groupDeviceSize = groupDeviceSet.size();
                    // Sends the first connect request, to device 0. Each later device is requested
                    // from the ACTION_GATT_CONNECTED handler.
                    connectBluetoothDevice();
                    progress = new ProgressDialog(VariousControlActivity.this);
                    progress.setMessage("Connecting...");
                    progress.setCancelable(false);
                    // The dialog's Cancel button abandons the pass through
                    // reConnectBluetoothDevice, which then offers a retry.
                    progress.setButton(DialogInterface.BUTTON_NEGATIVE,
                            "Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    reConnectBluetoothDevice();
                                }
                            });
                    progress.show();
                    // If the pass is still connecting after 30 s, timeoutBluetoothDevice resets
                    // it. The last successful connect and every failure path cancel this callback.
                    connectHandler = new Handler();
                    connectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            timeoutBluetoothDevice();
                        }
                    }, 30000);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the reference is cleared here. bluetoothState and the pass counters keep their
            // values.
            bluetoothService = null;
        }
    };
    /**
     * These values overlap with the command and reason states (STATE_CONNECTING and STATE_VERIFY
     * are both 1, STATE_CONNECTED and STATE_CHANGE both 2), so each constant only means something
     * next to its own variable. STATE_RECONNECT is also used as a reasonState value.
     */
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_VERIFY = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_WRITING = 3;
    private static final int STATE_DISCONNECTING = 4;
    private static final int STATE_RECONNECT = 5;

    /**
     * Why the last connect attempt ended. sendScreenMessage shows a toast for it and then sets it
     * back to idle.
     */
    private int reasonState = STATE_IDLE;
    private static final int STATE_ERROR = 1;
    private static final int STATE_TIMEOUT = 2;
    private static final int STATE_FAILED = 3;
    private static final int STATE_CANCEL = 4;

    /**
     * Which kind of command atCommand carries. Once every device has acknowledged, the
     * ACTION_GATT_WRITE handler uses it to pick the completion step.
     */
    private int commandState = STATE_IDLE;
    private static final int STATE_CHANGE = 2;
    private static final int STATE_BRIGHTNESS = 3;
    private static final int STATE_LIGHTMODE = 5;
    private static final int STATE_COLOR = 6;
    private static final int STATE_MODE = 8;
    private static final int STATE_SPEED = 9;
    private static final int STATE_COUNT_DOWN = 10;

    private int flipState = FLIP_IDLE;
    private int gestureState = GESTURE_IDLE;
    private int notificationState = NOTIFICATION_IDLE;

    /**
     * Target of saveList, kept apart from sp so the serialised lists do not share a file with the
     * password and colour.
     */
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.various_control);

        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        context = this;
        // Mode 0 is a private preferences file.
        sp = context.getSharedPreferences("GuniLamp", 0);
        preferences = getSharedPreferences("listCache", 0);
        editor = sp.edit();
        // Falls back to a default password when none has been saved.
        savePassword = sp.getString("password", "0000");
        chooseGroupIndex = getIntent().getIntExtra("variousIndex", 0);

        // Reading this index from Constants.variousGroupList throws if the extra is past the end
        // of the list.
        variousGroup = Constants.variousGroupList.get(chooseGroupIndex);
        speedPro = variousGroup.getGroupSpeed();
        variousMode = variousGroup.getGroupMode();

        backImageButton = (ImageButton) findViewById(R.id.ibtn_back);
        sleepImageButton = (ImageButton) findViewById(R.id.btn_sleep);
        loveImageButton = (ImageButton) findViewById(R.id.btn_love);
        readImageButton = (ImageButton) findViewById(R.id.btn_read);
        danceImageButton = (ImageButton) findViewById(R.id.btn_dance);
        flickImageButton = (ImageButton) findViewById(R.id.btn_flick);
        snoreImageButton = (ImageButton) findViewById(R.id.btn_snore);

        spinner = (Spinner) findViewById(R.id.count_down_spinner);

        adapter = new ArrayAdapter<String>(this,
                R.layout.my_spinner,
                countDownItems);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        spinner.setVisibility(View.VISIBLE);

        submit = (Button) findViewById(R.id.submit);

        speedSeekBar = (SeekBar) findViewById(R.id.skb_speed);
        selectViewPager = (ViewPager) findViewById(R.id.viewPager);
        selectViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // A swipe during connecting, writing or disconnecting leaves chooseGroupIndex
                // unchanged, so the AutoConnect call below works on the old page.
                if (bluetoothState == STATE_IDLE || bluetoothState == STATE_CONNECTED) {
                    chooseGroupIndex = i;
                }
                AutoConnect();
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // With an empty group list no pages are built, and AutoConnect does nothing because
        // viewList stays empty.
        if (Constants.variousGroupList.size() != 0) {
            for (VariousGroup groupModel : Constants.variousGroupList) {
                deviceNameList.add(groupModel.getGroupName());
                layoutInflater = LayoutInflater.from(this);
                View view = layoutInflater.inflate(R.layout.multiple_control_view_page, null);
                ImageView deviceImageImageView = (ImageView) view.findViewById(R.id.deviceImageView);
                // Every page starts with the not-selected tag. The verify completion switches it
                // to multiple_select for the connected group, and the end of a disconnect switches
                // it back.
                deviceImageImageView.setTag(R.drawable.multiple_not_select);
                viewList.add(view);
            }
            selectViewPager.setAdapter(new ViewPageAdapter());
            selectViewPager.setCurrentItem(chooseGroupIndex);
        }

        backImageButton.setOnClickListener(this);
        backImageButton.setOnClickListener(this);
        sleepImageButton.setOnClickListener(this);
        loveImageButton.setOnClickListener(this);
        readImageButton.setOnClickListener(this);
        danceImageButton.setOnClickListener(this);
        flickImageButton.setOnClickListener(this);
        snoreImageButton.setOnClickListener(this);
        submit.setOnClickListener(this);

        // The slider shows the stored speed but stays disabled until a mode button enables it. In
        // the CONTAIN case it is enabled at once, because binding starts here.
        speedSeekBar.setProgress(speedPro);
        controlVariousMode(true, variousMode);
        speedSeekBar.setEnabled(false);
        if(Constants.CONTAIN == true) {
            initialConnectBluetoothDevice(chooseGroupIndex);
            speedSeekBar.setEnabled(true);
        }
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only records the position. Nothing is sent until the finger lifts.
                speedPro = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.d(TAG, "brightnessSeekBar progress start ");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Releasing the slider sends a speed change only in modes that have one, starting
                // again from step 0.
                // A release while a step is still being written leaves that sequence to finish.
                if(variousMode != 0 && variousMode != read_various && bluetoothState == STATE_CONNECTED) {
                    // Resets the step counter so setSpeedPro starts its sequence from the first
                    // frame.
                    cmdIndex = 0;
                    setSpeedPro();
                }
            }

        });

        // Binds the chosen group when its page is still marked not selected and the link is idle.
        AutoConnect();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the activity is resumed, so service broadcasts
        // sent while it is paused are not seen and a pending step can stall.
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
        // Unbinds only when a binder reference is held. The reset paths have already unbound and
        // cleared it.
        if (bluetoothService != null) {
            bluetoothService = null;
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bl = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back goes through the back button's handler, so it saves and navigates the same
                // way. The method returns false for this key.
                backImageButton.performClick();
                break;
            default:
                bl = super.onKeyDown(keyCode, event);
        }
        return bl;
    }

    /**
     * Shows the toast for reasonState, if any, then clears it to idle. A second call therefore
     * shows nothing unless a new reason has been set.
     */
    private void sendScreenMessage() {
        switch (reasonState) {
            case STATE_FAILED:
                Toast.makeText(this, R.string.connect_filed, Toast.LENGTH_SHORT).show();
                break;
            case STATE_TIMEOUT:
                Toast.makeText(this, R.string.connect_timeout, Toast.LENGTH_SHORT).show();
                break;
            case STATE_CANCEL:
                Toast.makeText(this, R.string.connect_cancel, Toast.LENGTH_SHORT).show();
                break;
            case STATE_RECONNECT:
                Toast.makeText(this, R.string.connect_reconnect, Toast.LENGTH_SHORT).show();
                break;
            case STATE_ERROR:
                Toast.makeText(this, R.string.password_error, Toast.LENGTH_SHORT).show();
                break;
        }
        messagehandler.sendEmptyMessageDelayed(0, 3000);
        reasonState = STATE_IDLE;
    }

    /**
     * Sends the connect for groupDeviceIndex and records its address as pending. It does nothing
     * unless a connect pass is running and no other device is pending.
     */
    private void connectBluetoothDevice() {
        if (bluetoothState == STATE_CONNECTING && deviceAddress == null) {
            Log.d(TAG, "MultipleControlActivity connectBluetoothDevice " + groupDeviceIndex);
            deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
            bluetoothService.connectBluetoothDevice(deviceAddress);
        }
    }

    /**
     * Mirror of connectBluetoothDevice for the disconnect pass. The ACTION_GATT_DISCONNECTED
     * handler advances the index and calls it again for the next device.
     */
    private void disconnectBluetoothDevice() {
        if (bluetoothState == STATE_DISCONNECTING && deviceAddress == null) {
            Log.d(TAG, "MultipleControlActivity disconnectBluetoothDevice " + groupDeviceIndex);
            deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
            bluetoothService.disconnectBluetoothDevice(deviceAddress);
        }
    }

    /**
     * Runs from the 30 s callback and acts only if the pass is still connecting. It drops all pass
     * state, unbinds, closes the progress dialog, shows the timeout toast and offers a retry.
     */
    private void timeoutBluetoothDevice() {
        if (bluetoothState == STATE_CONNECTING) {
            Log.d(TAG, "MultipleControlActivity timeoutBluetoothDevice ");
            groupDeviceIndex = 0;
            groupDeviceSize = 0;
            deviceAddress = null;
            bluetoothState = STATE_IDLE;
            reasonState = STATE_TIMEOUT;
            // Clearing the list and counters lets onServiceConnected's reset-state guard pass on
            // the next bind.
            groupDeviceSet = null;
            groupName = null;
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            // The progress dialog exists here because every connecting pass shown in this class
            // creates it before any failure can arrive.
            progress.dismiss();
            sendScreenMessage();
            ReConnectDialog();
        }
    }

    /**
     * Handles a connect failure or a lost link while connecting. It resets exactly like the
     * timeout, but with the failed reason.
     */
    private void failBluetoothDevice() {
        if (bluetoothState == STATE_CONNECTING) {
            Log.d(TAG, "VariousleControlActivity fail BluetoothDevice ");
            groupDeviceIndex = 0;
            groupDeviceSize = 0;
            deviceAddress = null;
            bluetoothState = STATE_IDLE;
            reasonState = STATE_FAILED;
            groupDeviceSet = null;
            groupName = null;
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            progress.dismiss();
            sendScreenMessage();
            ReConnectDialog();
        }
    }

    /**
     * Reached from the retry dialog's Cancel, which sets the connecting state first so this guard
     * passes. It resets, toasts the cancel reason and does not offer another retry.
     */
    private void cancelBluetoothDevice() {
        if (bluetoothState == STATE_CONNECTING) {
            Log.d(TAG, "DeviceManagementActivity cancel BluetoothDevice ");
            groupDeviceIndex = 0;
            groupDeviceSize = 0;
            deviceAddress = null;
            bluetoothState = STATE_IDLE;
            reasonState = STATE_CANCEL;
            groupDeviceSet = null;
            groupName = null;
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            sendScreenMessage();
            progress.dismiss();
        }
    }

    /**
     * Handles Cancel on the progress dialog. It resets with the reconnect reason but shows no
     * toast here; that toast appears only if the user then picks Re-Connect, because the dialog
     * calls sendScreenMessage.
     */
    private void reConnectBluetoothDevice() {
        if (bluetoothState == STATE_CONNECTING) {
            Log.d(TAG, "DeviceManagementActivity reconnect BluetoothDevice ");
            groupDeviceIndex = 0;
            groupDeviceSize = 0;
            deviceAddress = null;
            bluetoothState = STATE_IDLE;
            reasonState = STATE_RECONNECT;
            // Drops the pending timeout so it cannot later reset a fresh pass.
            connectHandler.removeCallbacksAndMessages(null);
            groupDeviceSet = null;
            groupName = null;
            if (bluetoothService != null) {
                bluetoothService = null;
                unbindService(serviceConnection);
            }
            progress.dismiss();
            ReConnectDialog();
        }
    }

    /**
     * Queues one command with a given command state. While a write is in flight it checks again
     * every 50 ms; once the link is connected it starts the write. In any other link state the
     * command is dropped.
     */
    private void wirteLastOneCommand(int state, byte[] command) {

        Log.d(TAG, "VariousleControlActivity wirteLastOneCommand ");
        final int commandstate = state;
        final byte[] lastoneCommand = new byte[command.length];
        // Copies the array so later changes by the caller cannot change what is retried.
        System.arraycopy(command, 0, lastoneCommand, 0, command.length);
        if (bluetoothState == STATE_WRITING) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    wirteLastOneCommand(commandstate, lastoneCommand);
                }
            }, 50);
        } else if (bluetoothState == STATE_CONNECTED) {
            Log.d(TAG, "VariousleControlActivity wirteLastOneCommand Start ");
            bluetoothState = STATE_WRITING;
            commandState = commandstate;
            atCommand = new byte[lastoneCommand.length];
            System.arraycopy(lastoneCommand, 0, atCommand, 0, lastoneCommand.length);
            writeBluetoothCommand();
        }
    }

    /**
     * Writes atCommand to the device at groupDeviceIndex and records it as pending. The
     * ACTION_GATT_WRITE handler moves to the next device, so each device gets the same bytes one
     * after another.
     */
    private void writeBluetoothCommand() {
        if (bluetoothState == STATE_WRITING && atCommand != null && deviceAddress == null) {
            Log.d(TAG, "MultipleControlActivity writeBluetoothCommand " + groupDeviceIndex);
            deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
            boolean type = true;
            // Passes false as the service's second argument for verify and change commands, and
            // true for all others.
            if (commandState == STATE_VERIFY || commandState == STATE_CHANGE) {
                type = false;
            }
            bluetoothService.writeBluetoothDevice(deviceAddress, type, atCommand);
        }
    }

    /**
     * Unbinds any held binder, loads the device list and name of the group at index, then binds
     * the service. The connection callback then starts the connect pass or verification.
     */
    private void initialConnectBluetoothDevice(int index) {
        if (bluetoothService != null) {
            bluetoothService = null;
            unbindService(serviceConnection);
        }
        groupDeviceSet = Constants.variousGroupList.get(index).getBlueToothDeviceList();
        groupName = Constants.variousGroupList.get(index).getGroupName();
        Intent gattServiceIntent = new Intent(this, LowEnergyService.class);
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The five service actions this activity reacts to, all matched by string in
     * bluetoothReceiver.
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

    // Handles connect, disconnect and write events broadcast by the service.
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Counts only while connecting. The timeout is cancelled first so it cannot fire after
            // the reset.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECT_FAIL".equals(action)) {
                if (bluetoothState == STATE_CONNECTING) {
                    Log.d(TAG, "MultipleControlActivity connect fail  " + groupDeviceIndex);
                    connectHandler.removeCallbacksAndMessages(null);
                    failBluetoothDevice();
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_WRITE_FAIL".equals(action)) {
                Log.d(TAG, "MultipleControlActivity write fail");
                // A failed write ends the command, so the next command and swipe are taken.
                if (bluetoothState == STATE_WRITING) {
                    atCommand = null;
                    deviceAddress = null;
                    // cmdIndex is not reset here; the slider release sets it to 0 before its next
                    // sequence.
                    groupDeviceIndex = 0;
                    bluetoothState = STATE_CONNECTED;
                    commandState = STATE_IDLE;
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                // A connect or write event counts only when it comes from the device now pending.
                if (address.equals(deviceAddress)) {
                    Log.d(TAG, "MultipleControlActivity Device Connected " + address);
                    // Moves to the next device. When the index equals groupDeviceSize, every
                    // device in the group has connected.
                    groupDeviceIndex++;
                    deviceAddress = null;
                    if (groupDeviceIndex == groupDeviceSize) {
                        groupDeviceIndex = 0;
                        // Starts verification only if nothing is in flight. The CONTAIN path may
                        // already have started one.
                        if (commandState == STATE_IDLE && atCommand == null) {
                            Log.d(TAG, "MultipleControlActivity Device start verify password ");
                            // All devices connected, so the 30 s timeout is cancelled before
                            // verification starts.
                            connectHandler.removeCallbacksAndMessages(null);
                            bluetoothState = STATE_WRITING;
                            commandState = STATE_VERIFY;
                            byte[] atContent = savePassword.getBytes();
                            atCommand = new byte[atContent.length + 1];
                            atCommand[0] = Constants.COMMAND_Connect_Device_44[0];
                            System.arraycopy(atContent, 0, atCommand, 1, atContent.length);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    writeBluetoothCommand();
                                }
                            }, delaytime);
                            // The dialog closes as soon as verification is queued, not when it
                            // finishes.
                            progress.dismiss();
                        }
                    } else {
                        // More devices remain, so the next connect is posted after delaytime.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectBluetoothDevice();
                            }
                        }, delaytime);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                // A lost link while connecting is handled as a connect failure. Disconnects in
                // other states, apart from a planned disconnect, are ignored here.
                if (bluetoothState == STATE_CONNECTING) {
                    Log.d(TAG, "VariousControlActivity loss fail connect " + groupDeviceIndex);
                    connectHandler.removeCallbacksAndMessages(null);
                    failBluetoothDevice();
                } else if (bluetoothState == STATE_DISCONNECTING) {
                    deviceAddress = null;
                    // Counts planned disconnects. When the index reaches groupDeviceSize, the
                    // whole group is down.
                    groupDeviceIndex++;
                    if (groupDeviceIndex == groupDeviceSize) {
                        Log.d(TAG, "VariousControl various mode   " + variousMode);

                        // Clears the old mode highlight and stores the group's speed and mode at
                        // its own index before the fields are reused for the next group.
                        controlVariousMode(false, variousMode);
                        variousGroup.setGroupSpeed(speedPro);
                        variousGroup.setGroupMode(variousMode);
                        Constants.variousGroupList.set(currectGroupIndex, variousGroup);
                        groupDeviceIndex = 0;
                        groupDeviceSize = 0;
                        bluetoothState = STATE_IDLE;
                        groupDeviceSet = null;
                        groupName = null;
                        // Marks the old group's page not selected, so a later swipe back to it
                        // reconnects instead of disconnecting.
                        ImageView deviceImageImageView = (ImageView) viewList.get(currectGroupIndex).findViewById(R.id.deviceImageView);
                        deviceImageImageView.setImageResource(R.drawable.multiple_not_select);
                        deviceImageImageView.setTag(R.drawable.multiple_not_select);
                        if (bluetoothService != null) {
                            bluetoothService = null;
                            unbindService(serviceConnection);
                        }
                        // If the user chose another page, that group's speed and mode are loaded
                        // and it is bound with the slider disabled. If the same page was chosen,
                        // the activity stays disconnected and idle.
                        if (currectGroupIndex != chooseGroupIndex) {
                            currectGroupIndex = chooseGroupIndex;
                            variousGroup = Constants.variousGroupList.get(chooseGroupIndex);
                            speedPro = variousGroup.getGroupSpeed();
                            variousMode = variousGroup.getGroupMode();
                            Log.d(TAG, "00 VariousControl various mode   " + variousMode);
                            speedSeekBar.setProgress(speedPro);
                            controlVariousMode(true, variousMode);
                            speedSeekBar.setEnabled(false);
                            initialConnectBluetoothDevice(currectGroupIndex);
                        }
                    } else {
                        // More devices remain, so the next disconnect is posted after delaytime.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disconnectBluetoothDevice();
                            }
                        }, delaytime);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_WRITE".equals(action)) {
                String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                Log.d(TAG, "VariousControlActivity Write " + address);
                // The write counts only for the device now pending. An acknowledgement from
                // another address is ignored.
                if (address.equals(deviceAddress)) {
                    deviceAddress = null;
                    groupDeviceIndex++;
                    if (groupDeviceIndex == groupDeviceSize) {
                        // Each completion branch waits delaytime and then frees the lock. A tap
                        // inside that window is refused by the guards because atCommand is still
                        // set.
                        if (commandState == STATE_VERIFY) {
                            Log.d(TAG, "VariousControlActivity Password Verify Ready ");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;

                                    ImageView deviceImageImageView = (ImageView) viewList.get(currectGroupIndex).findViewById(R.id.deviceImageView);
                                    deviceImageImageView.setImageResource(R.drawable.multiple_select);
                                    deviceImageImageView.setTag(R.drawable.multiple_select);
                                    // After a return with CONTAIN set, both flags are cleared and
                                    // the stored mode is not resent. Otherwise the mode is resent
                                    // with initialLamp set, so its completion does not navigate.
                                    if (Constants.CONTAIN == true) {
                                        bluetoothService.contain = false;
                                        Constants.CONTAIN = false;
                                    } else {
                                        initialLamp = true;
                                        setVariousMode();
                                    }
                                }
                            }, delaytime);
                        } else if (commandState == STATE_MODE) {
                            Log.d(TAG, "VariousControlActivity mode command ready");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;

                                    if (initialLamp == true) {
                                        initialLamp = false;
                                    } else {
                                        // Before leaving, the code sets CONTAIN on both the
                                        // service and Constants and saves the group at the chosen
                                        // index. The next activity gets the same index.
                                        if(variousMode == flick_various || variousMode == snore_various) {
                                            bluetoothService.contain = true;
                                            Constants.CONTAIN = true;
                                            variousGroup.setGroupSpeed(speedPro);
                                            variousGroup.setGroupMode(variousMode);
                                            Constants.variousGroupList.set(chooseGroupIndex, variousGroup);
                                            Intent intent = new Intent();
                                            intent.setClass(VariousControlActivity.this, VariousColorActivity.class);
                                            intent.putExtra("variousIndex", chooseGroupIndex);
                                            startActivity(intent);
                                            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                            finish();
                                        }
                                    }
                                }
                            }, delaytime);
                        } else if (commandState == STATE_CONTROL) {
                            Log.d(TAG, "VariousControlActivity control command verify");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;

                                    Intent intent = new Intent();
                                    intent.setClass(VariousControlActivity.this, VariousGroupActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                    finish();
                                }
                            }, delaytime);
                        } else if (commandState == STATE_SPEED) {
                            Log.d(TAG, "MultipleControlActivity bar command ");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;

                                    cmdIndex++;
                                    if (cmdIndex == cmdCount) {
                                        cmdIndex = 0;
                                        if (initialLamp == true) {
                                            initialLamp = false;
                                        }
                                    } else {
                                        setSpeedPro();
                                    }
                                }
                            }, delaytime);
                        } else if (commandState == STATE_COUNT_DOWN) {
                            Log.d(TAG, "count down Ready ");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                }
                            }, delaytime);
                        }
                    } else {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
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
     * Selects or clears the button of one mode. Mode 0 and unknown ids match no case and change
     * nothing.
     */
    private void controlVariousMode(boolean control, int mode) {
        switch (mode) {
            case VariousControlActivity.sleep_various:
                sleepImageButton.setSelected(control);
                break;
            case VariousControlActivity.love_various:
                loveImageButton.setSelected(control);
                break;
            case VariousControlActivity.read_various:
                readImageButton.setSelected(control);
                break;
            case VariousControlActivity.dance_various:
                danceImageButton.setSelected(control);
                break;
            case VariousControlActivity.flick_various:
                flickImageButton.setSelected(control);
                break;
            case VariousControlActivity.snore_various:
                snoreImageButton.setSelected(control);
                break;
        }
    }

    /**
     * Serialises the list with ObjectOutputStream, Base64-encodes it without padding and commits
     * it under key in "listCache". A list or element that is not Serializable throws
     * NotSerializableException, which is an IOException, so it is logged and nothing is stored for
     * that key.
     */
    public void saveList(List<?> mList, String key) {
        ByteArrayOutputStream toByte = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(toByte);
            oos.writeObject(mList);
            String multipleListBase64 = new String(Base64.encode(toByte.toByteArray(), Base64.NO_PADDING));
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(key, multipleListBase64);
            edit.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // Stores the group's speed and mode, clears the flick flag, persists all shared lists, and
        // returns to VariousGroupActivity whatever the link state.
        if (v.getId() == R.id.ibtn_back) {
            variousGroup.setGroupSpeed(speedPro);
            variousGroup.setGroupMode(variousMode);
            Constants.variousGroupList.set(chooseGroupIndex, variousGroup);
            Constants.VariousFlickMode = false;
            if(variousMode != 0) {
            }
            // The shared lists are written under fixed keys, and each list is written to its own
            // key.
            saveList(Constants.multipleGroupList, "multipleList_mk2");
            saveList(Constants.multipleMapeList, "multipleSelect_mk2");
            saveList(Constants.alarmGroupList, "alarmList");
            saveList(Constants.alarmMapList, "alarmSelect");
            saveList(Constants.variousGroupList, "variousList");
            saveList(Constants.variousMapList, "variousSelect");
            saveList(Constants.allDeviceList, "allDeviceList");
            saveList(Constants.isInstalled, "isinstallIndex");
            Intent intent = new Intent();
            intent.setClass(this, VariousGroupActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
            finish();
        }
        else if (v.getId() == R.id.btn_sleep) {
            // Starts a mode command only when the link is up, nothing is in flight, and no
            // per-device pass is part-way through.
            if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null && groupDeviceIndex == 0) {
                bluetoothState = STATE_WRITING;
                commandState = STATE_MODE;
                controlVariousMode(false, variousMode);
                byte[] oneContent, twoContent;
                // Pressing the active mode's button sends the lamp-on command and sets the mode to
                // 0 with the slider disabled. Any other press switches to this mode and enables
                // the slider.
                if (variousMode == sleep_various) {
                    oneContent = Constants.COMMAND_Remote_Controller_85_Lamp_ON;
                    variousMode = 0;
                    speedSeekBar.setEnabled(false);
                } else {
                    oneContent = Constants.COMMAND_Remote_Controller_85_SLEEP;
                    variousMode = sleep_various;
                    controlVariousMode(true, variousMode);
                    speedSeekBar.setEnabled(true);
                }

                // Every mode command is followed by COMMAND_Save_GEN2_Data_89_Write in the same
                // buffer, so one write per device carries both.
                twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
                // The buffer is oneContent followed by twoContent, and its length is the sum of
                // the two lengths.
                atCommand = new byte[oneContent.length + twoContent.length];
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                Log.i("jacob1", "onclick sleepMode oneContent = "+bytesToHex(oneContent));
                Log.i("jacob1", "onclick sleepMode twoContent = "+bytesToHex(twoContent));

                writeBluetoothCommand();
            }
        }
        else if (v.getId() == R.id.btn_love) {
            if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null && groupDeviceIndex == 0) {
                bluetoothState = STATE_WRITING;
                commandState = STATE_MODE;
                controlVariousMode(false, variousMode);
                byte[] oneContent, twoContent;
                if (variousMode == love_various) {
                    oneContent = Constants.COMMAND_Remote_Controller_85_Lamp_ON;
                    variousMode = 0;
                    speedSeekBar.setEnabled(false);
                } else {
                    oneContent = Constants.COMMAND_Remote_Controller_85_LOVE;
                    variousMode = love_various;
                    controlVariousMode(true, variousMode);
                    speedSeekBar.setEnabled(true);
                }

                twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
                atCommand = new byte[oneContent.length + twoContent.length];
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                writeBluetoothCommand();

                Log.i("jacob2", "onclick loveMode twoContent = "+bytesToHex(oneContent));
                Log.i("jacob2", "onclick loveMode twoContent = "+bytesToHex(twoContent));
                // Repeats the highlight already set in the else branch. When the mode became 0 it
                // matches no case and does nothing.
                controlVariousMode(true, variousMode);
            }
        }
        else if (v.getId() == R.id.btn_read) {
            // Read mode has no speed sequence, so the slider stays disabled in both branches.
            if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null && groupDeviceIndex == 0) {
                bluetoothState = STATE_WRITING;
                commandState = STATE_MODE;
                controlVariousMode(false, variousMode);
                byte[] oneContent, twoContent;
                if (variousMode == read_various) {
                    oneContent = Constants.COMMAND_Remote_Controller_85_Lamp_ON;
                    variousMode = 0;
                    speedSeekBar.setEnabled(false);
                } else {
                    oneContent = Constants.COMMAND_Remote_Controller_85_READ;
                    variousMode = read_various;
                    controlVariousMode(true, variousMode);
                    speedSeekBar.setEnabled(false);
                }

                twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
                atCommand = new byte[oneContent.length + twoContent.length];
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                Log.i("jacob3", "onclick readMode oneContent = "+bytesToHex(oneContent));
                Log.i("jacob3", "onclick readMode twoContent = "+bytesToHex(twoContent));

                writeBluetoothCommand();
            }
        }
        else if (v.getId() == R.id.btn_dance) {
            if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null && groupDeviceIndex == 0) {
                bluetoothState = STATE_WRITING;
                commandState = STATE_MODE;
                controlVariousMode(false, variousMode);
                byte[] oneContent, twoContent;
                if (variousMode == dance_various) {
                    oneContent = Constants.COMMAND_Remote_Controller_85_Lamp_ON;
                    variousMode = 0;
                    speedSeekBar.setEnabled(false);
                } else {
                    oneContent = Constants.COMMAND_Remote_Controller_85_DANCE;
                    variousMode = dance_various;
                    controlVariousMode(true, variousMode);
                    speedSeekBar.setEnabled(true);
                }

                twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
                atCommand = new byte[oneContent.length + twoContent.length];
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                Log.i("jacob4", "onclick danceMode oneContent = "+bytesToHex(oneContent));
                Log.i("jacob4", "onclick danceMode twoContent = "+bytesToHex(twoContent));

                writeBluetoothCommand();
            }
        }
        else if (v.getId() == R.id.btn_flick) {
            // Checks only the link state, unlike sleep, love, read and dance.
            if (bluetoothState == STATE_CONNECTED) {
                // Marks flick mode in a shared flag. The back button clears it, and the snore
                // button clears it too.
                Constants.VariousFlickMode = true;
                bluetoothState = STATE_WRITING;
                commandState = STATE_MODE;
                controlVariousMode(false, variousMode);
                byte[] oneContent, twoContent;
                if (variousMode == flick_various) {
                    oneContent = Constants.COMMAND_Remote_Controller_85_Lamp_ON;
                    variousMode = 0;
                    speedSeekBar.setEnabled(false);
                } else {
                    oneContent = Constants.COMMAND_Remote_Controller_85_FLICK;
                    variousMode = flick_various;
                    controlVariousMode(true, variousMode);
                    speedSeekBar.setEnabled(true);
                }

                twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
                atCommand = new byte[oneContent.length + twoContent.length];
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                Log.i("jacob5", "onclick flickMode oneContent = "+bytesToHex(oneContent));
                Log.i("jacob5", "onclick flickMode twoContent = "+bytesToHex(twoContent));

                writeBluetoothCommand();
            }
        }
        else if (v.getId() == R.id.btn_snore) {
            if (bluetoothState == STATE_CONNECTED) {
                Constants.VariousFlickMode = false;
                bluetoothState = STATE_WRITING;
                commandState = STATE_MODE;
                controlVariousMode(false, variousMode);
                byte[] oneContent, twoContent;
                if (variousMode == snore_various) {
                    oneContent = Constants.COMMAND_Remote_Controller_85_Lamp_ON;
                    variousMode = 0;
                    speedSeekBar.setEnabled(false);
                } else {
                    oneContent = Constants.COMMAND_Remote_Controller_85_SNORE;
                    variousMode = snore_various;
                    controlVariousMode(true, variousMode);
                    speedSeekBar.setEnabled(true);
                }

                twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
                atCommand = new byte[oneContent.length + twoContent.length];
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                Log.i("jacob6", "onclick snoreMode oneContent = "+bytesToHex(oneContent));
                Log.i("jacob6", "onclick snoreMode twoContent = "+bytesToHex(twoContent));

                writeBluetoothCommand();
            }
        }
        else if (v.getId() == R.id.submit) {
            // Does nothing when the spinner is on "None" (countDown 0).
            if (countDown != 0) {
                if (bluetoothState == STATE_CONNECTED) {
                    bluetoothState = STATE_WRITING;
                    commandState = STATE_COUNT_DOWN;
                    // The minute count goes into the third byte. For example, position 4 gives 30,
                    // sent as 0x1E.
                    final byte[] oneContent = {(byte) 0x8D, (byte) 0x01, (byte) countDown, 0x0D, 0x0A};
                    // Uses COMMAND_Save_Data_89_Write, not the GEN2 save that the mode commands
                    // append.
                    byte[] twoContent = Constants.COMMAND_Save_Data_89_Write;

                    atCommand = new byte[oneContent.length + twoContent.length];
                    System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                    System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                    Log.i(TAG, "oneContent=" + oneContent);
                    Log.i("jacob7", "onclick submit oneContent = "+bytesToHex(oneContent));
                    Log.i("jacob7", "onclick submit twoContent = "+bytesToHex(twoContent));

                    writeBluetoothCommand();

                    // The toast is shown as soon as the write is queued, before any device
                    // acknowledges it.
                    Toast.makeText(this, "Count Down Started", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Sends the group's stored mode after verification, with the save command appended. Mode 0 or
     * an unknown value sends lamp-on, so the lamp is never left without a command.
     */
    private void setVariousMode() {
        if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null && groupDeviceIndex == 0) {
            bluetoothState = STATE_WRITING;
            commandState = STATE_MODE;
            byte[] oneContent, twoContent;
            switch (variousMode) {
                case sleep_various:
                    oneContent = Constants.COMMAND_Remote_Controller_85_SLEEP;
                    break;
                case love_various:
                    oneContent = Constants.COMMAND_Remote_Controller_85_LOVE;
                    break;
                case read_various:
                    oneContent = Constants.COMMAND_Remote_Controller_85_READ;
                    break;
                case dance_various:
                    oneContent = Constants.COMMAND_Remote_Controller_85_DANCE;
                    break;
                case flick_various:
                    oneContent = Constants.COMMAND_Remote_Controller_85_FLICK;
                    break;
                case snore_various:
                    oneContent = Constants.COMMAND_Remote_Controller_85_SNORE;
                    break;
                default:
                    oneContent = Constants.COMMAND_Remote_Controller_85_Lamp_ON;
                    break;
            }
            twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
            atCommand = new byte[oneContent.length + twoContent.length];
            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
            writeBluetoothCommand();

            Log.i("jacob13", "default mode oneContent = "+bytesToHex(oneContent));
            Log.i("jacob13", "default mode twoContent = "+bytesToHex(twoContent));
        }
    }


    /**
     * Sends the frame for step cmdIndex of the current mode's speed sequence. Each value is split
     * into a high byte (& 0xFF00 >> 8) and a low byte (& 0xFF), and the save command is appended.
     * The STATE_SPEED completion then calls this method again for the next step.
     */
    private void setSpeedPro() {
        if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null && groupDeviceIndex == 0) {
            bluetoothState = STATE_WRITING;
            commandState = STATE_SPEED;
            Log.d(TAG, "brbir test  " + speedPro);
            Log.d(TAG, "brbir test  " + cmdIndex);
            byte[] oneContent = null, twoContent;
            switch (variousMode) {
                case sleep_various:
                    // Step 0 sends a zero value and sleepClock. Step 1 sends sleepCount followed
                    // by a 0x89 frame.
                    cmdCount = 2;
                    if (cmdIndex == 0) {
                        // With speedPro 3, sleepClock[3] = 599 = 0x0257, so the frame carries
                        // 0x02, 0x57.
                        oneContent = new byte[]{(byte) 0x8A, 0x03, 0x00,
                                0x00, 0x00,
                                0x0D, 0x0A,
                                (byte) 0x8A, 0x03, 0x01,
                                (byte) ((sleepClock[speedPro] & 0xFF00) >> 8), (byte) (sleepClock[speedPro] & 0xFF),
                                0x0D, 0x0A};
                    } else if (cmdIndex == 1) {
                        oneContent = new byte[]{(byte) 0x8A, 0x03, 0x02,
                                (byte) ((sleepCount[speedPro] & 0xFF00) >> 8), (byte) (sleepCount[speedPro] & 0xFF),
                                0x0D, 0x0A,
                                (byte) 0x89, 0x01, 0x01,
                                0x0D, 0x0A};
                    }

                    Log.i("jacob8", "sleep slider oneContent = "+bytesToHex(oneContent));

                    if(oneContent != null) {
                        twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                        writeBluetoothCommand();
                    }
                    break;
                // Three steps. The third carries only a 0x89 frame after a bare 0x0D 0x0A. For
                // example, love500Clock[10] = 1872 is sent as 0x07, 0x50.
                case love_various:
                    cmdCount = 3;
                    if (cmdIndex == 0) {
                        oneContent = new byte[]{(byte) 0x8A, 0x03, 0x04,
                                (byte) ((love50100Clock[speedPro] & 0xFF00) >> 8), (byte) (love50100Clock[speedPro] & 0xFF),
                                0x0D, 0x0A,
                                (byte) 0x8A, 0x03, 0x05,
                                (byte) ((love100Clock[speedPro] & 0xFF00) >> 8), (byte) (love100Clock[speedPro] & 0xFF),
                                0x0D, 0x0A};
                    } else if (cmdIndex == 1) {
                        oneContent = new byte[]{(byte) 0x8A, 0x03, 0x06,
                                (byte) ((love10050Clock[speedPro] & 0xFF00) >> 8), (byte) (love10050Clock[speedPro] & 0xFF),
                                0x0D, 0x0A,
                                (byte) 0x8A, 0x03, 0x07,
                                (byte) ((love500Clock[speedPro] & 0xFF00) >> 8), (byte) (love500Clock[speedPro] & 0xFF),
                                0x0D, 0x0A};
                    } else if (cmdIndex == 2) {
                        oneContent = new byte[]{0x0D, 0x0A,
                                (byte) 0x89, 0x01, 0x01,
                                0x0D, 0x0A};
                    }
                    if(oneContent != null) {
                        twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                        Log.i("jacob\uff19", "love slider oneContent = "+bytesToHex(oneContent));

                        writeBluetoothCommand();
                    }
                    break;
                // Read mode has no speed frames.
                case read_various:
                    cmdCount = 0;
                    break;
                // One step. For example, danceClock[10] = 21 goes out as 0x00, 0x15.
                case dance_various:
                    cmdCount = 1;
                    if (cmdIndex == 0) {
                        oneContent = new byte[]{(byte) 0x8A, 0x03, 0x03,
                                (byte) ((danceClock[speedPro] & 0xFF00) >> 8), (byte) (danceClock[speedPro] & 0xFF),
                                0x0D, 0x0A,
                                (byte) 0x89, 0x01, 0x01,
                                0x0D, 0x0A};
                    }

                    Log.i("jacob10", "dance slider oneContent = "+bytesToHex(oneContent));

                    if(oneContent != null) {
                        twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;

                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                        writeBluetoothCommand();
                    }
                    break;
                // Step 0 sends both flicker values, and step 1 sends only the 0x89 frame. For
                // example, 1000 goes out as 0x03, 0xE8.
                case flick_various:
                    cmdCount = 2;
                    if (cmdIndex == 0) {
                        oneContent = new byte[]{(byte) 0x8A, 0x03, 0x0B,
                                (byte) ((flickerOffClock[speedPro] & 0xFF00) >> 8), (byte) (flickerOffClock[speedPro] & 0xFF),
                                0x0D, 0x0A,
                                (byte) 0x8A, 0x03, 0x0C,
                                (byte) ((flickerOnClock[speedPro] & 0xFF00) >> 8), (byte) (flickerOnClock[speedPro] & 0xFF),
                                0x0D, 0x0A};
                    } else if (cmdIndex == 1) {
                        oneContent = new byte[]{(byte) 0x89, 0x01, 0x01,
                                0x0D, 0x0A};
                    }

                    Log.i("jacob11", "flick slider oneContent = "+bytesToHex(oneContent));

                    if(oneContent != null) {
                        twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;
                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                        writeBluetoothCommand();
                    }
                    break;
                // Two steps. For example, snore0100Clock[5] = 39 goes out as 0x00, 0x27.
                case snore_various:
                    cmdCount = 2;
                    if (cmdIndex == 0) {
                        oneContent = new byte[]{(byte) 0x8A, 0x03, 0x08,
                                (byte) ((snore0100Clock[speedPro] & 0xFF00) >> 8), (byte) (snore0100Clock[speedPro] & 0xFF),
                                0x0D, 0x0A,
                                (byte) 0x8A, 0x03, 0x09,
                                (byte) ((snore100Clock[speedPro] & 0xFF00) >> 8), (byte) (snore100Clock[speedPro] & 0xFF),
                                0x0D, 0x0A};
                    } else if (cmdIndex == 1) {
                        oneContent = new byte[]{(byte) 0x8A, 0x03, 0x0A,
                                (byte) ((snore1000Clock[speedPro] & 0xFF00) >> 8), (byte) (snore1000Clock[speedPro] & 0xFF),
                                0x0D, 0x0A,
                                (byte) 0x89, 0x01, 0x01,
                                0x0D, 0x0A};
                    }

                    Log.i("jacob12", "snore slider oneContent = "+bytesToHex(oneContent));

                    if(oneContent != null) {
                        twoContent = Constants.COMMAND_Save_GEN2_Data_89_Write;

                        atCommand = new byte[oneContent.length + twoContent.length];
                        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                        writeBluetoothCommand();
                    }
                    break;
                default:
                    cmdCount = 0;
                    break;
            }
        }
    }


    /**
     * Acts on the chosen page. If it is not selected and the link is idle, the chosen group is
     * loaded into the controls and bound. If it is not selected and the link is connected, the
     * current group is disconnected and the disconnect handler binds the chosen one afterwards. If
     * it is already selected, disconnecting starts.
     */
    public void AutoConnect() {
        if (viewList.size() != 0) {
            ImageView currentImageView = (ImageView) viewList.get(chooseGroupIndex).findViewById(R.id.deviceImageView);
            // The tag is set on every page when it is inflated, so the Integer cast finds a value.
            if ((Integer) currentImageView.getTag() == R.drawable.multiple_not_select) {
                if (bluetoothState == STATE_IDLE) {
                    if (currectGroupIndex != chooseGroupIndex) {
                        // A swipe while idle loads the new group, as the disconnect path does.
                        controlVariousMode(false, variousMode);
                        variousGroup = Constants.variousGroupList.get(chooseGroupIndex);
                        speedPro = variousGroup.getGroupSpeed();
                        variousMode = variousGroup.getGroupMode();
                        speedSeekBar.setProgress(speedPro);
                        controlVariousMode(true, variousMode);
                    }
                    // currectGroupIndex follows the choice only here and at the end of a
                    // disconnect pass, both times just before binding.
                    currectGroupIndex = chooseGroupIndex;
                    initialConnectBluetoothDevice(currectGroupIndex);
                } else if (bluetoothState == STATE_CONNECTED) {
                    bluetoothState = STATE_DISCONNECTING;
                    disconnectBluetoothDevice();
                }
            } else {
                bluetoothState = STATE_DISCONNECTING;
                disconnectBluetoothDevice();
            }
        }
    }

    /**
     * Serves the pre-inflated pages from viewList instead of creating views, so each page keeps
     * its image tag across scrolling.
     */
    public class ViewPageAdapter extends PagerAdapter {
        private TextView deviceNameTextView = null;

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view but keeps it in viewList, so instantiateItem can add it back later.
            container.removeView(viewList.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return deviceNameList.get(position);
        }

        /**
         * Adds the stored view and writes that group's name into it each time the page is created.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            deviceNameTextView = (TextView) viewList.get(position).findViewById(R.id.deviceNameTextView);
            deviceNameTextView.setText(getPageTitle(position));
            return viewList.get(position);
        }
    }

    /**
     * Offers a retry after a failed, timed-out or cancelled connect. Re-Connect resets the pass,
     * shows any pending reason toast and calls AutoConnect; Cancel ends through
     * cancelBluetoothDevice.
     */
    private void ReConnectDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage("Do you want to re-connect?");
        alert.setPositiveButton("Re-Connect", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Repeats the reset so AutoConnect sees the idle state and the not-selected page
                // and binds again.
                groupDeviceIndex = 0;
                groupDeviceSize = 0;
                deviceAddress = null;
                bluetoothState = STATE_IDLE;
                groupDeviceSet = null;
                groupName = null;
                if (bluetoothService != null) {
                    bluetoothService = null;
                    unbindService(serviceConnection);
                }
                sendScreenMessage();
                AutoConnect();
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Sets the connecting state first because cancelBluetoothDevice acts only in that
                // state.
                bluetoothState = STATE_CONNECTING;
                cancelBluetoothDevice();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Turns a spinner position into the minute count sent by the submit button. Positions outside
     * 0 to 4 leave the last value unchanged.
     */
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    countDown = 0;
                    break;
                case 1:
                    countDown = 1;
                    break;
                case 2:
                    countDown = 5;
                    break;
                case 3:
                    countDown = 15;
                    break;
                case 4:
                    countDown = 30;
                    break;
            }

        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    // Sensor //
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The accelerometer drives face-up and face-down flips while gestures are off. The
        // rotation vector drives colour while gestures are on. Both send a command only through
        // the usual lock.
        final int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // Fetch accelerometer data.
            float[] accelerometerValues = event.values;

            // Only the z axis is used. Near +9.8 m/s² the screen faces up, and near −9.8 it faces
            // down.
            float z = accelerometerValues[2];

            byte[] oneContent, twoContent;

            // The flip checks run only while gestures are off, so tilt colour and flip commands
            // never both act on one event.
            if (gestureState != GESTURE_ON) {
                // The window 9 < z < 10 counts as face up. Readings outside both windows change
                // nothing.
                if (z > 9 && z < 10) {
                    // Face-up acts only after a face-down, and flipState changes even when the
                    // lock blocks the write, so a blocked flip is not retried.
                    if (flipState == FLIP_DOWN) {
                        Log.i(TAG, "UP");
                        flipState = FLIP_UP;
                        // Face-up resends the colour saved in sc_r, sc_g and sc_b. A posted
                        // notification adds VARIOUS_OFF in front and uses the colour as the second
                        // part; otherwise the save command follows the colour.
                        if (notificationState == NOTIFICATION_POST) {
                            byte sc_r = (byte) sp.getInt("sc_r", 0x00);
                            byte sc_g = (byte) sp.getInt("sc_g", 0x00);
                            byte sc_b = (byte) sp.getInt("sc_b", 0x00);
                            oneContent = Constants.COMMAND_Controller_80_VARIOUS_OFF;
                            twoContent = new byte[]{Constants.COMMAND_RGB_83[0], Constants.COMMAND_RGB_83[1], sc_r, sc_g, sc_b, Constants.COMMAND_RGB_83[2], Constants.COMMAND_RGB_83[3]};
                            notificationState = NOTIFICATION_REMOVE;
                        } else {
                            byte sc_r = (byte) sp.getInt("sc_r", 0x00);
                            byte sc_g = (byte) sp.getInt("sc_g", 0x00);
                            byte sc_b = (byte) sp.getInt("sc_b", 0x00);
                            oneContent = new byte[]{Constants.COMMAND_RGB_83[0], Constants.COMMAND_RGB_83[1], sc_r, sc_g, sc_b, Constants.COMMAND_RGB_83[2], Constants.COMMAND_RGB_83[3]};
                            twoContent = Constants.COMMAND_Save_Data_89_Write;
                        }

                        // Unlike the mode buttons, this guard does not check groupDeviceIndex.
                        if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null) {
                            atCommand = new byte[oneContent.length + twoContent.length];
                            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);

                            bluetoothState = STATE_WRITING;
                            commandState = STATE_CT;

                            Log.i("Tifa", "===8===single start command");

                            writeBluetoothCommand();
                        }
                    }
                } else if (z > -10 && z < -9) {
                    // Face-down acts from idle or after a face-up. It sends lamp-off, with
                    // VARIOUS_OFF in front while a notification is posted.
                    if (flipState == FLIP_UP || flipState == FLIP_IDLE) {
                        Log.i(TAG, "DOWN");
                        flipState = FLIP_DOWN;
                        if (notificationState == NOTIFICATION_POST) {
                            oneContent = Constants.COMMAND_Controller_80_VARIOUS_OFF;
                            twoContent = Constants.COMMAND_Remote_Controller_85_Lamp_OFF;
                            notificationState = NOTIFICATION_REMOVE;
                        } else {
                            oneContent = Constants.COMMAND_Remote_Controller_85_Lamp_OFF;
                            twoContent = Constants.COMMAND_Save_Data_89_Write;
                        }

                        if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null) {
                            atCommand = new byte[oneContent.length + twoContent.length];
                            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                            bluetoothState = STATE_WRITING;
                            commandState = STATE_CT;
                            writeBluetoothCommand();
                        }
                    }
                }
            }
        } else if (sensorType == Sensor.TYPE_ROTATION_VECTOR) {
            // Fetch rotation vector data.
            float[] rotationValues = event.values;

            float RawX, RawY, RawZ;
            float ValueR, ValueG, ValueB;
            RawX = rotationValues[0];
            RawY = rotationValues[1];
            RawZ = rotationValues[2];

            // Each rotation-vector component lies in −1 to 1, so its absolute value times 255
            // gives 0 to 255. For example, x = 0.5 gives 127.5, which becomes 127 after the int
            // cast.
            ValueR = Math.abs(RawX) * 255;
            ValueG = Math.abs(RawY) * 255;
            ValueB = Math.abs(RawZ) * 255;

            // The colour is sent only while gestures are on and the lock is free. Events that
            // arrive during a write are dropped, not queued.
            if (gestureState == GESTURE_ON) {
                if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null) {
                    Log.d(TAG, "SingleControlActivity setOnMultipleColorSelectListener");
                    bluetoothState = STATE_WRITING;
                    commandState = STATE_COLOR;
                    // Stores the colour so the next face-up flip resends it, and sets
                    // SingleControlActivity's static colorState.
                    SingleControlActivity.colorState = true;
                    editor.putInt("sc_r", (int) ValueR);
                    editor.putInt("sc_g", (int) ValueG);
                    editor.putInt("sc_b", (int) ValueB);
                    editor.commit();
                    // The frame is COMMAND_RGB_83 bytes 0 and 1, then R, G and B, then bytes 2 and
                    // 3. This is the same layout the face-up flip builds from preferences.
                    byte[] oneContent = {Constants.COMMAND_RGB_83[0], Constants.COMMAND_RGB_83[1], (byte) (int) ValueR, (byte) (int) ValueG, (byte) (int) ValueB, Constants.COMMAND_RGB_83[2], Constants.COMMAND_RGB_83[3]};
                    atCommand = new byte[oneContent.length];
                    System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                    writeBluetoothCommand();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Reacts to a "command" extra of "posted" or "removed" by sending the dance command or
     * VARIOUS_OFF, each followed by the save command. notificationState also tells the flip
     * handler whether VARIOUS_OFF must go first.
     */
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG,  "what th fuck"+intent.getStringExtra("command"));
            byte[] oneContent = null, twoContent = null;
            // notificationState is updated even when the lock below blocks the write.
            if (intent.getStringExtra("command").equals("posted")) {
                oneContent = Constants.COMMAND_Remote_Controller_85_DANCE;
                twoContent = Constants.COMMAND_Save_Data_89_Write;
                notificationState = NOTIFICATION_POST;
            } else if (intent.getStringExtra("command").equals("removed")) {
                oneContent = Constants.COMMAND_Controller_80_VARIOUS_OFF;
                twoContent = Constants.COMMAND_Save_Data_89_Write;
                notificationState = NOTIFICATION_REMOVE;
            }
            // The command is sent only when the link is up and nothing is in flight.
            if (bluetoothState == STATE_CONNECTED && commandState == STATE_IDLE && atCommand == null) {
                atCommand = new byte[oneContent.length + twoContent.length];
                System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
                System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
                bluetoothState = STATE_WRITING;
                commandState = STATE_CT;
                writeBluetoothCommand();
            }

        }
    }
}
