/*
 * Lets the user pick lamps for a new various group and saves it into static lists in Constants.
 * onCreate binds the views and handlers, then setupAdapterList fills the list from
 * Constants.groupMapList through a mode-3 DeviceListAdapter, so each tick edits
 * Constants.variousSelectList. Done turns that selection into a VariousGroup appended to
 * Constants.variousGroupList and records its devices in Constants.variousMapList. It then reuses
 * the back handler to clear the selection and open VariousGroupActivity.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.adapter.DeviceListAdapter;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.model.VariousGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VariousSettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    
    private String TAG = "BLEtest";
    
    private ImageButton backImageButton;
    private ImageButton doneImageButton;
    private ListView deviceListView;
    private DeviceListAdapter deviceListAdapter;

    private ToggleButton exclusiveButton;
    /**
     * Backing list for the adapter, cleared and refilled in place on each rebuild; it holds
     * references to the same map objects as Constants.groupMapList.
     */
    List<Map<String, Object>> deviceList = new ArrayList<Map<String,Object>>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.various_add_lamp);
        
        Log.d(TAG, "00 VariousSettingActivity onCreate ");
        
        findViewsById();
        setOnClickListener();
        setupAdapterList(true);
    }
    
    private void findViewsById() {
    	backImageButton = (ImageButton) findViewById(R.id.backImageButton);
    	doneImageButton = (ImageButton) findViewById(R.id.doneImageButton);
    	
    	deviceListView = (ListView) findViewById(R.id.deviceListView);
    	exclusiveButton = (ToggleButton) findViewById(R.id.exclusiveToggle);
    }
    
    private void setOnClickListener() {
    	backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selection lives in static Constants, so it is emptied here or old ticks
				// would carry into the next visit.
				if (Constants.variousSelectList.size() > 0) {
					Constants.variousSelectList.clear();
				}
				Intent intent = new Intent();
				intent.setClass(VariousSettingActivity.this, VariousGroupActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				VariousSettingActivity.this.finish();
			}
		});
    	
    	doneImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Accepts 1 to 9 selected devices, and adds a group only while variousGroupList
				// holds fewer than 51: with 50 groups one more is added, and with 51 the limit
				// toast shows.
				if (Constants.variousSelectList.size() == 0) {
					Toast.makeText(VariousSettingActivity.this, R.string.select_device_info, Toast.LENGTH_SHORT).show();
				} else if (Constants.variousSelectList.size() > 9) {
					Toast.makeText(VariousSettingActivity.this, R.string.device_limit_info, Toast.LENGTH_SHORT).show();
		        } else if (Constants.variousGroupList.size() < 51) {
		        	// A fresh list, so the group keeps its devices after the back handler clears
		        	// variousSelectList.
		        	List<BlueToothDevice> blueToothDeviceList = new ArrayList<BlueToothDevice>();
			        BlueToothDevice blueToothDevice;
			        Map<String, Object> variousMap;

			        for (BlueToothDevice tempBlueToothDevice : Constants.variousSelectList) {
			        	blueToothDevice = tempBlueToothDevice;
					
			        	variousMap = new HashMap<String, Object>();
			        	variousMap.put("title", blueToothDevice.getDeviceName());
			        	variousMap.put("device", blueToothDevice);
			        	variousMap.put("deviceCheckBox", false);
					
			        	// HashMap equality compares entries, so a device whose title and device
			        	// already appear in variousMapList is not added twice.
			        	if (!Constants.variousMapList.contains(variousMap)) {
			        		Constants.variousMapList.add(variousMap);
			        	}
					
			        	blueToothDeviceList.add(blueToothDevice);
		        	}

			        // New groups start with fixed defaults: vividness and brightness 200, speed 5,
			        // color, light and mode 0, and control on.
			        VariousGroup groupModel = new VariousGroup();
			        groupModel.setGroupName("Various Name");
			        groupModel.setBlueToothDeviceList(blueToothDeviceList);
			        groupModel.setGroupColor(0);
			        groupModel.setGroupRGB(new byte[]{0x00, 0x00, 0x00});
			        groupModel.setGroupVividness(200);
			        groupModel.setGroupBrightness(200);
			        groupModel.setGroupSpeed(5);
			        groupModel.setGroupLight(0);
			        groupModel.setGroupMode(0);
			        groupModel.setGroupControl(true);
				
			        Constants.variousGroupList.add(groupModel);

			        // Runs only after the group is stored, so the selection is cleared and
			        // VariousGroupActivity opens with the new group present.
			        backImageButton.callOnClick();
		        } else {
		        	Toast.makeText(VariousSettingActivity.this, R.string.group_limit_info, Toast.LENGTH_SHORT).show();
		        }
			}
		});
    	
    	
    	exclusiveButton.setOnCheckedChangeListener(this);
    	// The listener is attached first so this call reaches onCheckedChanged when the state
    	// changes; onCreate then calls setupAdapterList(true) anyway, so exclusive mode is the
    	// starting state either way.
    	exclusiveButton.setChecked(true);
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	backImageButton.performClick();
    }
    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both branches pass the toggle state through unchanged.
		if (isChecked) {
			setupAdapterList(isChecked);
		} else {
			setupAdapterList(isChecked);
		}
	}
	
	/**
	 * Example: with groupMapList holding A, B and C and variousMapList holding B, exclusive mode
	 * shows A and C, while non-exclusive mode shows all three.
	 */
	private void setupAdapterList(Boolean isChecked) {
		// Every row shows unticked after a rebuild, so the selection starts empty too.
		Constants.variousSelectList.clear();
		if (deviceList.size() > 0) {
			deviceList.clear();
		}
		
		deviceList.addAll(Constants.groupMapList);
		
		if (deviceList.size() != 0) {
			for (Map<String, Object> allScanMap : deviceList) {
				// These maps are shared with Constants.groupMapList, so this reset also clears the
				// flag seen through that list.
				allScanMap.put("deviceCheckBox", false);
			}
			
			// In exclusive mode, hide devices that already belong to a various group
			if (isChecked && Constants.variousMapList != null && Constants.variousMapList.size() != 0) {
				for (Map<String, Object> variousMap : Constants.variousMapList) {
					BlueToothDevice variousDevice = (BlueToothDevice)variousMap.get("device");
					String variousDeviceAddress = variousDevice.getAddress();
					
					for (int i = 0; i < deviceList.size(); i++) {
						Map<String, Object> allSelectMap = deviceList.get(i);
						BlueToothDevice allDeviceSelect = (BlueToothDevice)allSelectMap.get("device");
						String allDeviceSelectAddress = allDeviceSelect.getAddress();
						
						// Devices are matched by getAddress, not by object identity.
						if (variousDeviceAddress.equals(allDeviceSelectAddress)) {
							deviceList.remove(i);
						}
					}
				}
			} 
		}
		
		// Type 3 makes checkbox clicks update Constants.variousSelectList.
		deviceListAdapter = new DeviceListAdapter(this, deviceList, Constants.VARIOUS_SETTING_ACTIVITY);
        deviceListView.setAdapter(deviceListAdapter);
        deviceListAdapter.notifyDataSetChanged();
	}
}
