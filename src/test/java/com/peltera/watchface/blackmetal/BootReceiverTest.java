/*
 * Checks what a boot broadcast does with the alarm flags left over from before the reboot. With a
 * face active, here the small widget, it starts SyncService and arms both alarms even though the
 * flags already say they are set. With no face it starts nothing and clears both flags, so a later
 * Set call can arm them again.
 */
package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.peltera.watchface.blackmetal.receivers.AlarmReceiver;
import com.peltera.watchface.blackmetal.receivers.PhoneBatteryReceiver;
import com.peltera.watchface.blackmetal.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Test
    public void bootReArmsAlarmsWhileFaceIsActive() throws Exception {
        Host host = new Host();
        // Flags left set from before the reboot, whose alarms are gone.
        host.prefs.edit().putBoolean("isSmallWidgetActive", true).putBoolean("isWeatherSwitch", true).putBoolean("isPhoneSwitch", true)
                .putBoolean("isWeatherAlarm", true).putBoolean("isPhoneBatteryAlarm", true).commit();

        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(host.running.containsKey(SyncService.class));
        // Armed although isWeatherAlarm and isPhoneBatteryAlarm were true, which a plain Set call
        // would treat as already set.
        assertNotNull(host.alarmFor(AlarmReceiver.class));
        assertNotNull(host.alarmFor(PhoneBatteryReceiver.class));
    }

    @Test
    public void bootStartsNothingWithoutActiveFace() throws Exception {
        Host host = new Host();
        host.prefs.edit().putBoolean("isWeatherSwitch", true).putBoolean("isPhoneSwitch", true)
                .putBoolean("isWeatherAlarm", true).putBoolean("isPhoneBatteryAlarm", true).commit();

        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertTrue(host.running.isEmpty());
        assertNull(host.alarmFor(AlarmReceiver.class));
        assertFalse(host.prefs.getBoolean("isWeatherAlarm", true));
        assertFalse(host.prefs.getBoolean("isPhoneBatteryAlarm", true));
    }
}
