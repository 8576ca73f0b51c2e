/*
 * Tests of the face drawing. Each test builds a DrawWatchFace on the test application, then
 * changes the shared preferences or sends the broadcasts the face reacts to. Results are checked
 * through private fields read by reflection (the dial bitmap, the text paint, the calendar) or
 * through the preferences the face writes back. Pixel tests count exact colour matches, so they
 * depend on the face's colours staying exactly as they are. Tests that change the default time
 * zone restore it in a finally block, because the default is shared by the whole JVM.
 */
package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.peltera.watchface.blackmetal.utils.DateFormatter;
import com.peltera.watchface.blackmetal.utils.PelteraData;
import com.peltera.watchface.blackmetal.watchface.DrawWatchFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DrawWatchFaceTest {

    private final Host host = new Host();

    /**
     * Builds a fresh face and draws it with createWatchWidget, so the preferences written before
     * the call are the ones drawn. The tests read the bitmap right after this returns, without
     * idling any looper.
     */
    private DrawWatchFace widgetFace() {
        DrawWatchFace face = new DrawWatchFace(host.app, null, true, 400);
        face.createWatchWidget();
        return face;
    }

    /**
     * Counts pixels equal to color in every channel, alpha included, so antialiased edges in
     * blended colours are not counted.
     */
    private static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    @Test
    public void previewRedrawsAndFollowsTimeZoneOnlyWhileVisible() throws Exception {
        ImageView imageView = new ImageView(host.app);
        DrawWatchFace face = new DrawWatchFace(host.app, imageView, false, 400);
        face.createWatch();
        // createWatch finishes its drawing off the test thread. The loop waits up to 200 rounds of
        // 50 ms (10 s), idling the main looper each round so that work posted to it can set the
        // drawable.
        for (int i = 0; i < 200 && imageView.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(imageView.getDrawable());
        face.start();
        // start() schedules the next redraw on the main looper, due 35 ms after the current
        // uptime.
        assertEquals(35, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());

        // The face's own calendar is read once and checked after each broadcast, so the face must
        // change this same object in place.
        Calendar digital = ReflectionHelpers.getField(face, "digitalCalendar");
        TimeZone original = TimeZone.getDefault();
        try {
            // The default zone is changed as well as broadcast, so the check holds whether the
            // face takes the zone from the extra or from the default.
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Tokyo"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Asia/Tokyo", digital.getTimeZone().getID());

            // Once hidden, the face must ignore the next zone change, so the calendar keeps Tokyo.
            face.onVisibilityChanged(false);
            TimeZone.setDefault(TimeZone.getTimeZone("America/Lima"));
            host.app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "America/Lima"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Asia/Tokyo", digital.getTimeZone().getID());
        } finally {
            TimeZone.setDefault(original);
            // Stops the refresh loop started above so it does not keep running after the test.
            face.endWatchRefresh();
        }
    }

    @Test
    public void setupOnAWidgetInstanceDrawsWithoutRefreshLoop() throws Exception {
        DrawWatchFace face = new DrawWatchFace(host.app, null, true, 400);
        face.createWatch();
        // Waits up to 10 s for the face to set drawWatchfaceSetup in the preferences, then checks
        // that it built a widget bitmap.
        for (int i = 0; i < 200 && !host.prefs.getBoolean("drawWatchfaceSetup", false); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(ReflectionHelpers.getField(face, "widgetBitmap"));
    }

    @Test
    public void temperatureShowsRoundedCelsiusOfStoredFahrenheit() {
        new PelteraData(host.app, "data", "YOUR_DATA_KEY").putInt("currentTemp", 33);
        widgetFace();
        // With no unit preference stored, the face shows Celsius: 33 °F is (33 − 32) × 5 / 9 ≈
        // 0.56 °C, which rounds to 1.
        assertEquals("1°", host.prefs.getString("temp", ""));
    }

    @Test
    public void outlineAmbientModeDrawsBlackDial() {
        int dial = 0xFF1E2A38;
        // A default face has more than 10000 dial-coloured pixels; with ambient mode on and
        // screenMode 0, a newly built face has none.
        assertTrue(count(ReflectionHelpers.getField(widgetFace(), "palletBitmap"), dial) > 10000);

        host.prefs.edit().putBoolean("inAmbientMode", true).putInt("screenMode", 0).commit();
        assertEquals(0, count(ReflectionHelpers.getField(widgetFace(), "palletBitmap"), dial));
    }

    @Test
    public void thirdPartySlotIsDrawnOnlyWithItsData() {
        int plate = 0xFF0C0C0C;
        host.prefs.edit().putBoolean("isThirdPartyCompDigital", true).commit();
        // Baseline: the plate colour's pixel count with the slot switched on but no complication
        // data stored.
        int withoutData = count(ReflectionHelpers.getField(widgetFace(), "palletBitmap"), plate);

        host.prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_Hi_There_-1_-1_-1_false").commit();
        // Once the data string is stored, the slot's plate adds more than 5000 pixels of that
        // colour.
        assertTrue(count(ReflectionHelpers.getField(widgetFace(), "palletBitmap"), plate) > withoutData + 5000);
    }

    @Test
    public void thirdPartyTextRegainsItsSizeAfterALongerText() {
        host.prefs.edit().putBoolean("isThirdPartyCompDigital", true).putString("COMPLICATION_DIGITAL_DATA", "false_Hi_There_-1_-1_-1_false").commit();
        // The text size a face uses when it is built from the short text alone.
        float fresh = ((Paint) ReflectionHelpers.getField(widgetFace(), "digitalHourPaint")).getTextSize();

        host.prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_Hi_Thereandthereandthere_-1_-1_-1_false").commit();
        // This face is first built with the longer text and then redrawn with onDraw after the
        // short text is stored. onDraw reads the preferences again, and the size must match the
        // fresh face exactly (delta 0), not keep the size used for the longer text.
        DrawWatchFace face = widgetFace();
        host.prefs.edit().putString("COMPLICATION_DIGITAL_DATA", "false_Hi_There_-1_-1_-1_false").commit();
        face.onDraw();
        assertEquals(fresh, ((Paint) ReflectionHelpers.getField(face, "digitalHourPaint")).getTextSize(), 0f);
    }

    @Test
    public void dateLinesGiveDayThenDateInChosenOrder() {
        LocalDate today = LocalDate.now();
        // (2, 1, true) gives short names with the month before the day; (2, 0, false) gives full
        // names with the day before the month. The expected strings come from java.time in
        // Locale.US.
        String[] lines = new DateFormatter(2, 1, true).getDateStringArray();
        assertEquals(today.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US), lines[0]);
        assertEquals(today.getMonth().getDisplayName(TextStyle.SHORT, Locale.US) + " " + today.getDayOfMonth(), lines[1]);

        lines = new DateFormatter(2, 0, false).getDateStringArray();
        assertEquals(today.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US), lines[0]);
        assertEquals(today.getDayOfMonth() + " " + today.getMonth().getDisplayName(TextStyle.FULL, Locale.US), lines[1]);
    }
}
