/*
 * Builds a new multiple-lamp group from devices the user selects and appends it to
 * Constants.multipleGroupList. Rows come from Constants.groupMapList, shown by DeviceListAdapter
 * in mode 1; the done handler reads the picks from Constants.multipleSelectList. The exclusive
 * toggle chooses whether devices already in a group, recorded in Constants.multipleMapeList, are
 * hidden from the list. Back always clears the selection and returns to MultipleGroupActivity, and
 * done reuses that handler after saving.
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
import com.dalrelin.gunilamppro.model.MultipleGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultipleSettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener{

	private ImageButton backImageButton;
	private ImageButton doneImageButton;
	private ListView deviceListView;
	private ToggleButton exclusiveButton;
	private DeviceListAdapter deviceListAdapter;
	private String TAG = "BLEtest";
	/**
	 * addAll copies references, so these are the same map objects as in Constants.groupMapList and
	 * flag changes made here show up there too.
	 */
	List<Map<String, Object>> deviceList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_lamp);

		findViewsById();

		setOnClickListener();

		// Builds the list with already-grouped devices hidden, matching the toggle being set
		// checked during listener setup.
		setupAdapterList(true);
		Log.d(TAG, "00 MultipleSettingActivity onCreate");
	}

	private void findViewsById(){
		backImageButton = (ImageButton) findViewById(R.id.backImageButton);
		doneImageButton = (ImageButton) findViewById(R.id.doneImageButton);
		deviceListView = (ListView) findViewById(R.id.deviceListView);
		exclusiveButton = (ToggleButton) findViewById(R.id.exclusiveToggle);
	}

	private void setOnClickListener(){
		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override 
			public void onClick(View v) {
				// Clears the selection so the next visit to this screen starts with nothing
				// picked.
				if(Constants.multipleSelectList.size()>0){
					Constants.multipleSelectList.clear();
				}
				Intent intent = new Intent();
				intent.setClass(MultipleSettingActivity.this, MultipleGroupActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		});

		doneImageButton.setOnClickListener(new View.OnClickListener() {

			@Override 
			public void onClick(View v) {
				// Accepts 1 to 9 devices; 0 or 10 and more show a toast and save nothing.
				if(Constants.multipleSelectList.size()==0){
					Toast.makeText(MultipleSettingActivity.this, R.string.select_device_info, Toast.LENGTH_SHORT).show();
				}else if (Constants.multipleSelectList.size()>9){
					Toast.makeText(MultipleSettingActivity.this, R.string.device_limit_info, Toast.LENGTH_SHORT).show();
				}else{
					// Saves while fewer than 51 groups exist, so with 50 stored one more is added,
					// giving 51, and the next attempt shows the limit toast.
					if(Constants.multipleGroupList.size()<51){
						List<BlueToothDevice>  list = new ArrayList<BlueToothDevice>();
						for (BlueToothDevice blueToothDevice : Constants.multipleSelectList) {
							// Each entry uses the "device" key that setupAdapterList and the group
							// delete handler read; contains compares maps entry by entry, so only
							// an equal title, device and false flag counts as a duplicate.
							Map<String, Object> map = new HashMap<String, Object>();

							map.put("title", blueToothDevice.getDeviceName());
							map.put("device", blueToothDevice);
							map.put("deviceCheckBox", false);
							if(!Constants.multipleMapeList.contains(map)){
								Constants.multipleMapeList.add(map);
							}
							list.add(blueToothDevice);
						}

						MultipleGroup groupModel = new MultipleGroup();
						groupModel.setGroupName("Group Name");
						groupModel.setBlueToothDeviceList(list);
						// New groups start with name "Group Name", zero RGB and color, 200
						// vividness and brightness, light and CT state 0, and the default
						// warm/cold value.
						byte[] rgb = {0x00, 0x00, 0x00};
						groupModel.setGroupColor(0);
						groupModel.setGroupRGB(rgb);
						groupModel.setGroupVividness(200);
						groupModel.setGroupBrightness(200);
						groupModel.setGroupLight(0);
						groupModel.setCTState(0);
						groupModel.setGroupWarmCold(Constants.DEFALT_WARMCOLD); //warmCold
						Constants.multipleGroupList.add(groupModel);
						// Runs the back handler, which clears the selection and returns to the
						// group list.
						backImageButton.callOnClick();
					}else{
						Toast.makeText(MultipleSettingActivity.this, R.string.group_limit_info, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		exclusiveButton.setOnCheckedChangeListener(this);
		// Set after the listener is registered so a state change here rebuilds the list.
		exclusiveButton.setChecked(true);
	}

	public void onBackPressed() {
		super.onBackPressed();
		backImageButton.performClick();
	};

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked){
			setupAdapterList(isChecked);
		}else{
			setupAdapterList(isChecked);
		}
	}

	private void setupAdapterList(Boolean isChecked){
		// Every row shows unticked after a rebuild, so the selection starts empty too.
		Constants.multipleSelectList.clear();
		// Rebuilds from scratch on every call so a toggle switch never leaves rows from the
		// previous mode.
		if(deviceList.size()>0){
			deviceList.clear();
		}
		deviceList.addAll(Constants.groupMapList);
		if(deviceList.size()!=0){
			for (Map<String, Object> map : deviceList) {
				// Resets every checkbox flag so no row appears picked after a rebuild.
				map.put("deviceCheckBox", false);
			}
			// When exclusive, removes each row whose device address equals that of any device
			// already in a group.
			if(isChecked){
				if(Constants.multipleMapeList!=null && Constants.multipleMapeList.size()!=0){
					for (Map<String, Object> map : Constants.multipleMapeList) {
						BlueToothDevice blueToothDeviceSelect = (BlueToothDevice) map.get("device");
						String selectAddress = blueToothDeviceSelect.getAddress();
						for(int i = 0; i < deviceList.size(); i++){
							BlueToothDevice blueToothDeviceAllSelect = (BlueToothDevice) deviceList.get(i).get("device");
							String allDeviceSelectAddress = blueToothDeviceAllSelect.getAddress();
							if(selectAddress.equals(allDeviceSelectAddress)){
								deviceList.remove(i);
							}
						}
					}
				}
			}
		}

		// A fresh adapter in mode 1 is created on each rebuild and bound to the list view.
		deviceListAdapter = new DeviceListAdapter(MultipleSettingActivity.this, deviceList, Constants.Multiple_SETTING_ACTIVITY);
		deviceListView.setAdapter(deviceListAdapter);
		deviceListAdapter.notifyDataSetChanged();
	}
}
