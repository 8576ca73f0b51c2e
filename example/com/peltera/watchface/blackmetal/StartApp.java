/*
 * Runs the app end to end inside Robolectric, saves what it draws as PNG files under target/start,
 * and prints the alarms and stored values. A local weather stub starts first. Its URL goes into
 * the same preferences that WeatherService reads, so the weather check reaches the stub. Order
 * matters here: location and battery level are set before anything reads them, the wallpaper is
 * shown before the visibility toggle that redraws it, and the boot broadcast comes after the faces
 * are in use.
 */
package com.peltera.watchface.blackmetal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.blackmetal.receivers.PhoneBatteryReceiver;
import com.peltera.watchface.blackmetal.utils.PelteraData;
import com.peltera.watchface.blackmetal.widgets.ClockWidgetLarge;
import com.peltera.watchface.blackmetal.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;

import openweather.OpenWeatherServer;

/**
 * Starts the app in its host (Robolectric) and saves what it shows: not a test, run by the README's
 * start command. The host's part (services, surface, widget host, location, time) is Host's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Its url() is stored below under openWeatherUrl, which WeatherService uses instead of the
        // resource default.
        OpenWeatherServer server = new OpenWeatherServer(0, Path.of("stubs/openweather/observations.csv")).start();
        Host host = new Host();
        // What the settings screen would set.
        host.prefs.edit().putBoolean("isWeatherSwitch", true).putBoolean("isPhoneSwitch", true).putBoolean("isWatchSwitch", true)
                .putBoolean("isDateSwitch", true).putInt("widgetImage", 3).putBoolean("isCelciusRadio", true)
                .putString("openWeatherUrl", server.url()).putString("openWeatherApiKey", "start-key").commit();
        // WeatherService takes the last known location from the first enabled provider that has
        // one; without a location the check stores nothing.
        host.setLocation(59.9, 10.7);
        // The phone battery alarm reads this capacity and stores it as "87%" under phoneBattery,
        // which is printed at the end.
        shadowOf((BatteryManager) host.app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87);

        File out = new File("target/start");
        // FileOutputStream does not create missing folders, so the folder is made before the first
        // save.
        out.mkdirs();
        // 1080 by 2340 pixels is the configured 360dp by 780dp at xxhdpi, three pixels per dp.
        WallpaperService.Engine engine = host.showWallpaper(1080, 2340);
        host.fire(host.alarmFor(PhoneBatteryReceiver.class));
        // The weather check set resetLiveWallpaper: the next visible change rebuilds the face.
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        // Lets queued main-thread work, such as the redraw after the toggle, run before the
        // surface is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        save(host.surface, new File(out, "wallpaper.png"));

        int large = host.placeWidget(ClockWidgetLarge.class);
        int small = host.placeWidget(ClockWidgetSmall.class);
        save(host.widgetImage(large), new File(out, "widget_large.png"));
        save(host.widgetImage(small), new File(out, "widget_small.png"));

        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Intervals are printed in whole minutes by integer division: 2700000 ms prints 45 and
        // 300000 ms prints 5.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            System.out.println("alarm: " + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName()
                    + " every " + alarm.getIntervalMs() / 60000 + " min");
        }
        PelteraData data = new PelteraData(host.app, "data", "YOUR_DATA_PASSWORD");
        System.out.println("weather: " + data.getInt("currentTemp", 0) + "°F, condition " + data.getInt("weatherCondition", -1)
                + ", shown as " + host.prefs.getString("temp", ""));
        System.out.println("phone battery: " + host.prefs.getString("phoneBattery", ""));
        server.stop();
    }

    /**
     * The stream is closed even if compress throws; PNG is lossless, so the quality of 100 has no
     * effect.
     */
    private static void save(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + file.getAbsolutePath());
    }
}
