/*
 * Turns "Start" and "CheckWeather" intents into weather fetches, handling them one at a time on
 * IntentService's worker thread. onCreate opens the preferences and the "data" store that
 * checkWeather writes to. A successful fetch stores the temperature, condition and check time,
 * then redraws the widgets and flags the wallpaper to rebuild. Notification id 10008 differs from
 * SyncService's 10009, so both notifications can show at once.
 */
package com.peltera.watchface.blackmetal.services;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.peltera.watchface.blackmetal.R;
import com.peltera.watchface.blackmetal.utils.PelteraData;
import com.peltera.watchface.blackmetal.utils.Utils;
import com.peltera.watchface.blackmetal.weather.OpenWeather.ConvertCondition;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Checks the current weather at the device's last known location, on a worker thread. Like
 * AlarmService it goes to the foreground, because it is started with startForegroundService.
 */
public class WeatherService extends IntentService {

    private final String TAG = "WeatherService";

    private final String SHARED_PREF_NAME = "BlackMetal_Prefs";
    private SharedPreferences sharedPrefs;
    private PelteraData pelteraData;

    public WeatherService() {
        super(WeatherService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification notification = Utils.createNotification(getApplicationContext(), "notificationChannelWeather", getString(R.string.updating_weather), getString(R.string.updating_weather_conditions), false, R.drawable.ic_nav_notifications);
        Utils.displayForegroundServiceNotification(this, 10008, notification);

        sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        pelteraData = new PelteraData(getApplicationContext(), "data", "YOUR_DATA_PASSWORD");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The platform may pass null when it restarts the service, and then there is nothing to
        // act on.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("Start".equals(action)) {
            // Arming does not depend on timeToCheck, so a "Start" whose check is not yet due still
            // sets the alarm.
            Utils.alarmServiceAction(this, "SetWeatherAlarm");
        }
        // A missing extra reads as false, so only intents carrying true, such as those built by
        // Utils.weatherServiceAction, cause a fetch.
        if (("Start".equals(action) || "CheckWeather".equals(action)) && intent.getBooleanExtra("timeToCheck", false)) {
            checkWeather();
        }
    }

    /**
     * One call of OpenWeather's current weather in imperial units. The temperature is stored in
     * °F and the condition mapped by ConvertCondition; on any failure nothing is stored.
     */
    private void checkWeather() {
        Location location = getLastLocation();
        if (location == null) {
            Log.d(TAG, "checkWeather: no location");
            return;
        }
        HttpURLConnection connection = null;
        try {
            // With lat 59.9 and lon 10.7 this builds
            // base?lat=59.9&lon=10.7&units=imperial&appid=key; only the key is URL-encoded.
            String url = sharedPrefs.getString("openWeatherUrl", getString(R.string.openweather_url))
                    + "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude() + "&units=imperial&appid="
                    + URLEncoder.encode(sharedPrefs.getString("openWeatherApiKey", getString(R.string.openweather_api_key)), "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A stalled connect or read ends in an IOException after 15 s, caught below, instead
            // of holding the worker thread.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A reply other than 200 returns with nothing stored, and the finally block still
            // disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "checkWeather: HTTP " + connection.getResponseCode());
                return;
            }
            JSONObject json = new JSONObject(read(connection.getInputStream()));
            // Only the first "weather" entry counts. An empty array or a missing field throws
            // JSONException, so nothing is stored.
            int condition = ConvertCondition.ConvertConditionResult(json.getJSONArray("weather").getJSONObject(0).getInt("id"));
            // Rounded to the nearest degree: 71.6 gives 72 and 71.4 gives 71.
            int temp = (int) Math.round(json.getJSONObject("main").getDouble("temp"));
            pelteraData.putInt("currentTemp", temp);
            pelteraData.putInt("weatherCondition", condition);
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
        } catch (IOException | JSONException e) {
            Log.e(TAG, "checkWeather: " + e);
            // Returning here also skips the widget redraw and the wallpaper flag below.
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Utils.updateWidgets(getApplicationContext(), sharedPrefs);
        // The wallpaper rebuilds its face on its next visible change.
        sharedPrefs.edit().putBoolean("resetLiveWallpaper", true).commit();
    }

    /**
     * Providers are tried in the order getProviders returns them, and the first non-null fix wins
     * even if another is newer. A missing location permission raises SecurityException, and the
     * method returns null.
     */
    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "getLastLocation: " + e);
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop. All bytes are decoded as UTF-8 in
        // one go, so a character split across buffers still decodes whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
