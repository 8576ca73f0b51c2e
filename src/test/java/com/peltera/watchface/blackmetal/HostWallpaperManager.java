package com.peltera.watchface.blackmetal;

import android.app.WallpaperManager;
import android.util.DisplayMetrics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * Host: Android's wallpaper service asks, when no launcher says otherwise, for a wallpaper as wide
 * as the display's longer side; Robolectric's answers 0.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager extends ShadowWallpaperManager {

    @Implementation
    protected int getDesiredMinimumWidth() {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
