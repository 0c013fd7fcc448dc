/*
 * Presents a menu of feature categories and, while it is shown, connects to every device in the
 * selected group over Bluetooth Low Energy. Each device is sent a password check and then an
 * initial command. Category buttons open a pick list whose choices go through activitySelector,
 * and the back button returns to the group screen. The link work runs through a bound
 * LowEnergyService and a broadcast receiver: devices are connected, written and disconnected one
 * at a time in list order, and each step waits for the service's broadcast for the current device
 * before advancing groupDeviceIndex. bluetoothState and commandState drive that sequence, and a 30
 * second timer, a cancel button and a re-connect dialog cover connects that do not finish.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.model.BlueToothDevice;

import java.util.ArrayList;
import java.util.List;

public class SensoMenuActivity extends Activity implements View.OnClickListener {

	private String TAG = "SensoMenuActivity";
	
	/**
	 * Mode codes pick which item list the dialog shows and which inner switch in activitySelector
	 * handles the choice, so each value must stay paired with the array passed beside it in
	 * onClick.
	 */
	private static final int easy_mode = 0;
	private static final int smart_mode = 1;
	private static final int video_mode = 2;
	private static final int voice_mode = 3;
	private static final int fun_mode = 4;
	private static final int event_mode = 5;
	private static final int movement_mode = 6;
	
	/**
	 * The position of a label in its array is the index the dialog returns, so inserting or
	 * reordering entries changes which case in activitySelector handles each label.
	 */
	private final CharSequence[] easy_items = {"Mobile Sensors", "Upright Detection", "Phone Orientation"};
	
	private final CharSequence[] smart_items = {"Lightness Manipulation", "Color Manipulation"};
	
	private final CharSequence[] video_items = {"Music Manipulation", "Movie Manipulation"};
	
	private final CharSequence[] voice_items = {"Mic Volume", "Clap Detection"};
	
	private final CharSequence[] fun_items = {"Point to Light", "Color Compass", "Human Color Picker", "Light Musician"};
	
	private final CharSequence[] event_items = {"Message Reminder", "Light Security"};
	
	private final CharSequence[] movement_items = {"Motion Detect"};
	
	private ImageButton easy_button, smart_button, video_button, voice_button, fun_button, event_button, movement_button, back;
	private Context context = null;
	private ProgressDialog progress;
	private Handler connectHandler = null;
	/**
	 * Values for bluetoothState. STATE_IDLE (0) also serves as the idle value of commandState and
	 * reasonState, and STATE_RECONNECT is stored in reasonState, where sendScreenMessage turns it
	 * into a toast.
	 */
	private static final int STATE_IDLE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_WRITING = 3;
	private static final int STATE_DISCONNECTING = 4;
	private static final int STATE_RECONNECT = 5;
	/**
	 * Milliseconds to wait before the next device is connected, written or disconnected, and
	 * before a finished non-verify command returns the group to idle.
	 */
	private int delaytime = 40;

	private String mDeviceName;
	private String mDeviceAddress;
	/**
	 * initialConnectBluetoothDevice replaces this with the stored "password" preference, which
	 * also defaults to "0000", and the reset paths set it to null.
	 */
	private String mPassword = "0000";
	/**
	 * Bytes being sent to the whole group. It is non-null while a group write is in progress, and
	 * a new verify command is built only when it is null.
	 */
	private byte[] atCommand = null;
	/**
	 * Copy of the selected device list. groupDeviceSize holds its size once a connect begins, and
	 * groupDeviceIndex is the position of the device the current step addresses; the index
	 * reaching the size ends a round.
	 */
	private List<BlueToothDevice> groupDeviceSet;
	private int groupDeviceSize = 0;
	private int groupDeviceIndex = 0;
	private int bluetoothState = 0;
	/**
	 * Static, so the reference is shared by every instance of this activity class.
	 */
	private static LowEnergyService bluetoothService;

	/**
	 * reasonState values that pick the toast in sendScreenMessage. They share numbers with the
	 * bluetoothState constants, so the two families must not be compared against each other.
	 */
	private static final int STATE_ERROR = 1;
	private static final int STATE_TIMEOUT = 2;
	private static final int STATE_FAILED = 3;
	private static final int STATE_CANCEL = 4;

	private int reasonState = 0;
	private Handler messagehandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.senso_menu);
		context = this;
		easy_button = (ImageButton) findViewById(R.id.easy_1);
		easy_button.setOnClickListener(this);
		smart_button = (ImageButton) findViewById(R.id.smart_1);
		smart_button.setOnClickListener(this);
		video_button = (ImageButton) findViewById(R.id.video_1);
		video_button.setOnClickListener(this);
		voice_button = (ImageButton) findViewById(R.id.voice_1);
		voice_button.setOnClickListener(this);
		fun_button = (ImageButton) findViewById(R.id.fun_1);
		fun_button.setOnClickListener(this);
		event_button = (ImageButton) findViewById(R.id.event_1);
		event_button.setOnClickListener(this);
		movement_button = (ImageButton) findViewById(R.id.movement_1);
		movement_button.setOnClickListener(this);
		back = (ImageButton) findViewById(R.id.ibtn_back);
		back.setOnClickListener(this);
		connection = (ImageView)findViewById(R.id.senso_connect);
		AutoConnect();
	}

	/**
	 * Each category button opens a pick list with its own items and mode. Back starts
	 * SensoGroupActivity, finishes this screen and slides it out to the right; the service binding
	 * is released in onDestroy.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.easy_1) {
			dialogBuilder(easy_items, easy_mode);
		} else if (v.getId() == R.id.smart_1) {
			dialogBuilder(smart_items, smart_mode);
		} else if (v.getId() == R.id.video_1) {
			dialogBuilder(video_items, video_mode);
		} else if (v.getId() == R.id.voice_1) {
			dialogBuilder(voice_items, voice_mode);
		} else if (v.getId() == R.id.fun_1) {
			dialogBuilder(fun_items, fun_mode);
		} else if (v.getId() == R.id.event_1) {
			dialogBuilder(event_items, event_mode);
		} else if (v.getId() == R.id.movement_1) {
			dialogBuilder(movement_items, movement_mode);
		} else if(v.getId() == R.id.ibtn_back) {
			Intent intent = new Intent();
			intent.setClass(SensoMenuActivity.this,SensoGroupActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}
	}

	/**
	 * The index the user taps, not the label, is passed to activitySelector together with the
	 * mode.
	 */
	private void dialogBuilder(final CharSequence[] item, final int mode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(SensoMenuActivity.this);
		builder.setTitle("Make your selection");
		builder.setItems(item, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Log.i(TAG, "dialog item select="+item);
				activitySelector(item, mode);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Every listed choice in each mode shows the same "Coming Soon" toast. An index outside a
	 * mode's list falls to default and does nothing.
	 */
	private void activitySelector(int item, int mode){
		Intent intent = null;
		boolean jump = false;
		switch(mode){
			case easy_mode:
				switch (item){
					case 0: 
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
				break;
			case smart_mode: switch (item){
					case 0:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
				break;
			case video_mode:
				switch (item){
					case 0: 
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
				break;
			case voice_mode:
				switch (item){
					case 0: 
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
				break;
			case fun_mode:
				switch (item){
					case 0:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					case 2:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					case 3:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
				break;
			case event_mode:
				switch (item){
					case 0:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					case 1:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
				break;
			case movement_mode:
				switch (item){
					case 0:
						Toast.makeText(context, "Coming Soon", Toast.LENGTH_LONG).show();
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// Starting a screen needs jump set and an intent built. The new screen slides in from the
		// right, the reverse of the back transition.
		if (jump == true) {
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
		}
	}
	
	/**
	 * The system back key runs the same path as the on-screen back button, so the group screen is
	 * opened as well.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		back.performClick();
	}

	private ImageView connection;

	private static final int STATE_CT_ON = 1;
	private static final int STATE_CT_OFF = 2;
	private static final int STATE_LIGHTMODE = 5;
	private static final int STATE_BRIGHTNESS = 3;
	private static final int STATE_COLOR = 6;
	private static final int STATE_INIT = 7;
	private static final int STATE_CT = 8;
	private static final int STATE_SPEED = 9;
	private static final int STATE_VIVIDNESS = 4;
	/**
	 * STATE_VERIFY and STATE_CHANGE reuse the numbers 1 and 2 of STATE_CT_ON and STATE_CT_OFF.
	 * Only the constants matched in the write branch of the receiver give commandState a defined
	 * next step.
	 */
	private static final int STATE_VERIFY = 1;
	private static final int STATE_CHANGE = 2;

	private int commandState = 0;
	private int CTSTATE = 0;
	
	/**
	 * Bind callback that starts the group connect once the service is ready; connecting never
	 * begins before this runs, because binding is asynchronous.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The cast requires the binder to be LowEnergyService's LocalBinder, which is what
			// initialConnectBluetoothDevice binds to.
			bluetoothService = ((LowEnergyService.LocalBinder) service).getService();
			Log.d(TAG, "SingleControlActivity start connecting ");
			// No connect starts when initialize fails.
			if (!bluetoothService.initialize()) {
				Log.i(TAG, "oops!");
				finish();
				return;
			}
			// Connecting starts only from a clean slate: idle, no round under way, and a device
			// list present. A repeated bind callback with the counters already set does nothing.
			if (bluetoothState == STATE_IDLE && groupDeviceIndex == 0 && groupDeviceSize == 0 && groupDeviceSet != null) {
				bluetoothState = STATE_CONNECTING;
				groupDeviceSize = groupDeviceSet.size();
				connectBluetoothDevice();
				Log.i(TAG, "device is connecting");
				// Back cannot close the progress dialog; only its Cancel button can, and that
				// button calls reConnectBluetoothDevice, which tears down the attempt and offers a
				// retry.
				progress = new ProgressDialog(SensoMenuActivity.this);
				progress.setMessage("Connecting...");
				progress.setCancelable(false);
				progress.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						reConnectBluetoothDevice(); 
					}
				});
				progress.show();
				// If the group is still connecting after 30000 ms, timeoutBluetoothDevice abandons
				// the attempt. The timer is removed on a connect failure, on a drop during
				// connect, when every device has connected, on a cancel, and in onDestroy.
				connectHandler = new Handler();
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
			bluetoothService = null;
		}
	};

	/**
	 * Turns the service's GATT broadcasts into steps of the group state machine. It is registered
	 * only between onResume and onPause, so a broadcast that arrives while the screen is paused is
	 * not seen.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECT_FAIL".equals(action)) {
				// A failure counts only during the connect phase. The pending timeout is removed
				// first, so it cannot fire after failBluetoothDevice has reset the state.
				if (bluetoothState == STATE_CONNECTING) {
					Log.d(TAG, "MultipleControlActivity connect fail  ");
					connectHandler.removeCallbacksAndMessages(null);
					failBluetoothDevice();
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_WRITE_FAIL".equals(action)) {
				Log.d(TAG, "SingleControlActivity write fail");
			} else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				String mAddress = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
				Log.d(TAG, "SingleControlActivity Connected " + mAddress);
				// Clearing mDeviceAddress lets connectBluetoothDevice act again, since it connects
				// only when no address is pending. Example with three devices: answers one and two
				// raise the index to 1 and 2, and each schedules the next connect after delaytime.
				// The third answer makes the index 3, equal to the size, so the round ends and the
				// index returns to 0.
				groupDeviceIndex++;
				mDeviceAddress = null;
				if (groupDeviceIndex == groupDeviceSize) {
					groupDeviceIndex = 0;
					if(commandState == STATE_IDLE && atCommand == null){
						connectHandler.removeCallbacksAndMessages(null);
						bluetoothState = STATE_WRITING;
						commandState = STATE_VERIFY;
						// verify command: connect opcode followed by the password bytes
						byte[] hex = (mPassword.getBytes());
						// With the default password "0000" the array is 1 + 4 = 5 bytes, and the
						// first write goes to device 0.
						atCommand = new byte[hex.length + 1];
						atCommand[0] = Constants.COMMAND_Connect_Device_44[0];
						System.arraycopy(hex, 0, atCommand, 1, hex.length);
						writeBluetoothCommand();
						// The progress dialog closes once the first write is issued. The
						// acknowledgements are handled in the write branch below.
						progress.dismiss();
					}
				} else {
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							connectBluetoothDevice();
						}
					}, delaytime);
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.i(TAG,"GATT is disconnected");
				String mAddress = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
				Log.i(TAG,"disconnect from="+mAddress);
				// groupDeviceSize is refreshed inside the loop after a removal, so the bound
				// shrinks as entries leave. mAddress must be non-null, or equals throws. While the
				// group is being disconnected nothing is removed, as each answer advances the index.
				for(int i=0;i<groupDeviceSize;i++)
				{
					if(bluetoothState != STATE_DISCONNECTING && mAddress.equals(groupDeviceSet.get(i).getAddress()))
					{
						groupDeviceSet.remove(i);
						groupDeviceSize = groupDeviceSet.size();
						Log.i(TAG,"some one is missing. now group device size is="+groupDeviceSize);
					}
					
					if(groupDeviceSize == 0)
					{
					}
				}
				// A device dropping while the group is still connecting ends the whole attempt as
				// a failure.
				if (bluetoothState == STATE_CONNECTING) {
					Log.d(TAG, "SingleControlActivity loss fail connect ");
					connectHandler.removeCallbacksAndMessages(null);
					failBluetoothDevice();
				} else if (bluetoothState == STATE_DISCONNECTING) {
					mDeviceAddress = null;
					groupDeviceIndex++;
					if (groupDeviceIndex == groupDeviceSize) {
						mAddress = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
						Log.d(TAG, "SingleControlActivity DisConnected " + mAddress);
						bluetoothState = STATE_IDLE;
						mDeviceName = null;
						mPassword = null;
						groupDeviceIndex = 0;
						groupDeviceSize = 0;
						groupDeviceSet = null;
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
				String mAddress = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
				Log.d(TAG, "SingleControlActivity Write " + mAddress);
				// A write acknowledgement counts only when it comes from the device the last
				// command was sent to; acks from other devices are ignored.
				if (mAddress.equals(mDeviceAddress)) {
					// Once every device has acknowledged, commandState picks the next step. VERIFY
					// moves to INIT and sends the COMMAND_Controller_80_VARIOUS_OFF bytes to the
					// whole group. INIT and CHANGE return to CONNECTED at once, and the other
					// command kinds do so after delaytime.
					mDeviceAddress = null;
					groupDeviceIndex++;
					if (groupDeviceIndex == groupDeviceSize) {
						if (commandState == STATE_VERIFY) {
							Log.d(TAG, "SingleControlActivity verify Ready ");
							atCommand = null;
							groupDeviceIndex = 0;
							bluetoothState = STATE_WRITING;
							commandState = STATE_INIT;
							
							// The connection icon changes only after every device has acknowledged
							// the password check.
							connection.setImageResource(R.drawable.multiple_select);
							
							byte[] hex = Constants.COMMAND_Controller_80_VARIOUS_OFF;
							// The constant is copied into a fresh array, so resetting or
							// rebuilding atCommand leaves the shared constant untouched.
							atCommand = new byte[hex.length];
							System.arraycopy(hex, 0, atCommand, 0, hex.length);
							writeBluetoothCommand();
						}else if(commandState == STATE_INIT){
							Log.d(TAG, "SingleControlActivity INIT");
							atCommand = null;
							groupDeviceIndex = 0;
							bluetoothState = STATE_CONNECTED;
							commandState = STATE_IDLE;
						}
						else if (commandState == STATE_CHANGE) {
							Log.d(TAG, "SingleControlActivity Change Ready ");
							atCommand = null;
							groupDeviceIndex = 0;
							bluetoothState = STATE_CONNECTED;
							commandState = STATE_IDLE;
						} else if (commandState == STATE_LIGHTMODE) {
							Log.d(TAG, "SingleControlActivity mode command ");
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

						} else if (commandState == STATE_BRIGHTNESS || commandState == STATE_VIVIDNESS) {
							Log.d(TAG, "SingleControlActivity bar command ");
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
							Log.d(TAG, "SingleControlActivity color command ");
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
						} else if (commandState == STATE_CT) {
							Log.d(TAG, "SingleControlActivity CT command ");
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
						// Not every device has answered yet, so the next one is written after
						// delaytime; writeBluetoothCommand uses groupDeviceIndex to pick it.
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
	 * Connects the device at groupDeviceIndex. Requiring a null address keeps only one connect
	 * outstanding, because the CONNECTED broadcast clears the address before the next call.
	 * Nothing happens outside the connecting state.
	 */
	private void connectBluetoothDevice() {
		Log.d(TAG, "SingleControlActivity connectBluetoothDevice "+groupDeviceIndex);
		if (bluetoothState == STATE_CONNECTING && mDeviceAddress == null) {
			mDeviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
			Log.i(TAG,"device address="+mDeviceAddress);
			bluetoothService.connectBluetoothDevice(mDeviceAddress);
		}
	}

	/**
	 * Uses the same one-at-a-time pattern for disconnects: the DISCONNECTED branch clears the
	 * address and calls this again for the next index.
	 */
	private void disconnectBluetoothDevice() {
		if ((bluetoothState == STATE_CONNECTING || bluetoothState == STATE_DISCONNECTING) && mDeviceAddress == null) {
			mDeviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
			Log.d(TAG, "SingleControlActivity disconnectBluetoothDevice ");
			bluetoothService.disconnectBluetoothDevice(mDeviceAddress);
		}
	}

	/**
	 * Runs from the 30 second timer and acts only if the group is still connecting, so a connect
	 * that has finished or been cancelled ignores it. It clears the group, unbinds the service and
	 * offers a retry.
	 */
	private void timeoutBluetoothDevice() {
		if (bluetoothState == STATE_CONNECTING) {
			Log.d(TAG, "SingleControlActivity timeoutBluetoothDevice ");
			mDeviceAddress = null;
			mDeviceName = null;
			mPassword = null;
			groupDeviceIndex = 0;
			groupDeviceSize = 0;
			groupDeviceSet = null;
			bluetoothState = STATE_IDLE;
			if (bluetoothService != null) {
				bluetoothService = null;
				unbindService(serviceConnection);
			}
			progress.dismiss();
			ReConnectDialog();
		}
	}

	/**
	 * Performs the same reset and retry prompt as the timeout, but is triggered by a connect-fail
	 * or disconnect broadcast during connecting.
	 */
	private void failBluetoothDevice() {
		if (bluetoothState == STATE_CONNECTING) {
			Log.d(TAG, "DeviceManagementActivity fail BluetoothDevice ");
			mDeviceAddress = null;
			mDeviceName = null;
			mPassword = null;
			groupDeviceIndex = 0;
			groupDeviceSize = 0;
			groupDeviceSet = null;
			bluetoothState = STATE_IDLE;
			if (bluetoothService != null) {
				bluetoothService = null;
				unbindService(serviceConnection);
			}
			progress.dismiss();
			ReConnectDialog();
		}
	}

	/**
	 * Writes atCommand to the device at groupDeviceIndex and records its address, so that only the
	 * acknowledgement from that device advances the round. Verify and change are written without a
	 * response and every other kind with one. A call in any other state only logs.
	 */
	private void writeBluetoothCommand() {
		if (bluetoothState == STATE_WRITING && commandState != STATE_IDLE && atCommand != null) {
			Log.d(TAG, "SingleControlActivity writeBluetoothCommand ");
			mDeviceAddress = groupDeviceSet.get(groupDeviceIndex).getAddress();
			boolean withResponse = true;
			if (commandState == STATE_VERIFY || commandState == STATE_CHANGE) {
				withResponse = false;
			}
			bluetoothService.writeBluetoothDevice(mDeviceAddress, withResponse, atCommand);
		} else {
			Log.i(TAG, "writing is something wrong"+bluetoothState+commandState+atCommand);
		}
	}

	/**
	 * Drops any existing binding first, so onServiceConnected starts from fresh counters. The list
	 * is copied into a new ArrayList, so removing devices on disconnect leaves
	 * Constants.sensoSelectList as it is.
	 */
	private void initialConnectBluetoothDevice() {
		if (bluetoothService != null) {
			bluetoothService = null;
			unbindService(serviceConnection);
		}
		groupDeviceSet = new ArrayList<BlueToothDevice>(Constants.sensoSelectList);
		mPassword = getSharedPreferences("GuniLamp", MODE_PRIVATE).getString("password", "0000");
		Intent gattServiceIntent = new Intent(this, LowEnergyService.class);
		bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	/**
	 * Called by the Cancel button of the progress dialog. It records STATE_RECONNECT so that
	 * choosing Re-Connect shows the matching toast.
	 */
	private void reConnectBluetoothDevice() {
		if (bluetoothState == STATE_CONNECTING) {
			Log.d(TAG, "DeviceManagementActivity reconnect BluetoothDevice ");
			groupDeviceIndex = 0;
			groupDeviceSize = 0;
			mDeviceAddress = null;
			bluetoothState = STATE_IDLE;
			reasonState = STATE_RECONNECT;
			connectHandler.removeCallbacksAndMessages(null);
			groupDeviceSet = null;
			if (bluetoothService != null) {
				bluetoothService = null;
				unbindService(serviceConnection);
			}
			progress.dismiss();
			ReConnectDialog();
		}
	}

	/**
	 * Re-Connect clears the group, shows the toast for reasonState, and calls AutoConnect, which
	 * binds again from idle. Cancel sets CONNECTING first, because cancelBluetoothDevice acts only
	 * in that state.
	 */
	private void ReConnectDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setMessage("Do you want to re-connect?");
		alert.setPositiveButton("Re-Connect", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				groupDeviceIndex = 0;
				groupDeviceSize = 0;
				mDeviceAddress = null;
				bluetoothState = STATE_IDLE;
				groupDeviceSet = null;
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
				bluetoothState = STATE_CONNECTING;
				cancelBluetoothDevice();
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * From idle this binds the service and starts a group connect. From connected it starts a
	 * group disconnect at the current index, which is 0 after a finished round. Any other state is
	 * ignored.
	 */
	public void AutoConnect() {
		if (bluetoothState == STATE_IDLE) {
			initialConnectBluetoothDevice();
		} else if (bluetoothState == STATE_CONNECTED) {
			bluetoothState = STATE_DISCONNECTING;
			disconnectBluetoothDevice();
		}
	}
	
	/**
	 * Clears the group and the binding, then shows the cancel toast through sendScreenMessage.
	 */
	private void cancelBluetoothDevice() {
		if (bluetoothState == STATE_CONNECTING) {
			Log.d(TAG, "DeviceManagementActivity cancel BluetoothDevice ");
			groupDeviceIndex = 0;
			groupDeviceSize = 0;
			mDeviceAddress = null;
			bluetoothState = STATE_IDLE;
			reasonState = STATE_CANCEL;
			groupDeviceSet = null;
			if (bluetoothService != null) {
				bluetoothService = null;
				unbindService(serviceConnection);
			}
			sendScreenMessage();
			progress.dismiss();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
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
		// A connect still pending shows no time-out dialog once the screen is gone.
		if (connectHandler != null) {
			connectHandler.removeCallbacksAndMessages(null);
		}
		// The service is unbound only when a binding reference is still held.
		if (bluetoothService != null) {
			unbindService(serviceConnection);
			bluetoothService = null;
		}
	}
	
	/**
	 * The actions listed here must match the strings compared in onReceive, or those branches
	 * never run.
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
	 * Shows the toast for the last recorded reason, then resets reasonState to idle, so a later
	 * call with no new reason shows nothing.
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
		default:
			break;
		}
		messagehandler.sendEmptyMessageDelayed(0, 3000);
		reasonState = STATE_IDLE;

	}

}
