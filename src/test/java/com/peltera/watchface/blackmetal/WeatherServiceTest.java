/*
 * Runs the weather fetch end to end against OpenWeatherServer on a local port. Placing a large
 * widget or firing the AlarmReceiver alarm makes the app read the last known location and call the
 * server. The app then stores the temperature and condition through PelteraData and redraws the
 * widget. Stored temperatures stay in Fahrenheit; the Celsius setting only changes the text shown.
 * A check shortly after the last one fetches nothing.
 */
package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;

import com.peltera.watchface.blackmetal.receivers.AlarmReceiver;
import com.peltera.watchface.blackmetal.utils.PelteraData;
import com.peltera.watchface.blackmetal.widgets.ClockWidgetLarge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;

import openweather.OpenWeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    private OpenWeatherServer server;
    private Host host;
    private PelteraData data;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() gives the port actually bound.
        server = new OpenWeatherServer(0, Path.of("stubs/openweather/observations.csv")).start();
        host = new Host();
        data = new PelteraData(host.app, "data", "PLACEHOLDER_KEY!");
        // The app starts in Fahrenheit, pointed at the local server and given a non-empty key.
        host.prefs.edit().putBoolean("isWeatherSwitch", true).putBoolean("isCelciusRadio", false)
                .putString("openWeatherUrl", server.url()).putString("openWeatherApiKey", "test-key").commit();
    }

    @After
    public void tearDown() {
        // Frees the port after each test.
        server.stop();
    }

    @Test
    public void checkStoresNearestObservationAndWidgetShowsIt() throws Exception {
        host.setLocation(38.7, -9.1);
        int id = host.placeWidget(ClockWidgetLarge.class);

        // Placing the widget triggered a check at once: the stored values and the scheduled
        // AlarmReceiver alarm come from that first check.
        assertEquals(63, data.getInt("currentTemp", 0));
        assertEquals(32, data.getInt("weatherCondition", -1));
        assertNotNull(host.alarmFor(AlarmReceiver.class));
        assertEquals("63°", host.prefs.getString("temp", ""));

        // Celsius, at the other observation: an explicit check, once the last one is 45 minutes old.
        host.prefs.edit().putBoolean("isCelciusRadio", true).commit();
        host.setLocation(60.0, 11.0);
        // 2700000 ms is 45 minutes, so the next check is due.
        data.putLong("weatherLastChecked", System.currentTimeMillis() - 2700000L);
        Bitmap before = host.widgetImage(id).copy(Bitmap.Config.ARGB_8888, false);
        host.fire(host.alarmFor(AlarmReceiver.class));

        // The stored value stays in Fahrenheit; the widget shows (26 − 32) × 5 / 9 ≈ −3.3, which
        // rounds to −3.
        assertEquals(26, data.getInt("currentTemp", 0));
        assertEquals(16, data.getInt("weatherCondition", -1));
        assertEquals("-3°", host.prefs.getString("temp", ""));
        assertFalse(before.sameAs(host.widgetImage(id)));
    }

    @Test
    public void checkWithin45MinutesFetchesNothing() throws Exception {
        host.setLocation(38.7, -9.1);
        host.placeWidget(ClockWidgetLarge.class);
        // The location moves, but the last check is only moments old, so firing the alarm fetches
        // nothing and the first reading stays.
        host.setLocation(60.0, 11.0);

        host.fire(host.alarmFor(AlarmReceiver.class));

        assertEquals(63, data.getInt("currentTemp", 0));
    }

    @Test
    public void refusedOrUnreachableCallStoresNothing() throws Exception {
        // isLargeWidgetActive is set directly instead of placing a widget, and the receiver gets
        // an explicit broadcast, so only the checks under test run. The server answers 401 to an
        // empty key.
        host.prefs.edit().putBoolean("isLargeWidgetActive", true).putString("openWeatherApiKey", "").commit();
        host.setLocation(38.7, -9.1);
        host.broadcast(new Intent().setClass(host.app, AlarmReceiver.class));
        assertEquals(-1, data.getInt("weatherCondition", -1));
        assertEquals(0L, data.getLong("weatherLastChecked", 0L));

        // Port 1 on the loopback address normally has nothing listening, so the call fails to
        // connect.
        host.prefs.edit().putString("openWeatherApiKey", "test-key").putString("openWeatherUrl", "http://127.0.0.1:1/").commit();
        host.broadcast(new Intent().setClass(host.app, AlarmReceiver.class));
        assertEquals(0L, data.getLong("weatherLastChecked", 0L));
    }
}
