/*
 * Checks that the app's own resources load under Robolectric: a string value, and the watch
 * background mask decoded at 400 × 400 px.
 */
package com.peltera.watchface.blackmetal;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void appResourcesLoad() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Updating weather", context.getString(R.string.updating_weather));
        Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask);
        assertEquals(400, mask.getWidth());
        assertEquals(400, mask.getHeight());
    }
}
