/*
 * Edits or creates a scheduled lamp alarm with one weekday, a start and end time in 24-hour form,
 * and a set of lamps picked from a list. All state lives in static lists on Constants:
 * alarmGroupList holds the alarms, alarmMapList holds lamp rows already taken by an alarm, and
 * alarmSelectList is read at save as the lamps chosen for this alarm. onCreate picks one of three
 * modes from Constants.CONTROL and Constants.SETTING, fills the form and frees the edited alarm's
 * lamps from alarmMapList. The back button restores what onCreate took out. The save button
 * validates the input, claims the chosen lamps and opens AlarmControlActivity with the alarm's
 * index.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.adapter.DeviceListAdapter;
import com.dalrelin.gunilamppro.model.AlarmGroup;
import com.dalrelin.gunilamppro.model.BlueToothDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmSettingActivity extends Activity {
	private ImageButton backImageButton;
	private Button weekButton;
	private Button colorButton;

	private EditText nameEditText;
	private EditText startEditText;
	private EditText endEditText;
	
	private ListView deviceListView;
	/**
	 * Position in Constants.alarmGroupList of the alarm being edited, taken from the "alarmIndex"
	 * extra with a default of 0; it is also the slot the back button puts a removed alarm back
	 * into.
	 */
	private int chooseGroupIndex;
	/** The saved alarm opened here, put back with its lamps if the user leaves unsaved. */
	private AlarmGroup editGroup;
	
	private PopupWindow popupMenu;
	
	/**
	 * Rows for the lamp list, each a map with "title", "device" (a BlueToothDevice) and
	 * "deviceCheckBox"; outside CONTROL mode these are the same map objects held by
	 * Constants.groupMapList, so ticks set here change them there too.
	 */
	List<Map<String,Object>> deviceList;
	private DeviceListAdapter deviceListAdapter;
	
	/**
	 * Hours and minutes in 24-hour form; a total of 0 minutes (00:00) counts as not chosen when
	 * saving, so midnight cannot be used as a start or end time.
	 */
	private int startHour;
	private int startMinute;
	private int endHour;
	private int endMinute;
	/**
	 * Day index from 0 for Monday to 6 for Sunday, matching the constants below and
	 * weekDayToString.
	 */
	private int weekDay;
	private String TAG="BLEtest";
	
	private static final int STATE_IDLE = 0x00;
	private static final int STATE_WEEK = 0x01;
	private static final int STATE_NAME = 0x02;
	private static final int STATE_START = 0x03;
	private static final int STATE_END = 0x04;
	
	private static final int Monday = 0;
	private static final int Tuesday = 1;
	private static final int Wednesday = 2;
	private static final int Thursday = 3;
	private static final int Friday = 4;
	private static final int Saturday = 5;
	private static final int Sunday = 6;
	
	/**
	 * Selects the toast sendScreenMessage shows: 1 to 4 each map to an error text, and 0 or any
	 * other value shows none.
	 */
	private int reasonState;
	
	/**
	 * Resets the fields, then fills the form in one of three modes: CONTROL edits the alarm in
	 * place, SETTING starts a blank alarm, and otherwise the stored alarm is loaded against the
	 * full lamp list and taken out of alarmGroupList until it is saved or restored.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_setting);
		
		deviceList = new ArrayList<Map<String, Object>>();
		
		startHour = 0;
		startMinute = 0;
		endHour = 0;
		endMinute = 0;
		
		weekDay = 0;
		reasonState = 0;
		
		findViewsById();
		
		setOnClickListener();
		
		// An index past the end of alarmGroupList makes the get calls below throw
		// IndexOutOfBoundsException.
		chooseGroupIndex = this.getIntent().getIntExtra("alarmIndex", 0);
		Log.d(TAG, "------------alarmSetting onCreate "+chooseGroupIndex );
		if(deviceList.size() > 0){
			deviceList.clear();
		}
		// CONTROL mode lists only the alarm's own lamps, all ticked, and releases them from
		// alarmMapList so they no longer count as taken.
		if(Constants.CONTROL){
			AlarmGroup model;
			Log.d(TAG, "00 alarmSetting onCreate " );
			model = Constants.alarmGroupList.get(chooseGroupIndex);
			editGroup = model;
			nameEditText.setText(model.getGroupName());
			weekDay = model.getWeekDay();
			startHour = model.getStartHourTime();
			startMinute = model.getStartMinuteTime();
			endHour = model.getEndHourTime();
			endMinute = model.getEndMinuteTime();
			nameEditText.setText(model.getGroupName());
			weekButton.setText(weekDayToString(weekDay));
			startEditText.setText(String.format("%02d", startHour)+":"+String.format("%02d", startMinute));
			endEditText.setText(String.format("%02d", endHour)+":"+String.format("%02d", endMinute));
			
			Map<String, Object> deviceMap;
			
			Log.d(TAG, "01 alarmSetting onCreate "+model.getBlueToothDeviceList().size());
			
			Log.d(TAG, "02 alarmSetting onCreate "+model.getBlueToothDeviceList().size());
	
			// A fresh selection list drops any lamps chosen on an earlier visit.
			Constants.alarmSelectList = new ArrayList<BlueToothDevice>();
			for(BlueToothDevice deviceName : model.getBlueToothDeviceList()) {
				Log.d(TAG, "03 alarmSetting onCreate "+deviceList.size());
				deviceMap = new HashMap<String, Object>();
				deviceMap.put("title", deviceName.getDeviceName());
				deviceMap.put("device", deviceName);
				deviceMap.put("deviceCheckBox", true);
				deviceList.add(deviceMap);
				Constants.alarmSelectList.add(deviceName);
			
				// Removing at i steps back, so the element that slides into slot i is checked too.
				for(int i=0;i < Constants.alarmMapList.size();i++){
					BlueToothDevice blueToothDevice = (BlueToothDevice)Constants.alarmMapList.get(i).get("device");
					if(blueToothDevice.getAddress().equals(deviceName.getAddress())){
						Constants.alarmMapList.remove(i--);
					}
				}
			}
		}else{
			// The other modes list every lamp row from groupMapList; with no rows nothing below
			// runs and editGroup stays null.
			Constants.alarmSelectList = new ArrayList<BlueToothDevice>();
		    deviceList.addAll(Constants.groupMapList);
		    if(deviceList.size()!=0){
		    	// A new alarm starts at 00:00 to 00:00 with nothing ticked; the week button shows
		    	// its generic label while weekDay stays 0, so Monday is saved unless another day
		    	// is picked.
		    	if(Constants.SETTING){
		    		Log.d(TAG, " 05 AlarmControl Setting");
					startHour = 0;
					startMinute = 0;
					endHour = 0;
					endMinute = 0;
					startEditText.setText("00:00");
					endEditText.setText("00:00");
					weekButton.setText(this.getResources().getString(R.string.week));
					for(Map<String, Object> map : deviceList) {
				    	map.put("deviceCheckBox", false);
				    }
					// devices already used by another alarm are not offered again
					if(Constants.alarmMapList != null){
						if(Constants.alarmMapList.size()!=0){
						    // Lamps are matched by address, so a row is dropped even when its map
						    // object differs from the one in alarmMapList.
						    for(Map<String, Object> alarmMap: Constants.alarmMapList){
						    	BlueToothDevice alarmDevice = (BlueToothDevice)alarmMap.get("device");
						    	String alarmAddress = alarmDevice.getAddress();
						    	for(int i=0;i < deviceList.size();i++){
									BlueToothDevice blueToothDevice = (BlueToothDevice)deviceList.get(i).get("device");
									if(blueToothDevice.getAddress().equals(alarmAddress)){
										deviceList.remove(i--);
									}
								}
						    }
						}
					}
		    	}else{
		    		Log.d(TAG, "10 alarmSetting onCreate "+Constants.alarmSelectList.size());
			    	// Default mode loads the stored alarm's values and ticks its lamps among all
			    	// rows.
			    	AlarmGroup model = Constants.alarmGroupList.get(chooseGroupIndex);
					weekDay = model.getWeekDay();
					startHour = model.getStartHourTime();
					startMinute = model.getStartMinuteTime();
					endHour = model.getEndHourTime();
					endMinute = model.getEndMinuteTime();
					nameEditText.setText(model.getGroupName());
					weekButton.setText(weekDayToString(weekDay));
					startEditText.setText(String.format("%02d", startHour)+":"+String.format("%02d", startMinute));
					endEditText.setText(String.format("%02d", endHour)+":"+String.format("%02d", endMinute));
				    
				    // Every row is unticked first, since the shared maps may still carry ticks
				    // from an earlier use.
				    for(Map<String, Object> map : deviceList) {
				    	map.put("deviceCheckBox", false);
				    }
					// The group's lamps become the selection again.
					for(BlueToothDevice blueToothDevice: model.getBlueToothDeviceList()){
						Constants.alarmSelectList.add(blueToothDevice);
						for(int i=0;i < Constants.alarmMapList.size();i++){
							BlueToothDevice allDevice = (BlueToothDevice)Constants.alarmMapList.get(i).get("device");
							if(allDevice.getAddress().equals(blueToothDevice.getAddress())){
								Constants.alarmMapList.remove(i--);
							}
						}
						
						// Ticking goes by address, so a lamp of the alarm that has no row in
						// groupMapList gets no row here yet stays in alarmSelectList.
						for(Map<String, Object> map : deviceList) {
							BlueToothDevice blueToothDeviceAdd = (BlueToothDevice)map.get("device");	
							if(blueToothDeviceAdd.getAddress().equals(blueToothDevice.getAddress())){
								map.put("deviceCheckBox", true);
							}
						}
					}
					// The group is taken out of the list now, and saving adds a fresh one; leaving
					// without saving puts it back.
					editGroup = Constants.alarmGroupList.remove(chooseGroupIndex);
		    	 }
		    }
		}
				
		// Constants.ALARM_SETTING_ACTIVITY tells the adapter which screen it serves; it receives
		// deviceList itself, not a copy.
		deviceListAdapter = new DeviceListAdapter(this,deviceList,Constants.ALARM_SETTING_ACTIVITY);
		deviceListView.setAdapter(deviceListAdapter);
	}
	
	private void findViewsById() {
		backImageButton = (ImageButton) findViewById(R.id.backImageButton);
		
		weekButton = (Button) findViewById(R.id.selectWeekButton);
		colorButton = (Button) findViewById(R.id.selectColorButton);
		nameEditText = (EditText) findViewById(R.id.alarmNameEditText);
		
		nameEditText.setText("Alarm Name");
		startEditText = (EditText) findViewById(R.id.startTimeEditText);
		endEditText = (EditText) findViewById(R.id.endTimeEditText);
		deviceListView = (ListView) findViewById(R.id.alarmDeviceListView);
	}

	private void setOnClickListener() {
		backImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Undoes what onCreate changed: the alarm returns to its old slot if onCreate took
				// it out, and each of its lamps is marked as taken again.
				if(editGroup != null){
					if(!Constants.alarmGroupList.contains(editGroup)){
						Constants.alarmGroupList.add(chooseGroupIndex, editGroup);
					}
					for(BlueToothDevice blueToothDevice: editGroup.getBlueToothDeviceList()){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("title", blueToothDevice.getDeviceName());
						map.put("device", blueToothDevice);
						map.put("deviceCheckBox", false);
						// contains compares maps by their entries, so a row equal in title, device
						// and a false deviceCheckBox is not added twice, while a row differing in
						// any of these is.
						if(!Constants.alarmMapList.contains(map)){
							Constants.alarmMapList.add(map);
						}
					}
				}
				// Returns to the alarm list and finishes this screen so it is not left on the back
				// stack.
				Intent intent = new Intent();
				intent.setClass(AlarmSettingActivity.this, AlarmGroupActivity.class);
		        startActivity(intent);
		        overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		        finish();
			}
		});
		
		weekButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				initPopupMenu();
			}
		});
		
		// Acts as the save button: the checks run in order, and the first one that fails shows its
		// toast and stops the save.
		colorButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Times become minutes since midnight: 07:30 gives 7*60+30 = 450 and 08:00 gives
				// 480, so that pair passes the start-after-end check; equal times pass too.
				int startTimeTotal1 = startHour*60 + startMinute;
				int endTimeTotal1 = endHour*60 + endMinute;
				if(Constants.alarmSelectList.size() == 0){
					Toast.makeText(AlarmSettingActivity.this, R.string.select_device_info, Toast.LENGTH_SHORT).show();
				}else if(Constants.alarmSelectList.size()>9){
					Toast.makeText(AlarmSettingActivity.this, R.string.device_limit_info, Toast.LENGTH_SHORT).show();
				}else if(startTimeTotal1 == 0){
					Toast.makeText(AlarmSettingActivity.this, "Select start time", Toast.LENGTH_SHORT).show();
				}else if(endTimeTotal1 == 0){
					Toast.makeText(AlarmSettingActivity.this, "Select end time", Toast.LENGTH_SHORT).show();
				}else if(startTimeTotal1>endTimeTotal1){
					Toast.makeText(AlarmSettingActivity.this, "Select time error", Toast.LENGTH_SHORT).show();
				}else if(Constants.alarmGroupList.size()<51){
					Log.d(TAG, " AlarmControlActivity add");
					Map<String, Object> map;
					// The chosen lamps are marked as taken before the alarm is written, using the
					// same row shape as the back button.
					for(BlueToothDevice blueToothDevice: Constants.alarmSelectList){
						map = new HashMap<String, Object>();
						map.put("title", blueToothDevice.getDeviceName());
						map.put("device", blueToothDevice);
						map.put("deviceCheckBox", false);
						if(!Constants.alarmMapList.contains(map)){
							Constants.alarmMapList.add(map);
						}	
					}
					AlarmGroup mNewGroup = null;
					// CONTROL mode writes the name, day and times into the existing alarm; its
					// lamp list is left as it was loaded.
					if(Constants.CONTROL){
						mNewGroup = Constants.alarmGroupList.get(chooseGroupIndex);
						mNewGroup.setWeekDay(weekDay);
						mNewGroup.setGroupName(new String(nameEditText.getText().toString()));
						mNewGroup.setStartHourTime(startHour);
						mNewGroup.setStartMinuteTime(startMinute);
						mNewGroup.setEndHourTime(endHour);
						mNewGroup.setEndMinuteTime(endMinute);
					}else{
						// The selection is copied into a new list, so later changes to
						// alarmSelectList do not reach the saved alarm.
						List<BlueToothDevice> groupDeviceList = new ArrayList<BlueToothDevice>();
						
						for(BlueToothDevice blueToothDevice: Constants.alarmSelectList){
							groupDeviceList.add(blueToothDevice);
						}
						
						mNewGroup = new AlarmGroup();
						mNewGroup.setControl(true);
						mNewGroup.setGroupName(new String(nameEditText.getText().toString()));
						mNewGroup.setWeekDay(weekDay);
						mNewGroup.setStartHourTime(startHour);
						mNewGroup.setStartMinuteTime(startMinute);
						mNewGroup.setEndHourTime(endHour);
						mNewGroup.setEndMinuteTime(endMinute);
						mNewGroup.setBlueToothDeviceList(groupDeviceList);
						mNewGroup.setColor(0);
						mNewGroup.setRGB(new byte[] {0,(byte)0,(byte)0});
						mNewGroup.setLight(0);
						Constants.alarmGroupList.add(mNewGroup);
					}
					
					Intent intent = new Intent();
					intent.setClass(AlarmSettingActivity.this, AlarmControlActivity.class);
					// indexOf gives the alarm's current slot: its old index in CONTROL mode, or
					// the last slot for an alarm added here.
					intent.putExtra("alarmIndex", Constants.alarmGroupList.indexOf(mNewGroup));
					startActivity(intent);
				    overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				    finish();
				}else{
					Toast.makeText(AlarmSettingActivity.this, R.string.group_limit_info, Toast.LENGTH_SHORT).show();
				}
			}
		});
	    
		startEditText.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// The picker opens at the current time in 24-hour form, and the fields change only
				// when the user confirms a time.
				Calendar mcurrentTime = Calendar.getInstance();
		        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
		        int min = mcurrentTime.get(Calendar.MINUTE);

		        TimePickerDialog mTimePicker = new TimePickerDialog(AlarmSettingActivity.this, 
		        		new TimePickerDialog.OnTimeSetListener()
				        {
				            @Override
				            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				            {           
				            	startEditText.setText(String.format("%02d", hourOfDay)+":"+String.format("%02d", minute));
				            	startHour = hourOfDay;
				            	startMinute = minute;
				            }
				        }, hour, min, true);
		        
		        mTimePicker.setTitle("Select Time");
		        mTimePicker.show();  
			}
	    });
	    
		// Works like the start picker but fills the end text and fields.
		endEditText.setOnClickListener(new OnClickListener(){

	    	@Override
	    	public void onClick(View v) {
	    		Calendar mcurrentTime = Calendar.getInstance();
		        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
		        int min = mcurrentTime.get(Calendar.MINUTE);

		        TimePickerDialog mTimePicker = new TimePickerDialog(AlarmSettingActivity.this, 
		        		new TimePickerDialog.OnTimeSetListener(){
				            @Override
				            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
				            {           
				            	endEditText.setText(String.format("%02d", hourOfDay)+":"+String.format("%02d", minute));
				            	endHour = hourOfDay;
				            	endMinute = minute;
				            }
				        }, hour, min, true);
		        
		        mTimePicker.setTitle("Select Time");
		        mTimePicker.show();  
	    	}
	    });
	}
	
	/**
	 * Shows the toast for reasonState, queues an empty message for messagehandler 3 seconds ahead,
	 * then resets reasonState to 0 so the next call shows nothing unless it is set again.
	 */
	private void sendScreenMessage(){
		switch(reasonState){
			case 1:
				Toast.makeText(AlarmSettingActivity.this, R.string.password_error, Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(AlarmSettingActivity.this, R.string.connect_timeout, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(AlarmSettingActivity.this, R.string.connect_filed, Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(AlarmSettingActivity.this, R.string.connect_filed, Toast.LENGTH_SHORT).show();
				break;
		}
		messagehandler.sendEmptyMessageDelayed(0, 3000);
		reasonState = 0;
	}
	
	/**
	 * super.onBackPressed() finishes this activity, and performClick then also runs the back
	 * button's restore and navigation.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		backImageButton.performClick();
	}

	/**
	 * Receives the delayed message from sendScreenMessage and only hands it to the base Handler.
	 */
	private Handler messagehandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Returns null for any value outside 0 to 6.
	 */
	private String weekDayToString(int weekDay){
		String weekString = null;
		switch(weekDay){
			case Monday:
				weekString = this.getResources().getString(R.string.monday);
				break;
			case Tuesday:
				weekString = this.getResources().getString(R.string.tueday);
				break;
			case Wednesday:
				weekString = this.getResources().getString(R.string.wedday);
				break;
			case Thursday:
				weekString = this.getResources().getString(R.string.thuday);
				break;
			case Friday:
				weekString = this.getResources().getString(R.string.friday);
				break;
			case Saturday:
				weekString = this.getResources().getString(R.string.satday);
				break;
			case Sunday:
				weekString = this.getResources().getString(R.string.sunday);
				break;
		}
		
		return weekString;
	}
	
	/**
	 * The popup and its seven day buttons are built on first use and reused afterwards; each
	 * button stores its day in weekDay, closes the popup and updates the week button's text.
	 */
	private void initPopupMenu() {
		if (popupMenu == null) {
			LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = lInflater.inflate(R.layout.week_select_list, null);

			// Sized to 90% of the screen width and the full screen height: on a 1080-pixel wide
			// screen the width is 1080*9/10 = 972 pixels.
			popupMenu = new PopupWindow(
					view,
					getApplicationContext().getResources().getDisplayMetrics().widthPixels * 9 / 10,
					getApplicationContext().getResources().getDisplayMetrics().heightPixels, true);

			Button monSelect = (Button) view.findViewById(R.id.mon_select);
			monSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					weekDay = Monday;
					popupMenu.dismiss();
					weekButton.setText(weekDayToString(weekDay));
				}
			});

			Button tueSelect = (Button) view.findViewById(R.id.tue_select);
			tueSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.dismiss();
					weekDay = Tuesday;
					weekButton.setText(weekDayToString(weekDay));
				}
			});
			
			Button wedSelect = (Button) view.findViewById(R.id.wed_select);
			wedSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.dismiss();
					weekDay = Wednesday;
					weekButton.setText(weekDayToString(weekDay));
				}
			});
			
			Button thuSelect = (Button) view.findViewById(R.id.thu_select);
			thuSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.dismiss();
					weekDay = Thursday;
					weekButton.setText(weekDayToString(weekDay));
				}
			});
			
			Button friSelect = (Button) view.findViewById(R.id.fri_select);
			friSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.dismiss();
					weekDay = Friday;
					weekButton.setText(weekDayToString(weekDay));
				}
			});
			
			Button satSelect = (Button) view.findViewById(R.id.sat_select);
			satSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.dismiss();
					weekDay = Saturday;
					weekButton.setText(weekDayToString(weekDay));
				}
			});
			
			Button sunSelect = (Button) view.findViewById(R.id.sun_select);
			sunSelect.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupMenu.dismiss();
					weekDay = Sunday;
					weekButton.setText(weekDayToString(weekDay));
				}
			});
		}

		// These settings run on every call and replace the focusable value given to the
		// constructor, before the popup is shown centred over the alarm_setting view.
		popupMenu.setFocusable(false);
		popupMenu.setOutsideTouchable(true);
		popupMenu.update();
		popupMenu.showAtLocation((View) this.findViewById(R.id.alarm_setting),
				Gravity.CENTER, 0, 0);
	}

}
