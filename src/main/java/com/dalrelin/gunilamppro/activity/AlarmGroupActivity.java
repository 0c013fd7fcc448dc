/*
 * Shows the shared alarm group list as rows, each with a colour swatch, a name and a start~end
 * time. From here the user goes to the alarm settings screen or back to the main screen. onCreate
 * finds the views, sets the listeners, clears the Constants.SETTING and CONTROL flags and binds an
 * adapter over Constants.alarmGroupList; each navigation sets one of those flags before starting
 * the next activity and finishing this one. The delete button flips isDeleteShow, which getView
 * reads to show a delete button on every row. Deleting a row drops its devices' entries from
 * Constants.alarmMapList by address and the group from Constants.alarmGroupList.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.model.AlarmGroup;
import com.dalrelin.gunilamppro.model.BlueToothDevice;

import java.util.List;

public class AlarmGroupActivity extends Activity{
	private ImageButton addGroupImageButton;
	private ImageButton deleteGroupImageButton;
	private ImageButton backImageButton;
	private static final String TAG = "BLEtest";	
	private ListView groupList;	
	private GroupNameListAdapter groupNameListAdapter;
	/**
	 * When true, every row shows its delete button and row taps are ignored; the delete button
	 * flips it.
	 */
	private boolean isDeleteShow = false;  
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_group);
		overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
		
		findViewsById();	
		setOnClickListener();
		
		// Both flags start cleared here, so on leaving only the flag set by the chosen path is
		// true: SETTING for add or back, CONTROL for a row tap.
		Constants.SETTING = false;
		Constants.CONTROL = false;
		
		
		// When the shared list is null, no adapter is attached and the list stays empty.
		if(Constants.alarmGroupList!=null){
			groupNameListAdapter=new GroupNameListAdapter(this,R.layout.alarm_group_list,Constants.alarmGroupList);
			groupList.setAdapter(groupNameListAdapter);
		}		
		
	}
	/**
	 * 通过控件id查找控件
	 */
	private void findViewsById(){
		addGroupImageButton = (ImageButton)findViewById(R.id.addAlarmImageButton);
		deleteGroupImageButton = (ImageButton)findViewById(R.id.deleteAlarmImageButton);
		backImageButton = (ImageButton)findViewById(R.id.alarmGroupBack);
		groupList = (ListView)findViewById(R.id.alarmList);		
	}
	/**
	 * view 监听事件
	 */
	private void setOnClickListener(){
		// 点击 增加按钮 监听事件
		addGroupImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				intent.setClass(AlarmGroupActivity.this, AlarmSettingActivity.class); //关联跳转到AlarmSettingActivity.class
				startActivity(intent);	
				Constants.SETTING = true;
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				finish();
			}
		});
		
		// 点击 删除按钮 监听事件
		deleteGroupImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(isDeleteShow)
					isDeleteShow = false;
				else
					isDeleteShow = true;
				
				// Rebinds the visible rows so getView shows or hides the delete buttons for the
				// new mode.
				groupNameListAdapter.notifyDataSetChanged();
			}
		});
		
		// 点击返回按钮 监听事件
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent();
				Constants.SETTING = true;
				intent.setClass(AlarmGroupActivity.this, MainActivity.class); //关联跳转到MainActivity.class
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
				finish();
			}
		});

		// 点击 ListView 监听事件
		groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            
				// In delete mode a tap on the row does nothing, so only the row delete buttons
				// act.
				if(isDeleteShow==false){
					Constants.CONTROL = true;			
					Intent newIntent = new Intent();
					newIntent.setClass(AlarmGroupActivity.this, AlarmSettingActivity.class);
					// The position is an index into Constants.alarmGroupList, because that list is
					// the adapter's data.
					newIntent.putExtra("alarmIndex", position);
					startActivity(newIntent);
					overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left); 
					finish();
				}					
			}
        });
	}
	/**
	 * 返回键监听事件
	 */
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		// super.onBackPressed finishes this activity, then the back button handler sets SETTING
		// and starts MainActivity.
		backImageButton.performClick();
	}
	
	/*
	 * 自定义 ListView 的文字内容和图片对象
	 */
	private class GroupNameListAdapter extends ArrayAdapter<AlarmGroup>{
		private  LayoutInflater listContainer;           
		private int layoutResourceId;
		private List<AlarmGroup> listItems;    
		private Context context;

		/**
		 * Keeps the list reference it is given, so changes to Constants.alarmGroupList appear
		 * after notifyDataSetChanged.
		 */
		public GroupNameListAdapter(Context context, int layoutResourceId, List<AlarmGroup> data) {
			super(context, layoutResourceId,data);
			this.context =context;
			this.listContainer=LayoutInflater.from(context);
			this.listItems=data;
			this.layoutResourceId = layoutResourceId;	
		}
		
		@Override
	    public int getCount() {
			return listItems.size();
		}
		
		@Override
	    public AlarmGroup getItem(int position) {
			return listItems.get(position);
		}
		
		@Override
	    public long getItemId(int position) {
			// Every row gets id 0, so callers must use the position.
			return 0;
		}
		    
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final ListItemView  listItemView;
			
	        // A new row is inflated once and its child views are cached in the tag; a recycled row
	        // reuses them.
	        if (convertView == null) {	        	
	        	listItemView = new ListItemView();
				convertView = listContainer.inflate(layoutResourceId, parent,false);	            
				listItemView.imageGroup = (ImageView) convertView.findViewById(R.id.alarm_group_view);
				listItemView.imageDelete=(ImageButton)convertView.findViewById(R.id.alarmDeleteImageButton);
				listItemView.title = (TextView) convertView.findViewById(R.id.alarmNameTextView); 
				listItemView.time = (TextView) convertView.findViewById(R.id.alarmTimeTextView);                
				convertView.setTag(listItemView); 
	        } 
	        else {
	        	listItemView = (ListItemView)convertView.getTag();
	        }

	        listItemView.title.setText(listItems.get(position).getGroupName());
	        // mutate() gives this row its own drawable state, so setting its colour does not
	        // recolour other rows that share the background resource.
	        GradientDrawable drawable = (GradientDrawable)listItemView.imageGroup.getBackground().mutate();
	        		
			AlarmGroup alarmGroup =listItems.get(position);
			// A colour of 0 is treated as unset and drawn white.
			if(alarmGroup.getColor()==0)//无颜色值
				drawable.setColor(Color.WHITE);
			else
				drawable.setColor(alarmGroup.getColor());
			
			int startHourTime = listItems.get(position).getStartHourTime();
			int startMinuteTime = listItems.get(position).getStartMinuteTime();
			int endHourTime = listItems.get(position).getEndHourTime();
			int endMinuteTime = listItems.get(position).getEndMinuteTime();
			
			// For example, 7, 5, 18 and 30 give "07:05~18:30".
			String startTime=String.format("%02d", startHourTime)+":"+String.format("%02d", startMinuteTime)+"~"
									+String.format("%02d", endHourTime)+":"+String.format("%02d", endMinuteTime);
			
			listItemView.time.setText(startTime);

			if(isDeleteShow){
				((View) listItemView.imageDelete.getParent()).setVisibility(View.VISIBLE);
				// The listener is set again on each bind, so a recycled row deletes the group at
				// its current position.
				listItemView.imageDelete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						List<BlueToothDevice> groupModelList =getItem(position).getBlueToothDeviceList();
						for(BlueToothDevice device:groupModelList){
							// After a removal, i-- keeps the index on the entry that shifted down.
							// Removing index 2 of 5 moves the old index 3 to 2, and the loop
							// checks 2 again. Every entry with a matching address is removed, not
							// just the first.
							for(int i=0;i<Constants.alarmMapList.size();i++){
			        			BlueToothDevice deviceAll =(BlueToothDevice) Constants.alarmMapList.get(i).get("device");
			        			String groupModel =deviceAll.getAddress();
			        			if(device.getAddress().equals(groupModel)){     				 		
			            			Constants.alarmMapList.remove(i--);
			        			}
			        		}
	        			}
	        			
        				// Removes the group itself once its devices' entries are gone;
        				// notifyDataSetChanged then redraws the shorter list.
        				if(Constants.alarmGroupList.contains(getItem(position))){
							Constants.alarmGroupList.remove(getItem(position));
        				}
					
						notifyDataSetChanged();
					}
				});
			}
			else
				((View) listItemView.imageDelete.getParent()).setVisibility(View.INVISIBLE);
	        return convertView;
		}
		
		 /**
		  * Holds the row's child views after the first lookup, stored in the row's tag.
		  */
		 public final class ListItemView{               //自定义控件集合    
		 	public ImageView imageGroup;                   
	        public ImageButton imageDelete; 
		    public TextView title;
		    public TextView time;
		 }
	}

}
