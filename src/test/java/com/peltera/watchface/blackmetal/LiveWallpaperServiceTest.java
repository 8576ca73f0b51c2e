/*
 * Tests the live wallpaper on a 360 × 780 dp xxhdpi device, which at 3 px per dp matches the 1080
 * × 2340 px surface each test gives the engine. Each test reads single pixels from the bitmap Host
 * hands the engine. A pixel near the bottom-left corner shows the wallpaper behind the face; in
 * the first test, a pixel above the face centre shows the frame.
 */
package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.service.wallpaper.WallpaperService;

import com.peltera.watchface.blackmetal.services.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class LiveWallpaperServiceTest {

    private static final int WALLPAPER = 0xFF2A1B3D;
    private static final int FRAME_ARMANI_1 = 0xFF1F3B73;

    @Test
    public void drawsWallpaperWithFramedFaceAndClearsItsFlagOnDestroy() throws Exception {
        Host host = new Host();
        // With widgetImage set to 3, the frame is expected in FRAME_ARMANI_1.
        host.prefs.edit().putInt("widgetImage", 3).commit();
        WallpaperService.Engine engine = host.showWallpaper(1080, 2340);

        assertTrue(host.prefs.getBoolean("isLiveWallpaperActive", false));
        assertTrue(host.running.containsKey(SyncService.class));
        // (20, 2300) lies near the bottom-left corner, outside the face, so it shows the wallpaper
        // colour.
        assertEquals(WALLPAPER, host.surface.getPixel(20, 2300));
        // Placement 2: the frame (648 * 1.48 = 959 px) starts 2.5% below the top, centred.
        int centerY = (int) (2340 * 0.025f + 959 / 2);
        // centerY = (int)(58.5 + 479) = 537, since 959 / 2 is integer division. The probe at (540,
        // 155) sits 382 px above the centre, in the middle column of the 1080 px width.
        assertEquals(FRAME_ARMANI_1, host.surface.getPixel(540, centerY - 382));
        assertNotEquals(WALLPAPER, host.surface.getPixel(540, centerY));

        engine.onDestroy();
        // Runs the stop the engine requested, so SyncService is destroyed and leaves running.
        host.runServices();
        assertFalse(host.prefs.getBoolean("isLiveWallpaperActive", true));
        assertFalse(host.running.containsKey(SyncService.class));
    }

    @Test
    public void resetRebuildsTintedWallpaperOnNextVisibleChange() throws Exception {
        Host host = new Host();
        WallpaperService.Engine engine = host.showWallpaper(1080, 2340);
        host.prefs.edit().putBoolean("isWallpaperTintSwitch", true).putBoolean("resetLiveWallpaper", true).commit();

        // Hiding does not redraw: the old wallpaper colour is still on the surface.
        engine.onVisibilityChanged(false);
        assertEquals(WALLPAPER, host.surface.getPixel(20, 2300));
        engine.onVisibilityChanged(true);

        // Showing the wallpaper again rebuilds it with the tint on and clears the reset flag.
        assertNotEquals(WALLPAPER, host.surface.getPixel(20, 2300));
        assertFalse(host.prefs.getBoolean("resetLiveWallpaper", true));
    }

    @Test
    public void drawsSavedWallpaperImageWhenOneIsChosen() throws Exception {
        Host host = new Host();
        // The folder inside the app's data directory that the test places the chosen wallpaper
        // image in.
        File images = new File(Environment.getDataDirectory() + "/data/" + host.app.getPackageName() + "/Color Themes/images/");
        images.mkdirs();
        Bitmap saved = Bitmap.createBitmap(64, 128, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(images, "wallpaper.jpg"))) {
            saved.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        host.prefs.edit().putInt("wallpaperImage", 1).commit();

        host.showWallpaper(1080, 2340);

        int pixel = host.surface.getPixel(20, 2300);
        // The JPEG round trip can shift channels slightly, so red only has to exceed 240 and green
        // and blue stay under 16.
        assertTrue(Color.red(pixel) > 240 && Color.green(pixel) < 16 && Color.blue(pixel) < 16);
    }
}
