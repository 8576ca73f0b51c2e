/*
 * Keeps the clock widgets current while a face is in use. A receiver registered at runtime redraws
 * them on each minute tick, and every start re-arms the phone battery alarm when its switch is on.
 * The service is started with startForegroundService, so onCreate goes to the foreground first.
 */
package com.peltera.watchface.blackmetal.services;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.peltera.watchface.blackmetal.R;
import com.peltera.watchface.blackmetal.utils.Utils;

/**
 * Runs while a face is active: redraws the clock widgets on the system's minute tick and keeps the
 * phone battery alarm set while `isPhoneSwitch` is on.
 */
public class SyncService extends Service {

    private final String TAG = "SyncService";

    private final String SHARED_PREF_NAME = "BlackMetal_Prefs";
    private SharedPreferences sharedPrefs;

    private final BroadcastReceiver minuteTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // sharedPrefs is assigned in onCreate before this receiver is registered, so it is set
            // by the time a tick arrives.
            Utils.updateWidgets(context, sharedPrefs);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = Utils.createNotification(getApplicationContext(), "notificationChannelSync", getString(R.string.app_name), getString(R.string.keeping_watch_current), false, R.drawable.ic_nav_notifications);
        Utils.displayForegroundServiceNotification(this, 10009, notification);

        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        // ACTION_TIME_TICK is delivered only to receivers registered at runtime, never to ones
        // declared in the manifest.
        registerReceiver(minuteTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // Runs on every start, including a sticky restart, so the alarm is set again each time.
        if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {
            Utils.alarmServiceAction(this, "SetPhoneBatteryAlarm");
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        unregisterReceiver(minuteTickReceiver);
        // A widget or the wallpaper may still need the battery level, so the alarm is cancelled
        // only once no face is active.
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.alarmServiceAction(this, "CancelPhoneBatteryAlarm");
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
