/*
 * Serves as the app's main menu. onCreate stores screen metrics in Constants, wires six image
 * buttons that each open another screen and close this one, and sets up a language spinner. The
 * chosen language index is kept in this activity's own preferences and applied by updating the
 * resource configuration and restarting the activity. isNowLanguage ties onCreate to the spinner
 * listener, so the selection made at startup is not taken as a new user choice. A second back
 * press within two seconds serializes the shared lists in Constants into the "listCache"
 * preferences and then finishes.
 */
package com.dalrelin.gunilamppro.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalrelin.gunilamppro.Constants;
import com.dalrelin.gunilamppro.R;
import com.dalrelin.gunilamppro.utils.ScreenUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements View.OnClickListener {

    private ImageButton deviceManagement1;
    private ImageButton singleControl1;
    private ImageButton multipleControl;
    private ImageButton alarmClock;
    private ImageButton variousMode;
    private ImageButton sensoButton;

    private Context context;

    /**
     * Set by the first back press and cleared by messagehandler two seconds later; a back press
     * while it is true saves the lists and exits.
     */
    private Boolean isExit = false;

    /**
     * The "listCache" store that saveList writes to, separate from the per-activity preferences
     * that hold the language index.
     */
    private SharedPreferences preferences;

    private Locale locale = null;
    private ArrayAdapter<String> adapter;
    private Spinner spinner;
    /**
     * Index into languageNames, 0 to 4, in the same order as the setLocale switch and
     * currentLanguageCheck; 0 (English) is the default.
     */
    private int mNowLanguage = 0;
    /**
     * True when the saved index already matches the running locale, which tells the spinner
     * listener to ignore its next selection callback instead of restarting the activity.
     */
    private boolean isNowLanguage = false;
    private static final String[] languageNames = {"English",
            "繁體中文", "简体中文", "Polish", "Italian"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // initial app
        preferences = this.getSharedPreferences("listCache", MODE_PRIVATE);

        // These screen metrics are stored in static Constants fields so other screens can read
        // them without measuring again.
        Constants.screenSize = ScreenUtils.screenSize(getWindowManager());
        Constants.screenDpi = ScreenUtils.screenDpi(getWindowManager());
        Constants.screenSizeInch = ScreenUtils.screenSizeInch(getWindowManager());

        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

        deviceManagement1 = (ImageButton) findViewById(R.id.device_management_1);
        deviceManagement1.setOnClickListener(this);
        singleControl1 = (ImageButton) findViewById(R.id.single_control_1);
        singleControl1.setOnClickListener(this);
        multipleControl = (ImageButton) findViewById(R.id.multiple_control);
        multipleControl.setOnClickListener(this);
        alarmClock = (ImageButton) findViewById(R.id.alarm_clock_1);
        alarmClock.setOnClickListener(this);
        variousMode = (ImageButton) findViewById(R.id.various_mode_1);
        variousMode.setOnClickListener(this);
        sensoButton = (ImageButton) findViewById(R.id.senso_start);
        sensoButton.setOnClickListener(this);

        spinner = (Spinner) findViewById(R.id.language_spinner);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, languageNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        Locale currentLocale = getResources().getConfiguration().locale;

        restoreLanguage();

        // Compares the saved index with the index of the running locale. For example, a saved 1
        // and a locale of "zh_TW" both give 1, so the spinner is set and no restart happens. A
        // locale that is not one of the five listed also maps to 0, so it counts as a match for a
        // saved 0.
        if (mNowLanguage == currentLanguageCheck(currentLocale.toString())) {
            Log.i("tag", "now language is true");
            isNowLanguage = true;
            spinner.setSelection(mNowLanguage);

            // The location permission is requested only in the matching branch; on a mismatch the
            // activity restarts with the saved locale, and the new instance reaches this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkForPermission();
            }

        } else {
            Log.i("tag", "now language is false");
            isNowLanguage = false;
        }

        // The listener is attached after the first setSelection, and because isNowLanguage is
        // true, its first callback is ignored.
        spinner.setOnItemSelectedListener(new SpinnerSelectedListener());

        //initialized for locale status
        if (!isNowLanguage) {
            // In the mismatch case, the listener sees isNowLanguage false and applies the saved
            // index. For example, a saved 3 on an "en_US" device leads to setLocale("pl", "PL"),
            // which saves the index and restarts the activity.
            spinner.setSelection(mNowLanguage, true);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void checkForPermission() {

        // Android M Permission check
        Log.i("xxx", " check for permission");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 routes the answer to the matching case in
                // onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // An empty result array arrives when the request is cancelled; it counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("scan activity", "coarse location permission granted");
                } else {
                    // A refusal only shows an informational dialog; the app carries on without the
                    // permission.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });
                    builder.show();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each button id selects a target activity; after starting it, this menu finishes so it is
        // not left on the back stack.
        Intent intent = null;
        if (v.getId() == R.id.device_management_1) {
            intent = new Intent(this, DeviceManagementActivity.class);
        } else if (v.getId() == R.id.single_control_1) {
            intent = new Intent(this, SingleControlActivity.class);
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

        } else if (v.getId() == R.id.multiple_control) {
            intent = new Intent(this, MultipleGroupActivity.class);
        } else if (v.getId() == R.id.alarm_clock_1) {
            intent = new Intent(this, AlarmGroupActivity.class);
        } else if (v.getId() == R.id.various_mode_1) {
            intent = new Intent(this, VariousGroupActivity.class);
        } else if (v.getId() == R.id.senso_start) {
            intent = new Intent(this, SensoGroupActivity.class);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
        finish();
    }

    //restore and save language
    private void saveLanguage() {
        // getPreferences uses a file that belongs to this activity, not the "listCache" store.
        SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = activityPrefs.edit();
        editor.putInt("now_language", mNowLanguage);
        Log.i("tag", "save now language = " + mNowLanguage);
        editor.commit();
    }

    private void restoreLanguage() {
        SharedPreferences activityPrefs = this.getPreferences(MODE_PRIVATE);
        // Returns 0 (English) when no index has been saved yet.
        mNowLanguage = activityPrefs.getInt("now_language", 0);
        Log.i("tag", "restore now language = " + mNowLanguage);

    }

    @Override
    public void onBackPressed() {

        // The first back press arms exit for two seconds, after which messagehandler clears it.
        if (!isExit) {
            isExit = true;
            // Message 0 reaches messagehandler after 2000 ms and disarms the exit.
            messagehandler.sendEmptyMessageDelayed(0, 2000);
            Toast.makeText(getApplicationContext(), "touch again", Toast.LENGTH_SHORT).show();

        } else {
            // Each list is saved under a fixed key, and any code that loads these lists must use
            // the same key strings.
            saveList(Constants.multipleGroupList, "multipleList_mk2");
            saveList(Constants.multipleMapeList, "multipleSelect_mk2");
            saveList(Constants.alarmGroupList, "alarmList");
            saveList(Constants.alarmMapList, "alarmSelect");
            saveList(Constants.variousGroupList, "variousList");
            saveList(Constants.variousMapList, "variousSelect");
            saveList(Constants.allDeviceList, "allDeviceList");
            saveList(Constants.isInstalled, "isinstallIndex");
            finish();
        }

    }

    /**
     * Serializes the list with Java serialization, Base64-encodes it without padding, and stores
     * it under key in the listCache preferences. IO errors are only logged.
     */
    public void saveList(List<?> list, String key) {
        ByteArrayOutputStream toByte = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(toByte);
            oos.writeObject(list);
            // The Base64 flags include NO_PADDING but not NO_WRAP, so the stored text has no
            // trailing '=' but keeps line breaks, and the decoder must accept both.
            String listBase64 = new String(Base64.encode(toByte.toByteArray(),
                    Base64.NO_PADDING));
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, listBase64);
            // commit writes synchronously, so every list is stored before finish runs in
            // onBackPressed.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Handler messagehandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Clearing the flag means the next back press only arms the exit again.
            isExit = false;
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {

            // Ignores the single callback caused by the startup selection and clears the flag, so
            // later choices take effect.
            if (isNowLanguage == true) {
                isNowLanguage = false;
            } else {
                // Stored before setLocale because setLocale calls saveLanguage first, which
                // persists this field.
                mNowLanguage = position;
                switch (position) {
                    case 0:
                        setLocale("en", "US");
                        break;
                    case 1:
                        setLocale("zh", "TW");
                        break;
                    case 2:
                        setLocale("zh", "CN");
                        break;
                    case 3:
                        setLocale("pl", "PL");
                        break;
                    case 4:
                        setLocale("it", "IT");
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Matches Locale.toString output of the form language_COUNTRY; any other string, such as
     * "en_GB", falls through to 0.
     */
    private int currentLanguageCheck(String mLanguage) {

        int i = 0;

        if (mLanguage.equals("en_US"))
            i = 0;
        else if (mLanguage.equals("zh_TW"))
            i = 1;
        else if (mLanguage.equals("zh_CN"))
            i = 2;
        else if (mLanguage.equals("pl_PL"))
            i = 3;
        else if (mLanguage.equals("it_IT"))
            i = 4;

        return i;
    }

    public void setLocale(String lang, String country) {

        // Saving comes first so the restarted activity restores the new index and finds that it
        // matches its locale.
        saveLanguage();
        locale = new Locale(lang, country);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        // Updating the configuration changes the app's resources, and restarting MainActivity
        // redraws the screen with the new language's strings.
        res.updateConfiguration(conf, dm);

        Intent refresh = new Intent(this, MainActivity.class);
        startActivity(refresh);
        finish();
    }

    /**
     * The request code sent with the location permission request and checked in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;
}
