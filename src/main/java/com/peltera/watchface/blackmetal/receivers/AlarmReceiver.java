/*
 * On each alarm broadcast, asks the weather service to run its "CheckWeather" action, passing
 * Utils.timeToCheck's verdict on the stored "weatherLastChecked" value against a window of
 * 2,700,000 ms (45 minutes). That is the same interval AlarmService repeats this alarm at.
 */
package com.peltera.watchface.blackmetal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.peltera.watchface.blackmetal.utils.PelteraData;
import com.peltera.watchface.blackmetal.utils.Utils;

public class AlarmReceiver extends BroadcastReceiver {

    private final String TAG = "AlarmReceiver";
    private PelteraData pelteraData;

    @Override
    public void onReceive(Context context, Intent intent) {
        pelteraData = new PelteraData(context, "data", "YOUR_DATA_PASSWORD");

        Utils.weatherServiceAction(context, "CheckWeather", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
        Log.d(TAG, "WeatherService Started from AlarmReceiver");
    }
}
