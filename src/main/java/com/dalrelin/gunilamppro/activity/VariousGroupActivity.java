/*
 * Shows the saved various-lamp groups held in Constants.variousGroupList and lets the user add,
 * open or delete them. onCreate sets the layout, binds views, wires listeners and, when the shared
 * list exists, wraps it in GroupNameListAdapter. The delete button flips isDeleteShow; getView
 * reads it to show or hide per-row delete buttons and the item click listener reads it to block
 * opening a group. Removing a group also removes its devices' entries from
 * Constants.variousMapList. Each navigation starts the next screen and finishes this one.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.model.VariousGroup;

import java.util.List;

public class VariousGroupActivity extends Activity {

	private ImageButton addGroupImageButton;
	private ImageButton backImageButton;
	private ImageButton deleteGroupImageButton;
	private ListView groupList;
	private GroupNameListAdapter groupNameListAdapter;
	private static final String TAG = "BLEtest";
	/**
	 * Delete mode flag, off on each new screen; any change needs a notifyDataSetChanged for rows
	 * to reflect it.
	 */
	private boolean isDeleteShow = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.various_group);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

		findViewsById();
		setOnClickListener();

		// The adapter holds the shared list itself, so deleting a row edits the stored groups
		// directly.
		if(Constants.variousGroupList!=null){
			groupNameListAdapter = new GroupNameListAdapter(VariousGroupActivity.this, Constants.variousGroupList);
			groupList.setAdapter(groupNameListAdapter);
		}
	}

	private void findViewsById() {
		addGroupImageButton = (ImageButton) findViewById(R.id.veriousAddGroupImageButton);
		deleteGroupImageButton = (ImageButton) findViewById(R.id.variousDeleteGroupImageButton);
		backImageButton = (ImageButton) findViewById(R.id.veriosBackImageButton);
		groupList = (ListView) findViewById(R.id.variousList);
	}

	private void setOnClickListener(){
		addGroupImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The settings screen comes back by starting a new instance, so this one finishes.
				intent.setClass(VariousGroupActivity.this, VariousSettingActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		});

		deleteGroupImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles delete mode, then redraws so every row's delete button follows the new
				// state.
				if(isDeleteShow){
					isDeleteShow = false;
				}else{
					isDeleteShow = true;
				}
				groupNameListAdapter.notifyDataSetChanged();
			}
		});

		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(VariousGroupActivity.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		});

		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Row taps do nothing in delete mode. The position is used as an index into
				// Constants.variousGroupList, which the adapter shows in order.
				if(!isDeleteShow){
					//list item click 
					Intent intent = new Intent();
					intent.setClass(VariousGroupActivity.this, VariousControlActivity.class);
					intent.putExtra("variousIndex", position);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					finish();
				}
			}
		});

	}

	public void onBackPressed() {
		super.onBackPressed();
		// Sends the back key through the back button's navigation.
		backImageButton.performClick();
	};

	/**
	 * Binds each VariousGroup to a row with its name and, in delete mode, a button that removes it
	 * from the shared lists.
	 */
	private class GroupNameListAdapter extends BaseAdapter{
		private List<VariousGroup> listItems;
		private LayoutInflater listContainer;
		private Context context;

		public GroupNameListAdapter(Context context, List<VariousGroup> groupModelList){
			this.context = context;
			listContainer = LayoutInflater.from(context);
			listItems = groupModelList;

		}

		@Override
		public int getCount() {
			return listItems.size();//返回數組長度
		}

		@Override
		public VariousGroup getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; no code here reads item ids.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = null;
			// Inflates and caches row views only when no recycled row is supplied; otherwise
			// reuses the cached holder from the tag.
			if(convertView == null){
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.various_group_list, null);

				listItemView.imageGroup = (ImageButton) convertView.findViewById(R.id.variousListImageButton);
				listItemView.imageDelete = (ImageButton) convertView.findViewById(R.id.variousListDeleteImageButton);
				listItemView.title = (TextView) convertView.findViewById(R.id.variusNameTextView);

				convertView.setTag(listItemView);
			}else{
				listItemView = (ListItemView)convertView.getTag();
			}
			listItemView.title.setText(listItems.get(position).getGroupName());

			// The delete listener is reattached on each bind so the captured position always
			// matches the row now shown.
			if(isDeleteShow){
				((View) listItemView.imageDelete.getParent()).setVisibility(View.VISIBLE);
				listItemView.imageDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Releases the group's devices by removing each variousMapList entry whose
						// device has the same address as a device in the group.
						List<BlueToothDevice> groupModelList = getItem(position).getBlueToothDeviceList();
						for (BlueToothDevice blueToothDevice : groupModelList) {
							for(int i = 0; i < Constants.variousMapList.size(); i++){
								BlueToothDevice blueToothDeviceAllSelect = (BlueToothDevice) Constants.variousMapList.get(i).get("device");
								String allDeviceSelectAddress = blueToothDeviceAllSelect.getAddress();
								if(blueToothDevice.getAddress().equals(allDeviceSelectAddress)){
									Log.d(TAG,"00");
									Constants.variousMapList.remove(i--);
								}
							}
						}
						// The group itself is removed after its devices; the contains check makes
						// a repeated removal a no-op.
						if(Constants.variousGroupList.contains(getItem(position))){//check
							Constants.variousGroupList.remove(getItem(position));//delete
						}
						// Redraws so the removed row vanishes and the remaining positions shift.
						notifyDataSetChanged();
					}
				});
			}else{
				((View) listItemView.imageDelete.getParent()).setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		/**
		 * View holder stored in each row's tag to avoid repeated lookups.
		 */
		public final class ListItemView{
			public ImageButton imageGroup;
			public ImageButton imageDelete;
			public TextView title;

		}
	}
}
