/*
 * Edits one alarm group's colour, light mode and on/off switch, and sends them over Bluetooth Low
 * Energy to every lamp in Constants.alarmSelectList. On start it binds LowEnergyService, connects
 * the lamps one at a time, then sends the password frame and then the local-time frame, and ends
 * connected and idle. Done stores the edits in the shared group list and sends the operation-time
 * frame. That frame's acknowledgement triggers the control frame, and the control frame's
 * acknowledgement saves every cached list and returns to the group list. bluetoothState,
 * commandState, atCommand, deviceAddress and groupDeviceIndex are shared by each step and by the
 * broadcast receiver that moves the sequence along.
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
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.model.AlarmGroup;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.view.AlarmColorPickerView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.List;

/**
 * Handles clicks for the back, control, done and light buttons. Timed steps are posted to Handlers
 * created on the main thread, and broadcasts and service callbacks are delivered on that thread
 * too.
 */
public class AlarmControlActivity extends Activity implements View.OnClickListener {
    private String TAG = "BLEtest";

    /**
     * Read from Constants when the activity object is built, before onCreate runs. onCreate
     * compares the pixel width and height to pick one of three sizes for the light controls.
     */
    int width = Constants.screenSize[0];
    int height = Constants.screenSize[1];
    double screenSize = Constants.screenSizeInch;

    /**
     * Public and static, so the running screen can be reached without a reference. It is set once
     * the window gains focus.
     */
    public static AlarmControlActivity alarmControlActivity;

    private ImageButton backImageButton;
    private ImageButton controlImageButton;
    private Button doneImageButton;
    private AlarmColorPickerView alarmColorSelect;
    private FrameLayout framelayout;

    private List<BlueToothDevice> groupDeviceSet;
    private String deviceAddress;
    private String groupName;

    /**
     * bluetoothState takes these five link values. STATE_WRITING means one frame is going out to
     * the devices in turn.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_WRITING = 3;
    private static final int STATE_DISCONNECTING = 4;

    /**
     * commandState holds STATE_IDLE, STATE_VERIFY, or one of these values. It names the frame now
     * in flight so the write-acknowledgement branch knows which step comes next.
     */
    private static final int STATE_LIGHTMODE = 5;
    private static final int STATE_COLOR = 6;
    private static final int STATE_LOCAL = 7;
    private static final int STATE_OPERATION = 8;

    private static final int STATE_CONTROL = 9;

    private static final int STATE_VIVIDNESS = 4;
    private static final int STATE_BRIGHTNESS = 3;

    /**
     * STATE_CHANGE is only compared with commandState, in writeBluetoothCommand. STATE_TIMEOUT is
     * only compared with reasonState. Sharing the value 2 therefore does not mix them up.
     */
    private static final int STATE_CHANGE = 2;
    private static final int STATE_TIMEOUT = 2;

    /**
     * reasonState holds STATE_ERROR, STATE_TIMEOUT or STATE_FAILED, which picks the toast in
     * sendScreenMessage. STATE_VERIFY also has the value 1 but is only used with commandState.
     */
    private static final int STATE_ERROR = 1;
    private static final int STATE_VERIFY = 1;
    private static final int STATE_FAILED = 3;

    public static boolean colorState;

    /**
     * Screen coordinates of the centre of the colour picker. The matching radius field stores the
     * view's full height, not half of it. Both are recomputed on every window focus change.
     */
    public static Point colorCirclePoint;
    public static int colorCircleRadius;

    public static Point lightBkPoint;
    public static int lightBkRadius;

    public static ImageView alarmImageView;
    public static ImageButton lightImageButton;
    /**
     * Static, so it outlives one instance. onCreate reloads it from the group, and the light
     * button moves it forward.
     */
    public static Integer lightImageIndex = 0;
    private ImageView lightImageView;
    /**
     * Indexed directly by lightImageIndex. Constants.LIGHT through Constants.LIGHT_COLD must
     * therefore stay within these three slots, or setBackgroundResource throws.
     */
    private Integer[] lightImageChangeArray = { R.drawable.light, R.drawable.light_warm, R.drawable.light_cold };

    /**
     * sp is the "GuniLamp" store that holds the password. preferences is the "listCache" store
     * that saveList writes into.
     */
    private SharedPreferences sp = null;
    private SharedPreferences.Editor editor = null;
    private SharedPreferences preferences;

    /**
     * Packed colour int from the group or the picker. The value 0 is treated as "no colour", and
     * the preview icon is then tinted white.
     */
    private int selectColor;

    private int bluetoothState;
    private int commandState;

