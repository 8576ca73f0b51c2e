/*
 * Checks AlarmService's two repeating alarms through Host, starting each action as a foreground
 * service and running it before the assertions. The weather alarm must exist only while a face is
 * active, must start a due weather check when fired, and must be cancelled with its flag cleared.
 * The phone battery alarm must store the level and send it to the watch only when it changes. Both
 * tests end by showing that a Set call trusts its stored flag: with the alarm dropped but the flag
 * still set, nothing is scheduled again.
 */
package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.peltera.watchface.blackmetal.receivers.AlarmReceiver;
import com.peltera.watchface.blackmetal.receivers.PhoneBatteryReceiver;
import com.peltera.watchface.blackmetal.services.AlarmService;
import com.peltera.watchface.blackmetal.services.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {

    private static void alarmService(Host host, String action) throws Exception {
        // Robolectric only records a started service, so host.runServices follows to have the
        // service handle the intent before the assertions.
        host.app.startForegroundService(new Intent(action).setClass(host.app, AlarmService.class));
        host.runServices();
    }

    /** Drops an alarm as a reboot does, leaving the app's flag set: a second Set call must then schedule none. */
    private static void dropAlarm(Host host, ScheduledAlarm alarm) {
        ((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
    }

    @Test
    public void weatherAlarmAsksForWeatherCheckAndCancelRemovesIt() throws Exception {
        Host host = new Host();
        host.prefs.edit().putBoolean("isWeatherSwitch", true).putBoolean("isLargeWidgetActive", true).commit();
        alarmService(host, "SetWeatherAlarm");
        ScheduledAlarm alarm = host.alarmFor(AlarmReceiver.class);
        // 2700000 ms is 45 minutes.
        assertEquals(2700000L, alarm.getIntervalMs());

        shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        // The alarm's broadcast reaches AlarmReceiver only when the main looper runs; the
        // receiver's service start is then recorded for getNextStartedService.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(WeatherService.class.getName(), started.getComponent().getClassName());
        assertEquals("CheckWeather", started.getAction());
        assertTrue(started.getBooleanExtra("timeToCheck", false));

        alarmService(host, "CancelWeatherAlarm");
        assertNull(host.alarmFor(AlarmReceiver.class));
        assertFalse(host.prefs.getBoolean("isWeatherAlarm", true));

        alarmService(host, "SetWeatherAlarm");
        dropAlarm(host, host.alarmFor(AlarmReceiver.class));
        alarmService(host, "SetWeatherAlarm");
        assertNull(host.alarmFor(AlarmReceiver.class));
    }

    @Test
    public void weatherAlarmIsNotSetWithoutActiveFace() throws Exception {
        Host host = new Host();
        // Only the switch is on and no face flag is set, so the Set call must schedule nothing.
        host.prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        alarmService(host, "SetWeatherAlarm");
        assertNull(host.alarmFor(AlarmReceiver.class));
    }

    @Test
    public void phoneBatteryAlarmStoresAndSendsOnlyChangedLevel() throws Exception {
        Host host = new Host();
        host.prefs.edit().putBoolean("isPhoneSwitch", true).commit();
        BatteryManager batteryManager = (BatteryManager) host.app.getSystemService(Context.BATTERY_SERVICE);
        shadowOf(batteryManager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87);
        alarmService(host, "SetPhoneBatteryAlarm");
        // 300000 ms is 5 minutes.
        assertEquals(300000L, host.alarmFor(PhoneBatteryReceiver.class).getIntervalMs());
        List<PutDataRequest> watch = Wearable.DataClient.received;
        // received is a static list that earlier tests may have filled, so sends are counted from
        // this baseline.
        int sent = watch.size();

        host.fire(host.alarmFor(PhoneBatteryReceiver.class));
        assertEquals("87%", host.prefs.getString("phoneBattery", ""));
        assertEquals(sent + 1, watch.size());
        assertTrue(watch.get(sent).toString().contains("phoneBattery=87%"));

        // The level is still 87, so this fire must send nothing new.
        host.fire(host.alarmFor(PhoneBatteryReceiver.class));
        assertEquals(sent + 1, watch.size());

        alarmService(host, "CancelPhoneBatteryAlarm");
        assertNull(host.alarmFor(PhoneBatteryReceiver.class));

        alarmService(host, "SetPhoneBatteryAlarm");
        dropAlarm(host, host.alarmFor(PhoneBatteryReceiver.class));
        alarmService(host, "SetPhoneBatteryAlarm");
        assertNull(host.alarmFor(PhoneBatteryReceiver.class));
    }
}
