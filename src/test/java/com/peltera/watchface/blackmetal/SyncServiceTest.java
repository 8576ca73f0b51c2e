/*
 * Follows SyncService through a widget's life. Placing the first small widget starts the service,
 * and its battery alarm stores the phone's charge and sends it. A minute tick redraws the widget,
 * and removing the last widget stops the service and cancels the alarm.
 */
package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;

import com.google.android.gms.wearable.Wearable;
import com.peltera.watchface.blackmetal.receivers.PhoneBatteryReceiver;
import com.peltera.watchface.blackmetal.services.SyncService;
import com.peltera.watchface.blackmetal.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Test
    public void keepsWidgetCurrentAndBatteryStoredUntilLastFaceGoes() throws Exception {
        Host host = new Host();
        host.prefs.edit().putBoolean("isPhoneSwitch", true).commit();
        // The battery sync is switched on, and the BatteryManager shadow reports a capacity of 87.
        shadowOf((BatteryManager) host.app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87);
        int id = host.placeWidget(ClockWidgetSmall.class);
        assertTrue(host.running.containsKey(SyncService.class));

        // received is a static list shared by every test in the run, so only entries added after
        // this size belong to this test.
        int sent = Wearable.DataClient.received.size();
        host.fire(host.alarmFor(PhoneBatteryReceiver.class));
        assertEquals("87%", host.prefs.getString("phoneBattery", ""));
        // The request the alarm sent carries the same value that was stored.
        assertTrue(Wearable.DataClient.received.get(sent).toString().contains("phoneBattery=87%"));

        // Copied so the comparison uses the pixels as they were, even if the widget's bitmap
        // object is drawn over later.
        Bitmap before = host.widgetImage(id).copy(Bitmap.Config.ARGB_8888, false);
        TimeZone original = TimeZone.getDefault();
        try {
            // The shown time moves on by 5 h 30 min before the next minute tick.
            TimeZone.setDefault(TimeZone.getTimeZone(original.getRawOffset() == 19800000 ? "GMT" : "GMT+05:30"));
            host.broadcast(new Intent(Intent.ACTION_TIME_TICK));
        } finally {
            TimeZone.setDefault(original);
        }
        // The tick redrew the widget under the other zone, so its pixels differ.
        assertFalse(before.sameAs(host.widgetImage(id)));

        host.removeLastWidget(ClockWidgetSmall.class);
        assertFalse(host.running.containsKey(SyncService.class));
        // No alarm for PhoneBatteryReceiver remains scheduled.
        assertNull(host.alarmFor(PhoneBatteryReceiver.class));
    }
}