    /**
     * groupDeviceSize is fixed when connecting starts. groupDeviceIndex points at the device now
     * being connected or written. Any non-zero index means a step is only part way through the
     * devices, and every sender's guard then refuses to start.
     */
    private int groupDeviceSize = 0;
    private int groupDeviceIndex = 0;

    private int reasonState;
    /**
     * Pause in milliseconds before each follow-up step: the next device, the next frame, or the
     * reset after an acknowledgement.
     */
    private int delaytime = 100;
    /**
     * Holds the 30-second connect timeout so it can be cancelled once every device connects, on
     * failure, or on destroy.
     */
    private Handler connectHandler = null;
    /**
     * Red, green and blue bytes. They are sent in the RGB light frame and in the operation-time
     * frame.
     */
    private byte[] rgbColor = new byte[3];

    private boolean alarmControl;
    private boolean initialLamp;

    AlarmGroup alarmGroup;
    /**
     * Position of the edited group in Constants.alarmGroupList. It is also sent as the group byte
     * of the operation frame and used as the shift that forms the control mask.
     */
    private int chooseGroupIndex = 0;

    private String verifyPassword = null;
    /**
     * The frame now being sent to every device. While it is non-null, each sender's guard refuses
     * a new frame, until an acknowledgement branch or a write failure clears it.
     */
    private byte[] atCommand = null;

    private Context context = null;

    /**
     * Handles messages only by passing them to the base class, so the delayed message from
     * sendScreenMessage changes nothing here.
     */
    private Handler messagehandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three start idle because onServiceConnected only begins connecting from the idle,
        // zero-index state.
        bluetoothState = STATE_IDLE;
        commandState = STATE_IDLE;
        reasonState = STATE_IDLE;
        Log.d(TAG, " 00 AlarmControl Control");
        setContentView(R.layout.alarm_color);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        context = this;
        sp = context.getSharedPreferences("GuniLamp", context.MODE_PRIVATE);
        preferences = getSharedPreferences("listCache", MODE_PRIVATE);
        editor = sp.edit();
        // Falls back to "0000" when no password has been stored.
        verifyPassword = sp.getString("password", "0000");
        // A missing extra selects group 0. The index must exist in Constants.alarmGroupList,
        // otherwise get throws.
        chooseGroupIndex = getIntent().getIntExtra("alarmIndex", 0);
        Log.d(TAG, " 01 AlarmControl Control" + chooseGroupIndex);
        alarmGroup = Constants.alarmGroupList.get(chooseGroupIndex);
        lightImageIndex = alarmGroup.getLight();
        selectColor = alarmGroup.getColor();
        rgbColor = alarmGroup.getRGB();
        alarmControl = alarmGroup.getControl();

        backImageButton = (ImageButton) findViewById(R.id.alarmBackImageButton);
        controlImageButton = (ImageButton) findViewById(R.id.alarmContrlButton);
        doneImageButton = (Button) findViewById(R.id.alarmDoneButton);
        alarmColorSelect = (AlarmColorPickerView) findViewById(R.id.alarm_color_select);

