/*
 * Backs a ListView of device rows, each a map with "title", "device" and "deviceCheckBox" keys,
 * and turns checkbox clicks into changes on static selection lists in Constants. The activityType
 * given at construction picks the list: 0 groupSelectList together with groupMapList, 1
 * multipleSelectList, 2 alarmSelectList, 3 variousSelectList, 4 sensoSelectList. getView reuses
 * row views through a ListItemView holder and re-attaches the click listener on every bind.
 */
package com.dalrelin.gunilamppro.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.activity.DeviceManagementActivity;
import com.dalrelin.gunilamppro.model.BlueToothDevice;

import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends BaseAdapter {
    
    private String TAG = "BLEtest";
    
	private LayoutInflater listContainer;
	private boolean[] hasChecked;           //存储CheckBox是否选中
	private Context context;
	private List<Map<String, Object>> listItems;
	private int activityType;
	
	/**
	 * Holder cached in each row view's tag, so reused rows skip findViewById.
	 */
	public final class ListItemView {
		public ImageButton image;
		public TextView title;
		public CheckBox check;
	}
	
	public DeviceListAdapter(Context context, List<Map<String, Object>> listItems, int activityType) {
		this.context = context;
		listContainer = LayoutInflater.from(context);
		this.listItems = listItems;
		// getCount reads listItems, so the list must be assigned before this line; the array size
		// is fixed here even if the list grows later.
		hasChecked = new boolean[getCount()];
		this.activityType = activityType;
	}
	
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public boolean hasChecked(int position) {
		return hasChecked[position];
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.e("method", "getView");
		final int selectID = position;
		ListItemView listItemView;
		
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = listContainer.inflate(R.layout.device_list_item, null);
			listItemView.image = (ImageButton)convertView.findViewById(R.id.device_connect_icon);
			listItemView.title = (TextView)convertView.findViewById(R.id.device_name);
			listItemView.check = (CheckBox)convertView.findViewById(R.id.check_device);
			
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView)convertView.getTag();
		}
				
		listItemView.title.setText((String)listItems.get(position).get("title"));
		// Each row map must carry a Boolean under "deviceCheckBox", because the value is cast and
		// unboxed here.
		listItemView.check.setChecked((Boolean)listItems.get(position).get("deviceCheckBox"));

		final BlueToothDevice blueToothDevice = (BlueToothDevice)listItems.get(selectID).get("device");
		
		// A recycled row gets a new listener on each bind, capturing this position and device so
		// clicks act on the row now shown.
		listItemView.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkbox has already toggled when onClick runs, so this is the new state.
				boolean hasChecked = ((CheckBox)v).isChecked();
				
				if (activityType == Constants.DEVICE_MANAGEMENT_ACTIVITY) {
					// This mode requires the context to be a DeviceManagementActivity. Any running
					// scan is stopped before the selection changes.
					DeviceManagementActivity deviceManagement = (DeviceManagementActivity)context;
					
					if (deviceManagement.scanning) {
						deviceManagement.scanLeDevice(false);
					}
					
					if (hasChecked) {
						// contains checks keep each device in the list at most once, as judged by
						// BlueToothDevice.equals.
						if (!Constants.groupSelectList.contains(blueToothDevice)) {
							Constants.groupSelectList.add(blueToothDevice);
							// Takes the map at the same position in scanMapList, so in this mode
							// listItems must line up index for index with Constants.scanMapList.
							Constants.groupMapList.add(Constants.scanMapList.get(selectID));
						}
						listItems.get(selectID).put("deviceCheckBox", true);
					} else {
						listItems.get(selectID).put("deviceCheckBox", false);
						if (Constants.groupSelectList.contains(blueToothDevice)) {
							Constants.groupSelectList.remove(blueToothDevice);
							Constants.groupMapList.remove(Constants.scanMapList.get(selectID));
						}
					}
				} else if (activityType == Constants.Multiple_SETTING_ACTIVITY) {
					if (hasChecked) {
						if (!Constants.multipleSelectList.contains(blueToothDevice)) {
							Constants.multipleSelectList.add(blueToothDevice);
						}
						listItems.get(selectID).put("deviceCheckBox", true);
					} else {
						listItems.get(selectID).put("deviceCheckBox", false);
						if (Constants.multipleSelectList.contains(blueToothDevice)) {
							Constants.multipleSelectList.remove(blueToothDevice);
						}
					}
				} else if (activityType == Constants.ALARM_SETTING_ACTIVITY) {
					if (hasChecked) {
						if (!Constants.alarmSelectList.contains(blueToothDevice)) {
							Constants.alarmSelectList.add(blueToothDevice);
						}
						listItems.get(selectID).put("deviceCheckBox", true);
					} else {
						listItems.get(selectID).put("deviceCheckBox", false);
						if (Constants.alarmSelectList.contains(blueToothDevice)) {
							Constants.alarmSelectList.remove(blueToothDevice);
						}
					}
				} else if (activityType == Constants.VARIOUS_SETTING_ACTIVITY) {
					if (hasChecked) {
						if (!Constants.variousSelectList.contains(blueToothDevice)) {
							Constants.variousSelectList.add(blueToothDevice);
						}
						listItems.get(selectID).put("deviceCheckBox", true);
					} else {
						listItems.get(selectID).put("deviceCheckBox", false);
						if (Constants.variousSelectList.contains(blueToothDevice)) {
							Constants.variousSelectList.remove(blueToothDevice);
						}
					}
				} else if (activityType == Constants.SENSO_SETTING_ACTIVITY) {
					if (hasChecked) {
						if (!Constants.sensoSelectList.contains(blueToothDevice)) {
							Constants.sensoSelectList.add(blueToothDevice);
						}
						listItems.get(selectID).put("deviceCheckBox", true);
						Log.i(TAG, "senso group size" + Constants.sensoSelectList.size());
					} else {
						listItems.get(selectID).put("deviceCheckBox", false);
						if (Constants.sensoSelectList.contains(blueToothDevice)) {
							Constants.sensoSelectList.remove(blueToothDevice);
						}
					}
				}
			}
		});
		
		return convertView;
	}
}
