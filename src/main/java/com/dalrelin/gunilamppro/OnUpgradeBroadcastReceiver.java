/*
 * Logs the action and data of each received broadcast. When the action string equals the
 * platform's package-replaced value for this app, it sets isReplace to true; nothing in this class
 * ever resets it.
 */
package com.dalrelin.gunilamppro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class OnUpgradeBroadcastReceiver extends BroadcastReceiver {
	public boolean isReplace = false;
	//判断更新的action
	private static final String ACTION_PACKAGE_REPLACED="android.intent.action.MY_PACKAGE_REPLACED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    Uri data = intent.getData();

	    Log.d("upgrade", "Action: " + intent.getAction());
	   
	    Log.d("upgrade", "The DATA: " + data);
	 
	    if(action.equals(ACTION_PACKAGE_REPLACED))
	    {
	        isReplace=true;
	        Log.i("replace", "replace="+isReplace);
	    }
	}

}
