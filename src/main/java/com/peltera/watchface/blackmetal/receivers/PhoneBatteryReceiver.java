/*
 * Reads the phone's battery charge when its broadcast arrives and compares it with the last value
 * stored in shared preferences. Only on a change does it store the new value and push it to the
 * watch as an urgent data item on the "/watch_face_config" path. onReceive must run first, since
 * it sets the static preference fields that checkBattery and syncData read.
 */
package com.peltera.watchface.blackmetal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.util.Log;

import com.peltera.watchface.blackmetal.utils.Utils;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

public class PhoneBatteryReceiver extends BroadcastReceiver {

    private final String TAG = "PhoneBatteryReceiver";

    private final String SHARED_PREF_NAME = "BlackMetal_Prefs";
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;

    /**
     * The counter belongs to this instance, so the first syncData call on a fresh instance sends
     * id 1.
     */
    private int messageIncrement = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: ");

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        checkBattery(context);
    }

    private void checkBattery(Context context){
        Log.d(TAG, "checkBattery: ");
        String storedBattery = sharedPrefs.getString("phoneBattery", "");
        String newBattery = getBatteryPercentage(context);
        // The comparison is on strings such as "87%". On a first run nothing is stored and the
        // empty default differs, so that run always syncs.
        if (!storedBattery.equals(newBattery)){
            prefEditor.putString("phoneBattery", newBattery).commit();
            syncData(context);
        }
    }

    public static String getBatteryPercentage(Context context){
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

        // A capacity of 87 yields "87%", the format that is both stored and sent.
        return batLevel + "%";
    }

    public void syncData(Context context){
        final PutDataMapRequest putRequest = PutDataMapRequest.create("/watch_face_config");

        final DataMap map = putRequest.getDataMap();
        // A new id on each call makes the item's content differ from the previous put.
        map.putInt("id", ++messageIncrement);
        map.putInt("type", 0);
        map.putString("phoneBattery", sharedPrefs.getString("phoneBattery", ""));

        // setUrgent asks the data layer to deliver without its usual batching delay.
        final PutDataRequest request = putRequest.asPutDataRequest().setUrgent();
        Utils.sendDataToWatch(request, context);
    }
}
