/*
 * Places each clock widget in a Host with a 360dp by 780dp xxhdpi screen and reads back the image
 * it shows. The sizes follow from Utils.updateWidgets: the shorter side is 1080 px, the face is
 * 540 or 324, and the image is 1.4 times that, 756 or 453. The last test checks that removing a
 * widget cancels the weather alarm only when no face, the wallpaper included, is left.
 */
package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.peltera.watchface.blackmetal.receivers.AlarmReceiver;
import com.peltera.watchface.blackmetal.widgets.ClockWidgetLarge;
import com.peltera.watchface.blackmetal.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class ClockWidgetTest {

    /** The widget image is 1.4 times the face; the frame ring lies between 196 and 276 of 592. */
    private static int frameColorOf(Bitmap image) {
        int center = image.getWidth() / 2;
        // For the 756 px image the offset is round(756 / 1.4 × 1.48 × 236 / 592) = 319, so the
        // pixel read is (378, 59); 236 lies midway across the ring.
        return image.getPixel(center, center - Math.round(image.getWidth() / 1.4f * 1.48f * 236 / 592));
    }

    @Test
    public void largeWidgetShowsFaceInItsFrame() throws Exception {
        Host host = new Host();
        // widgetImage picks the frame, which is told apart here by its colour.
        host.prefs.edit().putInt("widgetImage", 1).commit();
        Bitmap image = host.widgetImage(host.placeWidget(ClockWidgetLarge.class));

        assertEquals(756, image.getWidth());
        assertEquals(0xFF8B5A2B, frameColorOf(image));
        // The centre of the 756 px image.
        assertEquals(0xFFC8C8C8, image.getPixel(378, 378));
        assertTrue(host.prefs.getBoolean("isLargeWidgetActive", false));
    }

    @Test
    public void smallWidgetShowsFaceInItsFrame() throws Exception {
        Host host = new Host();
        host.prefs.edit().putInt("widgetImage", 6).commit();
        Bitmap image = host.widgetImage(host.placeWidget(ClockWidgetSmall.class));

        assertEquals(453, image.getWidth());
        assertEquals(0xFFB8860B, frameColorOf(image));
        assertTrue(host.prefs.getBoolean("isSmallWidgetActive", false));
    }

    @Test
    public void removingLastFaceCancelsWeatherAlarmButNotWhileWallpaperIsActive() throws Exception {
        Host host = new Host();
        host.prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        host.placeWidget(ClockWidgetLarge.class);
        host.placeWidget(ClockWidgetSmall.class);
        // Placing a widget while the weather switch is on is enough to arm the weather alarm.
        assertNotNull(host.alarmFor(AlarmReceiver.class));

        host.prefs.edit().putBoolean("isLiveWallpaperActive", true).commit();
        host.removeLastWidget(ClockWidgetLarge.class);
        assertNotNull(host.alarmFor(AlarmReceiver.class));
        assertFalse(host.prefs.getBoolean("isLargeWidgetActive", true));

        host.prefs.edit().putBoolean("isLiveWallpaperActive", false).commit();
        host.removeLastWidget(ClockWidgetSmall.class);
        assertNull(host.alarmFor(AlarmReceiver.class));
        assertFalse(host.prefs.getBoolean("isWeatherAlarm", true));
        assertFalse(host.prefs.getBoolean("isSmallWidgetActive", true));
    }
}
