/*
 * Lists Bluetooth LE lamps whose advertised four-character password matches the one entered, then
 * changes that password on the lamps the user has selected. A password change binds
 * LowEnergyService and then handles the lamps in Constants.groupSelectList one at a time: it
 * connects each lamp, writes a verify command with the old password to each, writes a change
 * command with the new password to each, and finally disconnects each. Each step is driven by a
 * broadcast from the service, and the next step is posted to a Handler after a short delay.
 * Progress is kept in bluetoothState, commandState, bluetoothDeviceIndex, bluetoothDeviceSize and
 * deviceAddress. The scan and selection lists live in Constants, so other screens share them.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.adapter.DeviceListAdapter;
import com.dalrelin.gunilamppro.model.BlueToothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceManagementActivity extends Activity implements View.OnClickListener {
	private String TAG = "BLEtest";
	private ImageButton backButton; // back
	private ImageButton scanButton;

	private ListView deviceList;
	private DeviceListAdapter scanDeviceListAdapter;
	/**
	 * Each entry is a map with key "device" holding a BlueToothDevice, "deviceCheckBox" starting
	 * false, and usually "title". The same map objects are also added to Constants.scanMapList.
	 */
	private List<Map<String, Object>> scanList;

	private BluetoothAdapter centralBluetoothAdapter = null;// bluetooth adapter
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;

	/**
	 * Prefs file "GuniLamp" keeps the last password under key "password". It is read in onCreate
	 * and written after a successful change and in onDestroy.
	 */
	private SharedPreferences sharedPreferences = null;// set password
	private SharedPreferences.Editor editor = null;
	public boolean scanning = false;// is scanning
	/**
	 * Set as a side effect of allDeviceListCheck to the position of the matching lamp in
	 * Constants.allDeviceList. It is reset to -1 once a row title has been taken from it.
	 */
	private int allDeviceListIndex = 0;
	private EditText passwordEditText;// enter password

	/**
	 * Holds the 20 second connect timeout created in onServiceConnected. Clearing its callbacks is
	 * how the timeout is cancelled on success, failure or Cancel.
	 */
	private Handler connectHandler = null;
	/**
	 * Delay in milliseconds between one lamp's reply and the next connect, write or disconnect
	 * request.
	 */
	private int delaytime = 100;
	/**
	 * Command being written to every lamp: a command code byte from Constants followed by the
	 * password bytes. null means no command is pending.
	 */
	private byte[] atCommand = null;
	/**
	 * Address of the lamp whose reply is awaited, or null when none is. Every step method only
	 * acts when this is null, and the receiver ignores replies from any other address.
	 */
	private String deviceAddress = null;

	/**
	 * Number of lamps in the current run, taken from Constants.groupSelectList when connecting
	 * starts. The index counts replies, and each phase ends when index reaches size.
	 */
	private int bluetoothDeviceSize = 0;
	private int bluetoothDeviceIndex = 0;
	private static final int STATE_IDLE = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CHANGE = 2;
	private static final int STATE_DISCONNECTING = 3;
	private int bluetoothState = STATE_IDLE;

	/**
	 * These share numbers with the states above: STATE_VERIFY equals STATE_CONNECTING, and
	 * STATE_WRITING equals STATE_CHANGE (both 2). The two fields are compared separately, except
	 * where bluetoothState is tested against STATE_WRITING.
	 */
	private static final int STATE_VERIFY = 1;
	private static final int STATE_WRITING = 2;
	private int commandState = STATE_IDLE;

	private Button setPasswordButton;
	private ProgressDialog progress;// show change password progress
	private String editPassword;// save password

	private static final int STATE_SUCCESS = 1;
	private static final int STATE_TIMEOUT = 2;
	private static final int STATE_FAILED = 3;
	/**
	 * Outcome shown by sendScreenMessage, which resets it to STATE_IDLE after showing it.
	 */
	private int reasonState = STATE_IDLE;

	/**
	 * Non-null only between onServiceConnected and the next unbind. Every unbindService call here
	 * nulls this first, so the null check stops a second unbind.
	 */
	private static LowEnergyService bluetoothService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_management);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);
		scanButton = (ImageButton) findViewById(R.id.scan);
		scanButton.setOnClickListener(this);
		setPasswordButton = (Button) findViewById(R.id.set_password);
		setPasswordButton.setOnClickListener(this);

		passwordEditText = (EditText) findViewById(R.id.scanPasswordEditText);
		deviceList = (ListView) findViewById(R.id.device_list);
		sharedPreferences = getSharedPreferences("GuniLamp", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// Defaults to "0000" when nothing has been saved. This value is also the scan filter until
		// the next scan starts.
		editPassword = sharedPreferences.getString("password", "0000");
		passwordEditText.setText(editPassword);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				BlueToothDevice blueToothDevice = (BlueToothDevice) scanList
						.get(position).get("device");
				// Tapping a row only stops an active scan. Tapping does nothing when no scan is
				// running.
				if (blueToothDevice != null && scanning) {
					scanLeDevice(false);
				}
			}

		});
	}

	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			Intent intent = new Intent();
			intent.setClass(this, MainActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		} else if (v.getId() == R.id.scan) {
			// Both branches show the location dialog when GPS is off, but they do not wait for it.
			// Scanning starts or stops either way.
			if (scanning == true) {
				if(!isGPSEnabled())
				{	
					openDialog();	
				}
				scanLeDevice(false);
			} else {
				if(!isGPSEnabled())
				{	
					openDialog();	
				}
				// The adapter is fetched on the first scan only. Without BLE support the activity
				// closes before any list is built.
				if (centralBluetoothAdapter == null) {
					Log.i("Tifa", "bluetooth adapter is not open");
					if (!getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_BLUETOOTH_LE)) {
						Toast.makeText(this, R.string.ble_not_supported,
								Toast.LENGTH_SHORT).show();
						messagehandler.sendEmptyMessageDelayed(0, 2000);
						finish();
						return;
					}
					final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					centralBluetoothAdapter = bluetoothManager.getAdapter();
					// If the user declines the enable request, onActivityResult closes this
					// screen.
					if (!centralBluetoothAdapter.isEnabled()) {
						if (!centralBluetoothAdapter.isEnabled()) {
							Intent enableBtIntent = new Intent(
									BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent,
									REQUEST_ENABLE_BT);
						}
					}
				}
				// Starting a scan replaces the local list and the shared Constants lists, so any
				// earlier selection is dropped.
				scanList = new ArrayList<Map<String, Object>>();
				Constants.scanMapList = new ArrayList<Map<String, Object>>();
				Constants.groupMapList = new ArrayList<Map<String, Object>>();
				Constants.groupSelectList = new ArrayList<BlueToothDevice>();
				scanDeviceListAdapter = new DeviceListAdapter(this, scanList, Constants.DEVICE_MANAGEMENT_ACTIVITY);
				deviceList.setAdapter(scanDeviceListAdapter);
				scanLeDevice(true);
			}
		} else if (v.getId() == R.id.set_password) {
			if (Constants.groupSelectList.size() != 0) {
				if (scanning)
					scanLeDevice(false);
				// Only the length is checked: any four characters pass.
				if (passwordEditText.getText().toString().length() == 4) {
					// Drops any earlier binding first, so this bind gets a fresh
					// onServiceConnected, which starts the connect sequence.
					if (bluetoothService != null) {
						bluetoothService = null;
						unbindService(serviceConnection);
					}
					progress = new ProgressDialog(this);
					progress.setMessage("Changing Password......");
					progress.setCancelable(false);
					progress.setButton(DialogInterface.BUTTON_NEGATIVE,
							"Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Cancel ends the change, so delayed connect and write steps do nothing.
									if (connectHandler != null)
										connectHandler.removeCallbacksAndMessages(null);
									bluetoothDeviceIndex = 0;
									bluetoothDeviceSize = 0;
									deviceAddress = null;
									atCommand = null;
									bluetoothState = STATE_IDLE;
									commandState = STATE_IDLE;
									if (bluetoothService != null) {
										bluetoothService = null;
										unbindService(serviceConnection);
									}
									progress.dismiss();
								}
							});
					progress.show();
					Intent gattServiceIntent = new Intent(
							DeviceManagementActivity.this,
							LowEnergyService.class);
					bindService(gattServiceIntent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					Toast.makeText(this, "Password must be 4 digit",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "Please select at least one lamp",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	//Android 7.0及以上判断GPS是否开启
	public boolean isGPSEnabled()
	{
		// Below API 24 this always returns false. openDialog shows nothing there, so the check has
		// no visible effect on older systems.
		if(Build.VERSION.SDK_INT >= 24) {
			Log.i("Tifa","is GPS");
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// Only the GPS provider decides the result.
			boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(gpsProvider)
			{
				Log.i("Tifa","is true");
				return true;
			}else {
				Log.i("Tifa","is false");
				return false;
			}
		}
		else{
			return false;
		}
	}

	//弹出对话框，提示打开GPS定位
	private void openDialog() {
		// The dialog only appears on API 24 and above. "Setting" opens the system location
		// settings and "Close" just dismisses.
		if(Build.VERSION.SDK_INT>=24){
			new AlertDialog.Builder(this)
					.setTitle("Need to open GPS to search for devices")
					.setMessage("Android version 7.0 need to turn on the positioning function.")
					.setPositiveButton("Setting",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Intent it=new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(it);
						}
					})
					.setNegativeButton("Close",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					}).show();
		}
	}


	//扫描蓝牙设备
	public void scanLeDevice(final boolean enable) {
		// Does nothing while the adapter is null, so scanning stays false until a scan has really
		// started.
		if (centralBluetoothAdapter != null) {
			if (enable) {
				// Captures the entered password at scan start. Scan results are filtered against
				// it, and it is later sent as the verify password.
				editPassword = passwordEditText.getText().toString();
				scanning = true;
				Log.i("Tifa", "scanning is true");
				centralBluetoothAdapter.startLeScan(bluetoothScanCallback);
			} else {
				scanning = false;
				Log.i("Tifa", "Scanning is false");
				centralBluetoothAdapter.stopLeScan(bluetoothScanCallback);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
		// Declining the Bluetooth enable request closes this activity. Other results go to the
		// default handling.
		if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == RESULT_CANCELED)) {
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private BluetoothAdapter.LeScanCallback bluetoothScanCallback = new BluetoothAdapter.LeScanCallback() {
		public void onLeScan(final BluetoothDevice device, int rssi,
                             final byte[] scanRecord) {
			// Work is moved to the UI thread so that scanList and the adapter are only changed on
			// one thread.
			DeviceManagementActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					BlueToothDevice blueToothDevice = null;
					Log.i("Tifa", "in onLeScan");
					// A lamp already listed, matched by address, is skipped, so repeated
					// advertisements add no duplicate rows.
					for (Map<String, Object> map : scanList) {
						blueToothDevice = (BlueToothDevice) map.get("device");
						if (device.getAddress().equals(
								blueToothDevice.getAddress())) {
							return;
						}
					}
					Log.d(TAG, "editPassword " + editPassword);
					String scanPassword = "";
					int index = 0;
					if (scanRecord == null) {
						return;
					}
					// Looks in the first 50 bytes for a byte equal to -1 whose previous byte is 5,
					// and points index just past it. For example, 5 at position 3 and -1 at 4 give
					// index 5, and positions 5 to 8 are read. If no match is found, index stays 0
					// and the first four bytes are read.
					for (int j = 1; j < 50 && j < scanRecord.length; j++) {
						if (scanRecord[j] == -1) {
							if (scanRecord[j - 1] == 5) {
								index = j + 1;
								break;
							}
						}
					}
					// Records too short to hold four bytes after index are ignored.
					if (index + 4 > scanRecord.length) {
						return;
					}
					for (int k = 0; k < 4; k++) {
						scanPassword = scanPassword + (char) scanRecord[index + k];
					}
					Log.d(TAG, "scanPassword " + scanPassword);
					// Only lamps whose advertised four characters equal editPassword are listed.
					if (scanPassword.equals(editPassword)) {
						Map<String, Object> map = new HashMap<String, Object>();
						blueToothDevice = new BlueToothDevice();
						Log.i("Tifa", "onLeScan");
						// A new address is appended to Constants.allDeviceList with its advertised
						// name. A known one reuses the stored name at allDeviceListIndex.
						if (allDeviceListCheck(device.getAddress()) == false) {
							blueToothDevice.setDeviceName(device.getName());
							blueToothDevice.setAddress(device.getAddress());
							blueToothDevice.setPassword(scanPassword);
							Constants.allDeviceList.add(blueToothDevice);
						} else {
							blueToothDevice.setDeviceName(Constants.allDeviceList.get(allDeviceListIndex).getDeviceName());
							blueToothDevice.setAddress(device.getAddress());
							blueToothDevice.setPassword(scanPassword);
						}
                        //设置标题
						if (allDeviceListCheck(device.getAddress()) == true && allDeviceListIndex != -1) {
							map.put("title", Constants.allDeviceList.get(allDeviceListIndex).getDeviceName());
							allDeviceListIndex = -1;
						}
						map.put("device", blueToothDevice);
						map.put("deviceCheckBox", false);
						scanList.add(map);
						Constants.scanMapList.add(map);
						scanDeviceListAdapter.notifyDataSetChanged();
						Log.i(TAG, "scan map list size" + Constants.scanMapList.size());
						Log.i(TAG, "all device list size=" + Constants.allDeviceList.size());
					}
				}

			});
		}
	};
    //蓝牙服务连接监听
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,IBinder service) {
			bluetoothService = ((LowEnergyService.LocalBinder) service).getService();
			// If the service cannot initialize, the screen closes.
			if (!bluetoothService.initialize()) {
				finish();
				return;
			}
			// Starts only from a fully idle run, so a reconnect to the service in the middle of a
			// change does not restart it. The lamp count is fixed here for the whole run.
			if (!(bluetoothState != STATE_IDLE || bluetoothDeviceIndex != 0 || bluetoothDeviceSize != 0)) {
				Log.d(TAG, "DeviceManagementActivity start connecting "+ Constants.groupSelectList.size());
				bluetoothDeviceSize = Constants.groupSelectList.size();
				bluetoothState = STATE_CONNECTING;
				connectBluetoothDevice();
				// The timeout only matters while connecting. timeoutBluetoothDevice does nothing
				// once the state has moved on.
				connectHandler = new Handler();
				connectHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						timeoutBluetoothDevice();
					}
				}, 20000);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "DeviceManagementActivity onServiceDisconnected ");
			bluetoothService = null;
		}
	};
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A connect failure only counts during the connecting phase. It cancels the timeout
			// and resets the run.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECT_FAIL".equals(action)) {
				if (bluetoothState == STATE_CONNECTING) {
					Log.d(TAG, "DeviceManagementActivity connect fail  "+ bluetoothDeviceIndex);
					connectHandler.removeCallbacksAndMessages(null);
					failBluetoothDevice();
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_WRITE_FAIL".equals(action)) {
				Log.d(TAG, "DeviceManagementActivity write fail");
				// A failed verify or change write ends the change: it is reported and the lamps
				// are disconnected, as after a change that succeeds.
				if (bluetoothState == STATE_WRITING) {
					atCommand = null;
					deviceAddress = null;
					bluetoothDeviceIndex = 0;
					bluetoothState = STATE_DISCONNECTING;
					commandState = STATE_IDLE;
					reasonState = STATE_FAILED;
					progress.dismiss();
					sendScreenMessage();
					disconnectBluetoothDevice();
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
				Log.d(TAG, "DeviceManagementActivity Connected " + address);
				// Replies for any address other than the awaited one are ignored.
				if (address.equals(deviceAddress)) {
					bluetoothDeviceIndex++;
					deviceAddress = null;
					// For example, with 3 lamps the index goes 1, 2, 3. At 3 with no command yet,
					// verifying starts; before that, the next lamp is connected after delaytime.
					if ((bluetoothDeviceIndex == bluetoothDeviceSize)
							&& (commandState == STATE_IDLE)
							&& (atCommand == null)) {
						Log.d(TAG, "DeviceManagementActivity Device start verify password "+ editPassword);
						connectHandler.removeCallbacksAndMessages(null);
						bluetoothDeviceIndex = 0;
						// STATE_CHANGE has the same value as STATE_WRITING, so
						// writeBluetoothCommand accepts this state.
						bluetoothState = STATE_CHANGE;
						commandState = STATE_VERIFY;
						// The verify command is the first byte of COMMAND_Connect_Device_44
						// followed by the old password bytes. For "1234" that is 5 bytes.
						byte[] contentBytes = editPassword.getBytes();
						atCommand = new byte[contentBytes.length + 1];
						atCommand[0] = Constants.COMMAND_Connect_Device_44[0];
						System.arraycopy(contentBytes, 0, atCommand, 1,
								contentBytes.length);
						Handler verifyHandler = new Handler();
						verifyHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								writeBluetoothCommand();
							}
						}, delaytime);
					} else {
						// This local Handler hides the field of the same name, so clearing the
						// field's callbacks does not remove this post. connectBluetoothDevice
						// still checks the state before acting.
						Handler connectHandler = new Handler();
						connectHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								connectBluetoothDevice();
							}
						}, delaytime);
					}
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				// Losing a lamp while connecting is treated like a connect failure. While
				// disconnecting, each disconnect is counted as progress.
				if (bluetoothState == STATE_CONNECTING) {
					Log.d(TAG, "DeviceManagementActivity loss fail connect "+ bluetoothDeviceIndex);
					connectHandler.removeCallbacksAndMessages(null);
					failBluetoothDevice();
				} else if (bluetoothState == STATE_DISCONNECTING) {
					deviceAddress = null;
					bluetoothDeviceIndex++;
					// After the last lamp disconnects, the run is cleared and the service unbound.
					// reasonState was already reset by the earlier sendScreenMessage, so this call
					// shows no toast.
					if (bluetoothDeviceIndex == bluetoothDeviceSize) {
						bluetoothDeviceIndex = 0;
						bluetoothDeviceSize = 0;
						bluetoothState = STATE_IDLE;
						scanList.clear();
						Constants.scanMapList.clear();
						Constants.groupMapList.clear();
						Constants.groupSelectList.clear();
						scanDeviceListAdapter.notifyDataSetChanged();
						if (bluetoothService != null) {
							bluetoothService = null;
							unbindService(serviceConnection);
						}
						sendScreenMessage();
					} else {
						Handler disconnectHandler = new Handler();
						disconnectHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								disconnectBluetoothDevice();
							}
						}, delaytime);
					}
				}
			} else if ("com.example.bluetooth.le.ACTION_GATT_WRITE".equals(action)) {
				String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_ADDRESS");
				Log.d(TAG, "DeviceManagementActivity Write " + address);
				if (address.equals(deviceAddress)) {
					deviceAddress = null;
					bluetoothDeviceIndex++;
					// Every lamp has acknowledged the current command, so the next phase starts
					// from the first lamp.
					if (bluetoothDeviceIndex == bluetoothDeviceSize) {
						bluetoothDeviceIndex = 0;
						if (commandState == STATE_VERIFY) {// password verify
							Log.d(TAG,"DeviceManagementActivity Password Verify Ready ");
							atCommand = null;
							bluetoothDeviceIndex = 0;
							commandState = STATE_WRITING;
							bluetoothState = STATE_WRITING;
							// The change command carries the password currently in the text field,
							// which may differ from the verify password captured at scan time.
							byte[] contentBytes = passwordEditText.getText().toString().getBytes();
							atCommand = new byte[contentBytes.length + 1];
							atCommand[0] = Constants.COMMAND_Change_Password_43[0];
							System.arraycopy(contentBytes, 0, atCommand, 1,contentBytes.length);
							Handler verifyHandler = new Handler();
							verifyHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									writeBluetoothCommand();
								}
							}, delaytime);
						} else if (commandState == STATE_WRITING) {
							Log.d(TAG, "DeviceManagementActivity Change Ready ");// password change
							atCommand = null;
							bluetoothDeviceIndex = 0;
							bluetoothState = STATE_DISCONNECTING;
							commandState = STATE_IDLE;
							reasonState = STATE_SUCCESS;
							// The new password becomes the scan filter and is saved only after
							// every lamp has acknowledged the change.
							editPassword = passwordEditText.getText().toString();
							editor.putString("password", editPassword);
							editor.commit();
							progress.dismiss();
							sendScreenMessage();
							disconnectBluetoothDevice();
						}
					} else {
						// Writes the same command to the next lamp after delaytime.
						Handler writeHandler = new Handler();
						writeHandler.postDelayed(new Runnable() {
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

	@Override
	protected void onResume() {
	    super.onResume();
		// The receiver is only registered while the screen is in front, so broadcasts sent while
		// paused are not received.
		registerReceiver(bluetoothReceiver, bluetoothIntentFilter());
	}

	@Override
	protected void onPause() {
        super.onPause();
		if (scanning) {
			scanLeDevice(false);
		}
        unregisterReceiver(bluetoothReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bluetoothService != null) {
			bluetoothService = null;
			unbindService(serviceConnection);
		}
		// Saves whatever is in the text field when the screen closes, whether or not a change took
		// place.
		editPassword = passwordEditText.getText().toString();
		editor.putString("password", editPassword);
		editor.commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back goes through the same path as the on-screen back button, and the key event is
			// reported as not handled.
			backButton.performClick();
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}

	private Handler messagehandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private void sendScreenMessage() {
		// Shows a toast for the current outcome and then resets it, so a second call in a row
		// shows nothing.
		switch (reasonState) {
			case STATE_SUCCESS:
				Toast.makeText(this, R.string.password_change, Toast.LENGTH_SHORT).show();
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
		messagehandler.sendEmptyMessageDelayed(0, 3000);
		reasonState = STATE_IDLE;
	}

	private void connectBluetoothDevice() {
		// Requests a connection to the lamp at the current index and records its address as the
		// awaited reply.
		if ((bluetoothState == STATE_CONNECTING) && (deviceAddress == null)) {
			Log.d(TAG, "DeviceManagementActivity connectBluetoothDevice "+ bluetoothDeviceIndex);
			deviceAddress = Constants.groupSelectList.get(bluetoothDeviceIndex).getAddress();
			bluetoothService.connectBluetoothDevice(deviceAddress);
		}
	}

	private void disconnectBluetoothDevice() {
		// Also accepted while connecting, but every call here comes after the state has been set
		// to STATE_DISCONNECTING.
		if (((bluetoothState == STATE_DISCONNECTING) || (bluetoothState == STATE_CONNECTING))&& (deviceAddress == null)) {
			Log.d(TAG, "DeviceManagementActivity disconnectBluetoothDevice "+ bluetoothDeviceIndex);
			deviceAddress = Constants.groupSelectList.get(bluetoothDeviceIndex).getAddress();
			bluetoothService.disconnectBluetoothDevice(deviceAddress);
		}
	}

	/**
	 * Runs 20 seconds after connecting began. If the state is still connecting, it resets the run,
	 * clears the lists, unbinds and reports a timeout.
	 */
	private void timeoutBluetoothDevice() {
		if (bluetoothState == STATE_CONNECTING) {
			Log.d(TAG, "DeviceManagementActivity timeoutBluetoothDevice ");
			bluetoothDeviceIndex = 0;
			bluetoothDeviceSize = 0;
			deviceAddress = null;
			bluetoothState = STATE_IDLE;
			reasonState = STATE_TIMEOUT;
			progress.dismiss();
			scanList.clear();
			Constants.scanMapList.clear();
			Constants.groupMapList.clear();
			Constants.groupSelectList.clear();
			scanDeviceListAdapter.notifyDataSetChanged();
			if (bluetoothService != null) {
				bluetoothService = null;
				unbindService(serviceConnection);
			}
			sendScreenMessage();
		}
	}

	private void failBluetoothDevice() {
		// Same reset as the timeout, but reported as a failure. It only acts during the connecting
		// phase.
		if (bluetoothState == STATE_CONNECTING) {
			Log.d(TAG, "DeviceManagementActivity fail BluetoothDevice ");
			bluetoothDeviceIndex = 0;
			bluetoothDeviceSize = 0;
			deviceAddress = null;
			bluetoothState = STATE_IDLE;
			reasonState = STATE_FAILED;
			progress.dismiss();
			scanList.clear();
			Constants.scanMapList.clear();
			Constants.groupSelectList.clear();
			Constants.groupMapList.clear();
			scanDeviceListAdapter.notifyDataSetChanged();
			if (bluetoothService != null) {
				bluetoothService = null;
				unbindService(serviceConnection);
			}
			sendScreenMessage();
		}
	}

	private void writeBluetoothCommand() {
		// Needs bluetoothState equal to 2, a pending command and no awaited reply. It then writes
		// atCommand to the lamp at the current index.
		if ((bluetoothState == STATE_WRITING) && (atCommand != null)
				&& (deviceAddress == null)) {
			Log.d(TAG, "DeviceManagementActivity writeBluetoothCommand "	+ bluetoothDeviceIndex);
			deviceAddress = Constants.groupSelectList.get(bluetoothDeviceIndex).getAddress();
			bluetoothService.writeBluetoothDevice(deviceAddress, false, atCommand);
		}
	}

	/**
	 * These five actions match the ones bluetoothReceiver tests for.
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
	 * Linear search by address. On a match it also sets allDeviceListIndex; with no match, that
	 * field is left unchanged.
	 */
	private boolean allDeviceListCheck(String address) {
		boolean deviceExsit = false;
		for (int length = 0; length < Constants.allDeviceList.size(); length++) {
			if (address.equals(Constants.allDeviceList.get(length)
					.getAddress())) {
				allDeviceListIndex = length;
				deviceExsit = true;
				break;
			}
		}
		return deviceExsit;
	}
}
