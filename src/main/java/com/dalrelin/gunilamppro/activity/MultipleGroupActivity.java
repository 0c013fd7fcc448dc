/*
 * Shows the saved multiple-lamp groups held in Constants.multipleGroupList and lets the user add,
 * open or delete them. onCreate sets the layout, binds views, wires listeners and, when the shared
 * list exists, wraps it in GroupNameListAdapter. The delete button flips isDeleteShow, which
 * getView reads to show per-row delete buttons and which the item click listener reads to block
 * opening a group. Deleting a group also drops its devices' entries from
 * Constants.multipleMapeList, the list MultipleSettingActivity uses to hide devices already
 * grouped. Every navigation starts the next screen and finishes this one.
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
import com.dalrelin.gunilamppro.model.MultipleGroup;

import java.util.List;

public class MultipleGroupActivity extends Activity{

	private ImageButton addGroupImageButton;
	private ImageButton deleteGroupImageButton;
	private ImageButton backImageButton;
	private ListView groupList;
	private GroupNameListAdapter groupNameListAdapter;
	private String TAG = "BLEtest";
	/**
	 * Delete mode flag, off on each new screen; getView and onItemClick both read it, so it must
	 * be followed by notifyDataSetChanged whenever it changes.
	 */
	private boolean isDeleteShow = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiple_group);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);


		findViewsById();

		setOnClickListener();

		// The adapter keeps the shared list itself rather than a copy, so the row delete handler's
		// removals change the stored groups directly.
		if(Constants.multipleGroupList!=null){
			groupNameListAdapter = new GroupNameListAdapter(MultipleGroupActivity.this, Constants.multipleGroupList);
			groupList.setAdapter(groupNameListAdapter);
		}

	}


	private void findViewsById() {

		addGroupImageButton = (ImageButton) findViewById(R.id.multipleAddGroupImageButton);
		deleteGroupImageButton = (ImageButton) findViewById(R.id.multipleDeleteGroupImageButton);
		backImageButton = (ImageButton) findViewById(R.id.multipleGroupBack);
		groupList = (ListView) findViewById(R.id.multipleGroupList);
	}

	private void setOnClickListener(){
		addGroupImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "MultipleGroupActivity addgroupbutton");
				Intent intent = new Intent();
				// The settings screen returns here by starting a fresh instance, which is why this
				// one finishes.
				intent.setClass(MultipleGroupActivity.this, MultipleSettingActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		});

		deleteGroupImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flipping the flag alone changes nothing on screen; the redraw below makes
				// getView show or hide the delete buttons.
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
				intent.setClass(MultipleGroupActivity.this, MainActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		});

		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In delete mode row taps are ignored. The position is passed as an index into
				// Constants.multipleGroupList, valid because the adapter shows that list in its
				// own order.
				if(!isDeleteShow){
					//list item click 
					Intent intent = new Intent();
					intent.setClass(MultipleGroupActivity.this, MultipleControlActivity.class);
					intent.putExtra("multipleIndex", position);
					startActivity(intent);
					overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					finish();
				}
			}
		});
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Routes the back key through the back button's handler so both take the same navigation.
		backImageButton.performClick();
	};

	/**
	 * Binds each MultipleGroup to a row showing its name and, in delete mode, a delete button that
	 * removes the group from the shared lists.
	 */
	private class GroupNameListAdapter extends BaseAdapter{
		private List<MultipleGroup> listItems;
		private LayoutInflater listContainer;
		private Context context;

		public GroupNameListAdapter(Context context, List<MultipleGroup> groupModelList){
			this.context = context;
			listContainer = LayoutInflater.from(context);
			listItems = groupModelList;

		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public MultipleGroup getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; nothing in this class reads item ids.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = null;
			// Rows are recycled: a new row is inflated and its views cached in a ListItemView tag;
			// a reused row takes its cached views from the tag.
			if(convertView == null){
				listItemView = new ListItemView();
				convertView = listContainer.inflate(R.layout.multiple_group_list, null);

				listItemView.imageGroup = (ImageButton)convertView.findViewById(R.id.groupLampImageButton);
				listItemView.imageDelete = (ImageButton)convertView.findViewById(R.id.groupDeleteImageButton);
				listItemView.title = (TextView)convertView.findViewById(R.id.groupNameTextView);

				convertView.setTag(listItemView);//儲存在view元件裡面	
			}else{
				listItemView = (ListItemView)convertView.getTag();

			}
			listItemView.title.setText(listItems.get(position).getGroupName()); 

			// The listener is set on every bind because a recycled row may now show a different
			// position, and the captured position must match it.
			if(isDeleteShow){
				((View) listItemView.imageDelete.getParent()).setVisibility(View.VISIBLE);
				listItemView.imageDelete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// For each device in the group, scans multipleMapeList and removes entries
						// whose device has the same address, matched by address string rather than
						// by object.
						List<BlueToothDevice> groupModelList = getItem(position).getBlueToothDeviceList();
						for (BlueToothDevice blueToothDevice : groupModelList) {
							for(int i = 0; i < Constants.multipleMapeList.size(); i++){
								BlueToothDevice blueToothDeviceAllSelect = (BlueToothDevice) Constants.multipleMapeList.get(i).get("device");
								String allDeviceSelectAddress = blueToothDeviceAllSelect.getAddress();
								if(blueToothDevice.getAddress().equals(allDeviceSelectAddress)){
									Constants.multipleMapeList.remove(i--);
									Log.d(TAG,"--00");
								}
							}
						}
						// Removes the group after its devices are released; the contains check
						// makes the removal a no-op if the group is already gone.
						if(Constants.multipleGroupList.contains(getItem(position))){//check
							Constants.multipleGroupList.remove(getItem(position));//delete
						}

						// Redraws so the removed group's row disappears and later rows shift up.
						notifyDataSetChanged();
					}
				});
			}else{
				((View) listItemView.imageDelete.getParent()).setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		/**
		 * View holder cached in each row's tag to avoid repeated findViewById calls.
		 */
		public final class ListItemView{
			public ImageButton imageGroup;
			public ImageButton imageDelete;
			public TextView title;

		}
	}
}
