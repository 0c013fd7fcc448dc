/*
 * Splash screen that restores the app's saved lists into the static fields of Constants, then
 * opens MainActivity after three seconds. Each list is stored in the "listCache" preferences as a
 * Base64 string of a serialized object. getList turns one key back into a list, and a key that is
 * absent or cannot be read leaves a new empty list instead. All loading happens in onCreate before
 * the delayed switch is queued, so every list has been set to a non-null value by the time
 * MainActivity starts.
 */
package com.dalrelin.gunilamppro.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.model.AlarmGroup;
import com.dalrelin.gunilamppro.model.BlueToothDevice;
import com.dalrelin.gunilamppro.model.ClapModel;
import com.dalrelin.gunilamppro.model.MultipleGroup;
import com.dalrelin.gunilamppro.model.VariousGroup;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IndexActivity extends Activity {
	private int versionCode;
	
	/**
	 * Delay in milliseconds before the splash is left.
	 */
	private static final int GOTO_MAIN_ACTIVITY_TIMES = 3000;
	private final Handler handler = new Handler();

	/**
	 * Each key is read and deserialized twice, once for the null check and once for the value
	 * kept. The casts are unchecked: getList only checks that the object is a List, so element
	 * types are not verified here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		if (getList("multipleList_mk2") != null) {
			Constants.multipleGroupList = (List<MultipleGroup>) getList("multipleList_mk2");
			Log.i("multiple","multiple group list="+Constants.multipleGroupList);
		} else {
			Constants.multipleGroupList = new ArrayList<MultipleGroup>();
		}
		if (getList("multipleSelect_mk2") != null) {
			Constants.multipleMapeList = (List<Map<String, Object>>) getList("multipleSelect_mk2");
			Log.i("multiple","multiple select list="+Constants.multipleMapeList);
		} else {
			Constants.multipleMapeList = new ArrayList<Map<String, Object>>();
		}
		
		if (getList("alarmList") != null) {
			Constants.alarmGroupList = (List<AlarmGroup>) getList("alarmList");
		} else {
			Constants.alarmGroupList = new ArrayList<AlarmGroup>();
		}
		if (getList("alarmSelect") != null) {
			Constants.alarmMapList = (List<Map<String, Object>>) getList("alarmSelect");
		} else {
			Constants.alarmMapList = new ArrayList<Map<String, Object>>();
		}
		
		if (getList("variousList") != null) {
			Constants.variousGroupList = (List<VariousGroup>) getList("variousList");
		} else {
			Constants.variousGroupList = new ArrayList<VariousGroup>();
		}
		if (getList("variousSelect") != null) {
			Constants.variousMapList = (List<Map<String, Object>>) getList("variousSelect");
		} else {
			Constants.variousMapList = new ArrayList<Map<String, Object>>();
		}
		if (getList("allDeviceList") != null) {
			Constants.allDeviceList = (List<BlueToothDevice>) getList("allDeviceList");
		} else {
			Constants.allDeviceList = new ArrayList<BlueToothDevice>();
		}
		if(getList("clapDetectSetList") != null){
			Constants.clapSetList = (List<ClapModel>) getList("clapDetectSetList");
		} else {
			Constants.clapSetList = new ArrayList<ClapModel>();
		}
		// The handler posts on the main thread; finish() follows so back does not return to the
		// splash. Leaving the splash first removes the post in onDestroy.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				/* Start MainActivity */
				changeActivity();
				/* finish current Activity */
				finish();
			}
		}, GOTO_MAIN_ACTIVITY_TIMES); // wait GOTO_MAIN_ACTIVITY_TIMES milliseconds before the main screen
	}

	private void changeActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	/**
	 * 列表缓存
	 */
	public List<?> getList(String key) {
		// Returns null when the key is missing or holds an empty string, or when reading it as a
		// List throws; the exception is printed and not passed on.
		List<?> dataList = null;
		SharedPreferences sp = getSharedPreferences("listCache", Context.MODE_PRIVATE);
		String userBase64 = sp.getString(key, null);
		if ((userBase64 != null) && (!"".equals(userBase64))) {
			byte[] usersByte = Base64.decode(userBase64.getBytes(), Base64.NO_PADDING);
			ByteArrayInputStream bais = new ByteArrayInputStream(usersByte);
			try {
				ObjectInputStream bis = new ObjectInputStream(bais);
				dataList = (List<?>) bis.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return dataList;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
