/*
 * Runs queued intents one at a time on a worker thread, turning each action string into scheduling
 * or cancelling a repeating alarm. The weather alarm broadcasts to AlarmReceiver and the phone
 * battery alarm to PhoneBatteryReceiver. The preference flags "isWeatherAlarm" and
 * "isPhoneBatteryAlarm" record whether an alarm is already set, so repeated set requests do
 * nothing until a cancel or BootReceiver clears the flag. Callers start it with
 * startForegroundService, so onCreate posts a notification before any intent is handled.
 */
package com.peltera.watchface.blackmetal.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.blackmetal.R;
import com.peltera.watchface.blackmetal.receivers.AlarmReceiver;
import com.peltera.watchface.blackmetal.receivers.PhoneBatteryReceiver;
import com.peltera.watchface.blackmetal.utils.Utils;

public class AlarmService extends IntentService {

    private final String TAG = "AlarmService";

    private final long TWO_MINUTES = 120000;
    private final String SHARED_PREF_NAME = "BlackMetal_Prefs";
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    private AlarmManager alarmManager;
    private PendingIntent alarmPendingIntent;

    public AlarmService() {
        super(AlarmService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification is shown in onCreate so it is up before the first intent is
        // handled.
        Notification notification = Utils.createNotification(getApplicationContext(), "notificationChannelWeather", getString(R.string.updating_weather), getString(R.string.updating_weather_conditions), false, R.drawable.ic_nav_notifications);
        Utils.displayForegroundServiceNotification(this, 10007, notification);

        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = "";
        if(intent != null){
            action = intent.getAction();
        }
        // Any other action, including an empty one, falls through and does nothing.
        if (action.equals("SetWeatherAlarm"))
            setWeatherAlarm();
        else if (action.equals("CancelWeatherAlarm"))
            cancelWeatherAlarm();
        else if (action.equals("SetPhoneBatteryAlarm"))
            setPhoneBatteryAlarm();
        else if (action.equals("CancelPhoneBatteryAlarm"))
            cancelPhoneBatteryAlarm();

    }

    public void setWeatherAlarm(){
        Log.d(TAG, "setWeatherAlarm()");
        // All three conditions must hold: the user's switch is on, the face is active, and no
        // weather alarm is recorded yet.
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            if (Utils.isFaceActive(sharedPrefs)){
                if (!sharedPrefs.getBoolean("isWeatherAlarm", false)) {
                    alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                    Intent alarmIntent = new Intent(this, AlarmReceiver.class);
                    alarmIntent.setAction("");
                    alarmIntent.setPackage(getApplicationContext().getPackageName());
                    // Request code 0 plus an explicit component and package identify this
                    // PendingIntent. AlarmManager only cancels an alarm when it is given a
                    // matching intent.
                    alarmPendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                    // RTC alarms do not wake the device; they fire on the next wake. The repeat
                    // interval of 2,700,000 ms is 45 minutes.
                    alarmManager.setRepeating(AlarmManager.RTC, 2700000L, 2700000L, alarmPendingIntent);
                    // Recording the flag after scheduling is what makes a second SetWeatherAlarm
                    // request a no-op.
                    prefEditor.putBoolean("isWeatherAlarm", true).commit();
                    Log.d(TAG, "AlarmService: weather Alarm Set");
                }
            }
        }
        // Reached on every path, whether or not an alarm was set.
        shutdown();
    }

    public void cancelWeatherAlarm(){
        Log.d(TAG, "cancelWeatherAlarm()");
        Utils.cancelWeatherAlarm(getApplicationContext());
        shutdown();
    }

    public void setPhoneBatteryAlarm(){
        Log.d(TAG, "setPhoneBatteryAlarm()");
        if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {
            Log.d(TAG, "setPhoneBatteryAlarm() 2");
            // Unlike the weather alarm, this one does not check whether the face is active.
            if (!sharedPrefs.getBoolean("isPhoneBatteryAlarm", false)) {
                Log.d(TAG, "setPhoneBatteryAlarm() 3");
                alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(this, PhoneBatteryReceiver.class);
                alarmIntent.setAction("");
                alarmIntent.setPackage(getApplicationContext().getPackageName());
                alarmPendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
                // The first trigger is now, then every 300,000 ms, which is 5 minutes.
                alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 300000L, alarmPendingIntent);
                prefEditor.putBoolean("isPhoneBatteryAlarm", true).commit();
                Log.d(TAG, "AlarmService: Phone battery alarm set");
            }
        }
        shutdown();
    }

    public void cancelPhoneBatteryAlarm(){
        Log.d(TAG, "cancelPhoneBatteryAlarm: ");
        // Rebuilds the exact intent used in setPhoneBatteryAlarm (same receiver class, empty
        // action, package, request code 0) so AlarmManager matches and removes the scheduled
        // alarm.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            Intent alarmIntent = new Intent(this, PhoneBatteryReceiver.class);
            alarmIntent.setAction("");
            alarmIntent.setPackage(getApplicationContext().getPackageName());
            alarmPendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
            try {
                alarmManager.cancel(alarmPendingIntent);
            } catch (Exception e) {
                Log.e(TAG, "AlarmManager update was not canceled. " + e.toString());
            }
            // The flag is cleared even when cancel threw, so a later set request will schedule
            // again.
            prefEditor.putBoolean("isPhoneBatteryAlarm", false).commit();
            Log.d(TAG, "AlarmService: Phone Battery Alarm Canceled");
        }
    }

    private void shutdown() {
        Log.d(TAG, "shutdown()");
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }
}
