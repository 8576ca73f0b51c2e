/*
 * Clears the stored alarm flags when its broadcast arrives. Then, only when Utils.isFaceActive
 * reports the face in use, it restarts the refresh service and asks AlarmService to reschedule
 * whichever alarms the user switched on. Clearing the flags first matters because AlarmService
 * skips scheduling while a flag is already true.
 */
package com.peltera.watchface.blackmetal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.peltera.watchface.blackmetal.services.AlarmService;
import com.peltera.watchface.blackmetal.utils.Utils;

public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "BootReceiver";

    private final String SHARED_PREF_NAME = "BlackMetal_Prefs";
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    @Override
    public void onReceive(Context context, Intent intent) {
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit() writes synchronously, so the cleared flags are stored before AlarmService reads
        // them in setWeatherAlarm and setPhoneBatteryAlarm.
        prefEditor.putBoolean("isWeatherAlarm", false).commit();
        prefEditor.putBoolean("isPhoneBatteryAlarm", false).commit();

        if (Utils.isFaceActive(sharedPrefs)){
            Utils.refreshServiceAction(context, "Start");
            Log.d(TAG, "SyncService Started from BootReceiver");

            // Each enabled switch gets its own AlarmService start, and the action string picks the
            // branch in onHandleIntent. startForegroundService obliges the service to show a
            // foreground notification, which its onCreate does.
            if (sharedPrefs.getBoolean("isWeatherSwitch", false)){
                Intent weatherServiceIntent = new Intent(context, AlarmService.class);
                weatherServiceIntent.setAction("SetWeatherAlarm");
                ContextCompat.startForegroundService(context, weatherServiceIntent);
                Log.d(TAG, "AlarmService Started from BootReceiver");
            }

            if (sharedPrefs.getBoolean("isPhoneSwitch", false)){
                Intent powerServiceIntent = new Intent(context, AlarmService.class);
                powerServiceIntent.setAction("SetPhoneBatteryAlarm");
                ContextCompat.startForegroundService(context, powerServiceIntent);
                Log.d(TAG, "AlarmService Started from BootReceiver");
            }
        }
    }
}