        // Both dimensions must reach a tier. For example, 1080x1800 fails the first test and gets
        // the 720x1280 sizes. LayoutParams take pixels, so the numbers are fixed pixel sizes per
        // tier.
        if (width >= 1080 && height >= 1920) {
            framelayout = (FrameLayout) findViewById(R.id.framelayout);
            lightImageButton = (ImageButton) findViewById(R.id.alarmLightButton);
            lightImageView = (ImageView) findViewById(R.id.alarmLightImageVeiw);
            FrameLayout.LayoutParams ButtonLayoutParams = new FrameLayout.LayoutParams(126, 175);
            ButtonLayoutParams.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams ImageLayoutParams = new FrameLayout.LayoutParams(310, 310);
            ImageLayoutParams.gravity = Gravity.CENTER;
            lightImageButton.setLayoutParams(ButtonLayoutParams);
            lightImageView.setLayoutParams(ImageLayoutParams);
            // Removing both views and adding the image first and the button second puts the button
            // above the ring image, because later FrameLayout children draw on top.
            framelayout.removeView(lightImageButton);
            framelayout.removeView(lightImageView);
            framelayout.addView(lightImageView, ImageLayoutParams);
            framelayout.addView(lightImageButton, ButtonLayoutParams);
        } else if (width >= 720 && height >= 1280) {
            framelayout = (FrameLayout) findViewById(R.id.framelayout);
            lightImageButton = (ImageButton) findViewById(R.id.alarmLightButton);
            lightImageView = (ImageView) findViewById(R.id.alarmLightImageVeiw);
            FrameLayout.LayoutParams ButtonLayoutParams = new FrameLayout.LayoutParams(78, 108);
            ButtonLayoutParams.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams ImageLayoutParams = new FrameLayout.LayoutParams(195, 195);
            ImageLayoutParams.gravity = Gravity.CENTER;
            lightImageButton.setLayoutParams(ButtonLayoutParams);
            lightImageView.setLayoutParams(ImageLayoutParams);
            framelayout.removeView(lightImageButton);
            framelayout.removeView(lightImageView);
            framelayout.addView(lightImageView, ImageLayoutParams);
            framelayout.addView(lightImageButton, ButtonLayoutParams);
        } else {
            framelayout = (FrameLayout) findViewById(R.id.framelayout);
            lightImageButton = (ImageButton) findViewById(R.id.alarmLightButton);
            lightImageView = (ImageView) findViewById(R.id.alarmLightImageVeiw);
            FrameLayout.LayoutParams ButtonLayoutParams = new FrameLayout.LayoutParams(52, 72);
            ButtonLayoutParams.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams ImageLayoutParams = new FrameLayout.LayoutParams(130, 130);
            ImageLayoutParams.gravity = Gravity.CENTER;
            lightImageButton.setLayoutParams(ButtonLayoutParams);
            lightImageView.setLayoutParams(ImageLayoutParams);
            framelayout.removeView(lightImageButton);
            framelayout.removeView(lightImageView);
            framelayout.addView(lightImageView, ImageLayoutParams);
            framelayout.addView(lightImageButton, ButtonLayoutParams);

        }
        // Shows the stored light mode before any command has been sent.
        lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);
        alarmImageView = (ImageView) findViewById(R.id.alarm_view);
        backImageButton.setOnClickListener(this);
        controlImageButton.setOnClickListener(this);
        doneImageButton.setOnClickListener(this);
        lightImageButton.setOnClickListener(this);
        Log.d(TAG, " 05 AlarmControl Control");
        controlImageButton.setSelected(alarmControl);

        // A MULTIPLY filter with white leaves the drawable's colours as they are. Any other colour
        // tints it.
        Drawable alarmCloseDrawable = getResources().getDrawable(R.drawable.alarm_close);

        // A colour int of 0 is transparent black, and multiplying by it would blank the icon, so
        // white is used instead.
        if (selectColor == 0) {
            alarmCloseDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        } else {
            alarmCloseDrawable.setColorFilter(selectColor, PorterDuff.Mode.MULTIPLY);
        }

        alarmImageView.setImageDrawable(alarmCloseDrawable);
        alarmColorSelect.init(selectColor);

        Log.d(TAG, " 06 AlarmControl Control");
        // Binding starts 100 ms after onCreate returns rather than inside it.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initialConnectBluetoothDevice(chooseGroupIndex);
            }
        }, delaytime);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver exists only between onResume and onPause. GATT broadcasts that arrive while
        // the screen is paused are missed, and the state fields stay where they were.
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
        // A connect still pending times out no more once the screen is gone.
        if (connectHandler != null) {
            connectHandler.removeCallbacksAndMessages(null);
        }
        // Nulling the field after unbinding stops later paths from unbinding twice, since each
        // unbind checks the field first.
        if (bluetoothService != null) {
            unbindService(serviceConnection);
            bluetoothService = null;
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // getLocationOnScreen gives real values only after layout. Focus arrives after the first
        // layout, so the centres are taken here rather than in onCreate.
        int[] colorSelectLocationOnScreen = new int[2];
        int[] lightSelectLocationOnScreen = new int[2];
        int slectX, slectY, lightX, lightY;
        alarmColorSelect.getLocationOnScreen(colorSelectLocationOnScreen);
        lightImageView.getLocationOnScreen(lightSelectLocationOnScreen);
        slectX = colorSelectLocationOnScreen[0];
        lightX = lightSelectLocationOnScreen[0];
        slectY = colorSelectLocationOnScreen[1];
        lightY = lightSelectLocationOnScreen[1];
        // getCircleLocation takes height before width, so the argument order here matches its
        // signature.
        colorCirclePoint = getCircleLocation(slectX, slectY, alarmColorSelect.getHeight(), alarmColorSelect.getWidth());
        lightBkPoint = getCircleLocation(lightX, lightY, lightImageView.getHeight(), lightImageView.getWidth());
        // The radius fields take the full view height, so they equal a diameter for square views.
        colorCircleRadius = alarmColorSelect.getHeight();
        lightBkRadius = lightImageView.getHeight();
        // Also publishes this instance and resets colorState each time focus changes.
        alarmControlActivity = this;
        colorState = false;
    }

    @Override
    public void onClick(View v) {
        // Back discards the unsaved edits. The group object is only changed by Done. It resets the
        // preview tint to white and reopens the settings screen for the same index.
        if (v.getId() == R.id.alarmBackImageButton) {
            Log.d(TAG, "alarmControl backbutton ");
            Constants.SETTING = false;
            Drawable backDrawable = getResources().getDrawable(R.drawable.alarm_close);
            backDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            alarmImageView.setImageDrawable(backDrawable);
            Intent intent = new Intent();
            intent.setClass(this, AlarmSettingActivity.class);
            intent.putExtra("alarmIndex", chooseGroupIndex);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        } else if (v.getId() == R.id.alarmContrlButton) {
            Log.d(TAG, "alarmControl controlbutton ");
            // Only flips the local flag and the button's selected look. Nothing is sent until
            // Done, where the flag goes out in the control frame.
            if (alarmControl) {
                controlImageButton.setSelected(false);
                alarmControl = false;
            } else {
                controlImageButton.setSelected(true);
                alarmControl = true;
            }
        } else if (v.getId() == R.id.alarmDoneButton) {
            Log.d(TAG, "alarmControl donebutton color" + selectColor);
            // The group takes the shared selection list as its device list, the same list the
            // connection walks through.
            alarmGroup.setBlueToothDeviceList(Constants.alarmSelectList);
            alarmGroup.setLight(AlarmControlActivity.lightImageIndex);
            alarmGroup.setControl(alarmControl);
            alarmGroup.setColor(selectColor);
            alarmGroup.setRGB(rgbColor);
            // The edits are kept in memory even when setOperationTime then returns early because a
            // frame is in flight. They reach storage only after the control frame is acknowledged.
            Constants.alarmGroupList.set(chooseGroupIndex, alarmGroup);
            setOperationTime();
        } else if (v.getId() == R.id.alarmLightButton) {
            // Steps through the modes and wraps after LIGHT_COLD back to LIGHT.
            lightImageIndex++;
            if (lightImageIndex > Constants.LIGHT_COLD)
                lightImageIndex = Constants.LIGHT;
            setLightControlIndex();
        }

    }

    /**
     * Builds the frame for the current light mode and sends it to every device, if the link is
     * free.
     */
    private void setLightControlIndex() {
        // The icon changes before the guard, so the index and icon move on even when the frame is
        // not sent.
        lightImageButton.setBackgroundResource(lightImageChangeArray[lightImageIndex]);
        byte[] oneContent = null;
        byte[] twoContent = null;

        // Normal mode sends a 7-byte RGB frame: two header bytes, then r, g and b, then two
        // trailer bytes from COMMAND_RGB_83.
        if (lightImageIndex.equals(Constants.LIGHT)) {
            byte r = rgbColor[0];
            byte g = rgbColor[1];
            byte b = rgbColor[2];
            oneContent = new byte[] { Constants.COMMAND_RGB_83[0], Constants.COMMAND_RGB_83[1], r, g, b,
                    Constants.COMMAND_RGB_83[2], Constants.COMMAND_RGB_83[3] };
        } else if (lightImageIndex.equals(Constants.LIGHT_WARM)) {
            // Warm and cold join two preset frames into one atCommand, so a single write per
            // device carries both.
            oneContent = Constants.COMMAND_Set_RGBW_86_WARM;
            twoContent = Constants.COMMAND_Set_RGBW_8B_WARM;

        } else if (lightImageIndex.equals(Constants.LIGHT_COLD)) {
            oneContent = Constants.COMMAND_Set_RGBW_86_COLD;
            twoContent = Constants.COMMAND_Set_RGBW_8B_COLD;
        }

        // Frames are sent only when connected, idle, with no frame pending, and not part way
        // through the devices.
        if (bluetoothState != STATE_CONNECTED || commandState != STATE_IDLE || atCommand != null || groupDeviceIndex != 0)
            return;

        if (lightImageIndex.equals(Constants.LIGHT)) {
            atCommand = new byte[oneContent.length];
            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
            Log.i("Tifa03", "oneContent = " + SingleControlActivity.bytesToHex(oneContent));
            bluetoothState = STATE_WRITING;
            commandState = STATE_LIGHTMODE;
            writeBluetoothCommand();
        } else {
            atCommand = new byte[oneContent.length + twoContent.length];
            System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
            System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
            Log.i("Tifa04", "oneContent = " + SingleControlActivity.bytesToHex(oneContent));
            Log.i("Tifa04", "twoContent = " + SingleControlActivity.bytesToHex(twoContent));
            bluetoothState = STATE_WRITING;
            commandState = STATE_LIGHTMODE;
            writeBluetoothCommand();
        }
    }

    /**
     * Sends the phone's current weekday and time to every lamp, followed by the warm-white-off
     * frame.
     */
    private void setLocalTime() {
        // Reached from the password acknowledgement once the state has been reset to connected and
        // idle.
        if (bluetoothState != STATE_CONNECTED || commandState != STATE_IDLE || atCommand != null || groupDeviceIndex != 0)
            return;
        Log.d(TAG, "------alarmControl setLocalTime ");
        Calendar calendar = Calendar.getInstance();
        int minute = calendar.get(Calendar.MINUTE);
        int hourofday = calendar.get(Calendar.HOUR_OF_DAY);
        int dayofweek = calendar.get(Calendar.DAY_OF_WEEK);
        // Monday becomes 0, Sunday becomes 6
        if (dayofweek == 1) {
            dayofweek = 6;
        } else {
            dayofweek = dayofweek - 2;
        }

        Log.d(TAG, "week:" + dayofweek + "hour:" + hourofday + "minute:" + minute);
        // Minutes since Monday 00:00. Wednesday 13:05 gives 2*1440 + 13*60 + 5 = 3665 = 0x0E51.
        // The largest value is Sunday 23:59 = 10079, so it always fits the two bytes sent.
        int localTime = dayofweek * 24 * 60 + hourofday * 60 + minute;

        Log.d(TAG, "local time " + String.format("%04x", 0xffff & localTime));
        // Six bytes: two header bytes, the time high byte first (0x0E, 0x51 in the example), then
        // two trailer bytes.
        byte[] oneContent = new byte[] { Constants.COMMAND_Local_time_81[0], Constants.COMMAND_Local_time_81[1],
                (byte) ((0xff00 & localTime) >> 8), (byte) (localTime & 0x00ff), Constants.COMMAND_Local_time_81[2], Constants.COMMAND_Local_time_81[3] };
        for (int i = 0; i < oneContent.length; i++) {
            Log.d(TAG, "data " + String.format("%02x", 0xff & oneContent[i]));
        }
        byte[] twoContent = Constants.COMMAND_Warm_White_OFF;
        atCommand = new byte[oneContent.length + twoContent.length];
        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
        System.arraycopy(twoContent, 0, atCommand, oneContent.length, twoContent.length);
        bluetoothState = STATE_WRITING;
        commandState = STATE_LOCAL;
        writeBluetoothCommand();
    }

    /**
     * Sends the group's weekday, start and end time and colour to every lamp. The acknowledgement
     * then triggers setAlarmControl.
     */
    private void setOperationTime() {
        if (bluetoothState != STATE_CONNECTED || commandState != STATE_IDLE || atCommand != null || groupDeviceIndex != 0)
            return;
        Log.d(TAG, "-------alarmControl setOperationTime ");
        int dayofweek = alarmGroup.getWeekDay();
        Log.d(TAG, "starttime" + alarmGroup.getStartHourTime() + ":" + alarmGroup.getStartMinuteTime());
        Log.d(TAG, "starttime" + alarmGroup.getEndHourTime() + ":" + alarmGroup.getEndMinuteTime());
        // Uses the same minutes-from-Monday encoding as setLocalTime, with the group's weekday for
        // both ends. Weekday 1, 07:30 to 08:00 gives start 1890 = 0x0762 and end 1920 = 0x0780.
        int startTime = dayofweek * 24 * 60 + alarmGroup.getStartHourTime() * 60 + alarmGroup.getStartMinuteTime();
        int endTime = dayofweek * 24 * 60 + alarmGroup.getEndHourTime() * 60 + alarmGroup.getEndMinuteTime();

        Log.d(TAG, "start time " + String.format("%04x", 0xffff & startTime));
        Log.d(TAG, "end time " + String.format("%04x", 0xffff & endTime));
        // Fourteen bytes: two header bytes, the group index, 0x00, start high and low, end high
        // and low, r, g, b, 0xff, then two trailer bytes.
        byte[] oneContent = new byte[] { Constants.COMMAND_Operation_time_82[0], Constants.COMMAND_Operation_time_82[1], (byte) chooseGroupIndex, 0x00,
                (byte) ((0xff00 & startTime) >> 8), (byte) (startTime & 0x00ff), (byte) ((0xff00 & endTime) >> 8), (byte) (endTime & 0x00ff), rgbColor[0],
                rgbColor[1], rgbColor[2], (byte) 0xff, Constants.COMMAND_Operation_time_82[2], Constants.COMMAND_Operation_time_82[3] };

        for (int i = 0; i < oneContent.length; i++) {
            Log.d(TAG, "data " + String.format("%02x", 0xff & oneContent[i]));
        }

        atCommand = new byte[oneContent.length];
        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
        bluetoothState = STATE_WRITING;
        commandState = STATE_OPERATION;

        writeBluetoothCommand();
    }

    /**
     * Sends the on/off mask for this group to every lamp. Its acknowledgement finishes the Done
     * sequence.
     */
    private void setAlarmControl() {
        if (bluetoothState != STATE_CONNECTED || commandState != STATE_IDLE || atCommand != null || groupDeviceIndex != 0)
            return;

        // low bits select the alarm group, high bits carry the on/off flag
        int control = 0x01 << chooseGroupIndex;
        // The shift uses the group index, so groups from index 25 up would land on the flag bits.
        // Index 2 switched on gives 0x02000004.
        if (alarmControl) {
            control |= 0x02000000;
        } else {
            control |= 0x04000000;
        }

        // The mask goes out least significant byte first, so 0x02000004 becomes 04 00 00 02. It
        // sits between bytes 0, 1 and 6, 7 of the command template.
        byte[] oneContent = new byte[] { Constants.COMMAND_Controller_80_VARIOUS_ON[0], Constants.COMMAND_Controller_80_VARIOUS_ON[1], (byte) (control & 0x000000ff),
                (byte) ((control & 0x0000ff00) >> 8), (byte) ((control & 0x00ff0000) >> 16), (byte) ((control & 0xff000000) >> 24), Constants.COMMAND_Controller_80_VARIOUS_ON[6],
                Constants.COMMAND_Controller_80_VARIOUS_ON[7] };

        for (int i = 0; i < oneContent.length; i++) {
            Log.d(TAG, "data " + String.format("%02x", 0xff & oneContent[i]));
        }

        atCommand = new byte[oneContent.length];
        System.arraycopy(oneContent, 0, atCommand, 0, oneContent.length);
        bluetoothState = STATE_WRITING;
        commandState = STATE_CONTROL;

        writeBluetoothCommand();
    }

    // BLE
    private static LowEnergyService bluetoothService = null;

    /**
     * Only groupName comes from the index. The device set is always Constants.alarmSelectList.
     * bindService returns at once, and onServiceConnected continues the work.
     */
    private void initialConnectBluetoothDevice(int index) {

        Log.d(TAG, " 00 AlarmControlActivity initialConnectBluetoothDevice " + index);
        // Drops any earlier binding so a second call does not leave two connections open.
        if (bluetoothService != null) {
            bluetoothService = null;
            unbindService(serviceConnection);
        }
        Log.d(TAG, " AlarmControlActivity initialConnectBluetoothDevice " + index);
        groupName = Constants.alarmGroupList.get(index).getGroupName();
        groupDeviceSet = Constants.alarmSelectList;
        Intent gattServiceIntent = new Intent(this, LowEnergyService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

    }

    /**
     * Asks the service to connect the device at groupDeviceIndex. deviceAddress marks the device
     * whose CONNECTED broadcast is awaited, and the guard stops a second request while one is
     * pending.
     */
    private void connectBluetoothDevice() {
        if (bluetoothState != STATE_CONNECTING || deviceAddress != null)
            return;

        Log.d(TAG, "AlarmControlActivity connectBluetoothDevice " + groupDeviceIndex);
        deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
        bluetoothService.connectBluetoothDevice(deviceAddress);
    }

    /**
     * Disconnects the device at groupDeviceIndex, walking the set the same way as connecting, with
     * deviceAddress as the pending marker.
     */
    private void disconnectBluetoothDevice() {

        if (bluetoothState != STATE_DISCONNECTING || deviceAddress != null)
            return;

        Log.d(TAG, "AlarmControlActivity disconnectBluetoothDevice " + groupDeviceIndex);

        deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
        bluetoothService.disconnectBluetoothDevice(deviceAddress);

    }

    /**
     * Runs from the 30-second post. It acts only while still connecting, so a timeout that fires
     * after every device has connected does nothing.
     */
    private void timeoutBluetoothDevice() {
        if (bluetoothState != STATE_CONNECTING)
            return;

        Log.d(TAG, "AlarmControlActivity timeoutBluetoothDevice ");

        // Clears all progress and the device set. The set being null also stops onServiceConnected
        // from starting again if the service rebinds.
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

    /**
     * Same reset as the timeout, but it records STATE_FAILED so the failure toast is shown.
     */
    private void failBluetoothDevice() {
        if (bluetoothState != STATE_CONNECTING)
            return;

        Log.d(TAG, "MultipleControlActivity fail BluetoothDevice ");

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
        sendScreenMessage();
    }

    /**
     * Sends the whole atCommand to one device, the one at groupDeviceIndex. The receiver calls it
     * again per device after each acknowledgement, and a non-null deviceAddress stops a second
     * write before the first is acknowledged.
     */
    private void writeBluetoothCommand() {
        if (bluetoothState != STATE_WRITING || atCommand == null || deviceAddress != null)
            return;
        Log.d(TAG, "AlarmControlActivity writeBluetoothCommand " + groupDeviceIndex);
        deviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
        // The flag is false for the password and change frames and true for every other frame. It
        // is passed to the service unchanged.
        boolean type = true;
        if (commandState == STATE_VERIFY || commandState == STATE_CHANGE)
            type = false;
        bluetoothService.writeBluetoothDevice(deviceAddress, type, atCommand);
    }

    /**
     * Shows the toast for reasonState, then resets it to idle so the same reason is not shown
     * twice.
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
        default:
            break;
        }
        // Posts an empty message after three seconds to messagehandler.
        messagehandler.sendEmptyMessageDelayed(0, 3000);
        reasonState = STATE_IDLE;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((LowEnergyService.LocalBinder) service).getService();
            // If initialise fails the activity finishes.
            if (!bluetoothService.initialize()) {
                finish();
                return;
            }

            // Starts only from a fresh state: idle, zero index and size, and a device set present.
            // A rebind after a timeout or failure, where the set is null, does nothing.
            if (bluetoothState == STATE_IDLE && groupDeviceIndex == 0 && groupDeviceSize == 0 && groupDeviceSet != null) {
                Log.d(TAG, "AlarmControlActivity start connecting " + groupDeviceSet.size());
                bluetoothState = STATE_CONNECTING;
                // The device count is fixed here. Later changes to the shared list are not seen by
                // this connection run.
                groupDeviceSize = groupDeviceSet.size();
                connectBluetoothDevice();
                connectHandler = new Handler();
                // One 30-second limit covers connecting every device. It is cancelled when the
                // last one connects, or on a connect failure or disconnect.
                connectHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        timeoutBluetoothDevice();
                    }
                }, 30000);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The next unbind is skipped, because each unbind checks this field first.
            bluetoothService = null;
        }
    };

    /**
     * Drives the sequence: each GATT broadcast moves groupDeviceIndex on to the next device, or
     * finishes the current step once every device has answered.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Acts only while connecting. A failure broadcast at any other time is ignored.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECT_FAIL".equals(action)) {
                if (bluetoothState == STATE_CONNECTING) {
                    Log.d(TAG, "AlarmControlActivity connect fail  " + groupDeviceIndex);
                    connectHandler.removeCallbacksAndMessages(null);
                    failBluetoothDevice();
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_WRITE_FAIL".equals(action)) {
                Log.d(TAG, "AlarmControlActivity write fail");
                // A failed write ends the command, so the next command and Done are taken.
                if (bluetoothState == STATE_WRITING) {
                    atCommand = null;
                    deviceAddress = null;
                    groupDeviceIndex = 0;
                    bluetoothState = STATE_CONNECTED;
                    commandState = STATE_IDLE;
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                // Only the broadcast for the awaited device counts. Broadcasts for any other
                // address are ignored.
                String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                if (address.equals(deviceAddress)) {
                    Log.d(TAG, "AlarmControlActivity Device Connected " + address);
                    // With three devices the index goes 1, 2, 3. At 3 it returns to 0 and the
                    // password frame starts.
                    groupDeviceIndex++;
                    deviceAddress = null;
                    if (groupDeviceIndex == groupDeviceSize) {
                        groupDeviceIndex = 0;
                        // The password is sent only when no frame is pending, so a stray extra
                        // CONNECTED does not send it twice.
                        if (commandState == STATE_IDLE && atCommand == null) {
                            Log.d(TAG, "AlarmControlActivity Device start verify password ");
                            connectHandler.removeCallbacksAndMessages(null);
                            bluetoothState = STATE_WRITING;
                            commandState = STATE_VERIFY;
                            // The frame is one command byte followed by the password bytes in the
                            // platform charset. "0000" gives a 5-byte frame.
                            byte[] atContent = verifyPassword.getBytes();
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
                        // More devices remain, so the next connect is posted after the delay.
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
                // Losing a device while connecting counts as a failure for the whole group.
                if (bluetoothState == STATE_CONNECTING) {
                    Log.d(TAG, "AlarmControlActivity loss fail connect " + groupDeviceIndex);
                    connectHandler.removeCallbacksAndMessages(null);
                    failBluetoothDevice();
                } else if (bluetoothState == STATE_DISCONNECTING) {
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
                            @Override
                            public void run() {
                                disconnectBluetoothDevice();
                            }
                        }, delaytime);
                    }
                }
            } else if ("com.example.bluetooth.le.ACTION_GATT_WRITE".equals(action)) {
                String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
                Log.d(TAG, "AlarmControlActivity Write " + address);
                // As with connecting, only the awaited device's acknowledgement moves the index
                // on.
                if (address.equals(deviceAddress)) {

                    deviceAddress = null;
                    groupDeviceIndex++;
                    // Acts only once every device has acknowledged the same frame, then picks the
                    // follow-up from commandState.
                    if (groupDeviceIndex == groupDeviceSize) {

                        // The reset must come before setLocalTime, whose guard refuses to run
                        // unless the state is connected, idle and at index 0.
                        if (commandState == STATE_VERIFY) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                    initialLamp = true;
                                    setLocalTime();
                                }
                            }, delaytime);

                        } else if (commandState == STATE_LOCAL) {
                            Log.d(TAG, "AlarmControlActivity loacl time ready ");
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
                        } else if (commandState == STATE_OPERATION) {
                            Log.d(TAG, "AlarmControlActivity operation time ready ");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                    setAlarmControl();
                                }
                            }, delaytime);
                        } else if (commandState == STATE_CONTROL) {
                            Log.d(TAG, "AlarmControlActivity control ready ");
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    atCommand = null;
                                    groupDeviceIndex = 0;
                                    bluetoothState = STATE_CONNECTED;
                                    commandState = STATE_IDLE;
                                    Drawable d = getResources().getDrawable(R.drawable.alarm_close);
                                    d.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
                                    alarmImageView.setImageDrawable(d);
                                    // Each list is stored under a fixed key in "listCache", so all
                                    // eight are written after each successful Done.
                                    saveList(Constants.multipleGroupList, "multipleList_mk2");
                                    saveList(Constants.multipleMapeList, "multipleSelect_mk2");
                                    saveList(Constants.alarmGroupList, "alarmList");
                                    saveList(Constants.alarmMapList, "alarmSelect");
                                    saveList(Constants.variousGroupList, "variousList");
                                    saveList(Constants.variousMapList, "variousSelect");
                                    saveList(Constants.allDeviceList, "allDeviceList");
                                    saveList(Constants.isInstalled, "isinstallIndex");

                                    Intent intent = new Intent();
                                    intent.setClass(AlarmControlActivity.this, AlarmGroupActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                                    finish();
                                }
                            }, delaytime);

                        } else if (commandState == STATE_LIGHTMODE) {
                            Log.d(TAG, "AlarmControlActivity mode command ");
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

                        } else if (commandState == STATE_COLOR) {
                            Log.d(TAG, "AlarmControlActivity color command ");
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
     * The expression reduces to x + width / 2 and y + height / 2 with integer division. For
     * example, x = 100 and width = 301 give a centre x of 250.
     */
    public Point getCircleLocation(int x, int y, int height, int width) {
        int right = x + width;
        int bottom = y + height;
        int centerX = (right - x) / 2 + x;
        int centerY = (bottom - y) / 2 + y;
        return new Point(centerX, centerY);
    }

    /**
     * Only these five actions reach onReceive. Each string must match the action the service
     * broadcasts.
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
     * Serialises the list and stores it as Base64 without padding, then commits at once. The list
     * and its elements must be Serializable. Otherwise the IOException is printed and the stored
     * value stays as it was.
     */
    public void saveList(List<?> list, String key) {
        ByteArrayOutputStream toByte = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(toByte);
            oos.writeObject(list);
            String listBase64 = new String(Base64.encode(toByte.toByteArray(), Base64.NO_PADDING));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, listBase64);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry for colour changes. It returns false while a frame is in flight, so the caller
     * can tell the colour was not taken. It sends nothing itself; the colour goes out in the next
     * operation frame on Done.
     */
    public boolean setOnAlarmColorSelectListener(byte[] command, int value) {

        if (bluetoothState != STATE_CONNECTED || commandState != STATE_IDLE || atCommand != null || groupDeviceIndex != 0) {
            Log.d(TAG, "cc test  " + bluetoothState);
            return false;
        }
        Log.d(TAG, "AlarmColorActivity setOnMultipleColorSelectListener");
        // Takes the first three bytes of command as r, g and b. A command shorter than three bytes
        // makes arraycopy throw.
        System.arraycopy(command, 0, rgbColor, 0, 3);
        selectColor = value;
        return true;

    }
}
