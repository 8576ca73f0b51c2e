/*
 * Keeps the "isSmallWidgetActive" flag in the "BlackMetal_Prefs" preferences in step with the
 * small widget's placement, and starts or stops the refresh and weather services through Utils.
 * Every callback fetches the preferences, commits the flag, and only then hands those preferences
 * to Utils. The weather service starts on enable only if "isWeatherSwitch" is true, and on disable
 * it stops, with its alarm cancelled, only if Utils.isFaceActive returns false.
 */
package com.peltera.watchface.blackmetal.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.blackmetal.utils.PelteraData;
import com.peltera.watchface.blackmetal.utils.Utils;

public class ClockWidgetSmall extends AppWidgetProvider {
    final private String TAG = "ClockWidgetSmall";
    static final String UPDATE_TIME = "com.peltera.watchface.blackmetal.WIDGET_UPDATE";

    private static final String SHARED_PREF_NAME = "BlackMetal_Prefs";
    /**
     * Static and therefore shared by all instances of this class, and every callback reassigns
     * both fields before use.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG, "onEnabled()");
        super.onEnabled(context);
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit stores the value synchronously, so the flag is already saved when updateWidgets
        // and the service calls receive sharedPrefs.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_KEY!");
        Utils.refreshServiceAction(context, "Start");
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
        }
        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG, "onDisabled()");
        super.onDisabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Set false before the isFaceActive check below, which alone decides whether the weather
        // service is stopped.
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "PLACEHOLDER_KEY!");
        Utils.refreshServiceAction(context.getApplicationContext(), "");

        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate()");

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // onUpdate sets the flag true again as well, so it holds true after any update, not only
        // after onEnabled.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();
        Utils.updateWidgets(context, sharedPrefs);
    }
}
