/*
 * Lists every known device from Constants.groupMapList so the user can pick up to four before
 * moving on to SensoMenuActivity. The picks are collected in Constants.sensoSelectList, which is
 * cleared when the screen is created and checked by the next button. Rows are shown by
 * DeviceListAdapter in mode 4 with all checkbox flags reset.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.adapter.DeviceListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SensoGroupActivity extends Activity {

	private static final String TAG = "Senso group";
	private ImageButton backImageButton;
	private ListView deviceListView;
	private Button nextButton;
	private DeviceListAdapter deviceListAdapter;

	List<Map<String, Object>> deviceList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.senso_group);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);


		// Cleared before the list is built so picks from an earlier visit never carry into this
		// one.
		Constants.sensoSelectList.clear();

		findViewsById();

		setOnClickListener();

		if(deviceList.size()>0){
			deviceList.clear();
		}
		// The maps are the shared objects from Constants.groupMapList, so the flag reset below
		// changes them there too.
		deviceList.addAll(Constants.groupMapList);
		if(deviceList.size()!=0){
			for (Map<String, Object> map : deviceList) {
				// Starts every row unchecked to agree with the emptied selection list.
				map.put("deviceCheckBox", false);

			}
		}
		deviceListAdapter = new DeviceListAdapter(this, deviceList, Constants.SENSO_SETTING_ACTIVITY);
		deviceListView.setAdapter(deviceListAdapter);

	}

	private void findViewsById() {

		backImageButton = (ImageButton) findViewById(R.id.sensoBackImageButton);
		deviceListView = (ListView) findViewById(R.id.sensoList);
		nextButton = (Button) findViewById(R.id.next);

	}

	private void setOnClickListener(){
		backImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SensoGroupActivity.this, MainActivity.class);
				startActivity(intent);
				// Uses the left-to-right animation pair, the reverse of the one used when moving
				// forward.
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				finish();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(Constants.sensoSelectList.isEmpty()){
					Toast.makeText(SensoGroupActivity.this, R.string.select_device_info, Toast.LENGTH_SHORT).show();
				}else{
					// Accepts 1 to 4 devices; picking 5 or more shows the limit toast and stays
					// here.
					if(Constants.sensoSelectList.size()<=4){
						Intent intent = new Intent();
						intent.setClass(SensoGroupActivity.this, SensoMenuActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
						finish();
					}else{
						Toast.makeText(SensoGroupActivity.this, R.string.device_limit_info, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

	}

	public void onBackPressed() {
		super.onBackPressed();
		// Routes the back key through the back button's handler.
		backImageButton.performClick();
	};
}
