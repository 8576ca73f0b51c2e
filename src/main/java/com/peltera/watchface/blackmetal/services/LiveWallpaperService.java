/*
 * Draws a live wallpaper in three layers: a black background, then a stored or default image,
 * centred or panned with the launcher offset, then a watch face rendered by DrawWatchFace. Drawing
 * is a self-rescheduling loop on a Handler. drawFrame posts itself again after 30 ms in animated
 * modes or 1000 ms otherwise, and the loop stops when the engine turns invisible, loses its
 * surface or is destroyed. Shared preferences hold the settings read on each frame and flags the
 * engine writes, such as "isLiveWallpaperActive".
 */
package com.peltera.watchface.blackmetal.services;

import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.peltera.watchface.blackmetal.R;
import com.peltera.watchface.blackmetal.utils.PelteraData;
import com.peltera.watchface.blackmetal.utils.Utils;
import com.peltera.watchface.blackmetal.watchface.DrawWatchFace;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

public class LiveWallpaperService extends WallpaperService {

    private final String TAG = "LiveWallpaperService";
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * service, and drawFrame runs there.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new LiveWallpaperEngine();
    }

    /**
     * One engine exists per wallpaper instance. After onCreate, onSurfaceChanged builds the image
     * and watch face, and the later visibility and offset callbacks each trigger drawFrame.
     */
    class LiveWallpaperEngine extends Engine {

        private final String SHARED_PREF_NAME = "BlackMetal_Prefs";
        private SharedPreferences sharedPrefs;
        private SharedPreferences.Editor prefEditor;

        private int screenWidth, screenHeight, halfWallpaperWidth, halfWallpaperHeight;
        private float xOffset, mCenterX, mCenterY, mTouchX = -1, mTouchY = -1;
        private boolean mVisible, isWallpaperTintSwitch;
        private Paint bitmapPaint;
        private Bitmap wallpaperBitmap;
        private DrawWatchFace drawWatchFace;
        private PelteraData pelteraData;

        LiveWallpaperEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log.d(TAG, "onCreate: ");
            super.onCreate(surfaceHolder);
            sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
            prefEditor = sharedPrefs.edit();
            pelteraData = new PelteraData(getApplicationContext(), "data", "YOUR_DATA_PASSWORD");
            // Set true here and again whenever the wallpaper becomes visible; onDestroy sets it
            // false.
            prefEditor.putBoolean("isLiveWallpaperActive", true).commit();
            FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("live_wallpaper", new Bundle());
            bitmapPaint = new Paint();
            bitmapPaint.setFilterBitmap(true);
            // The refresh service starts on every engine creation, while the weather service
            // starts only if the weather switch is on.
            Utils.refreshServiceAction(getApplicationContext(), "Start");
            if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                Log.d(TAG, "isWeatherSwitch");
                Utils.weatherServiceAction(getApplicationContext(), "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", 2700000L));
            }
        }

        private void setupDrawWatchFace() {
            if (drawWatchFace != null) {
                drawWatchFace.recycleAllBitmaps();
                drawWatchFace = null;
            }
            // The shorter screen side sets the face size. A 1080x2400 screen gives 1080, scaled by
            // 0.6 to 648 px; a 1600 px side exceeds 1500 and is scaled by 0.4 to 640 px.
            int thisWidth = screenWidth;
            if (screenWidth >= screenHeight){
                thisWidth = screenHeight;
            }
            int drawWidth;
            if (thisWidth > 1500)
                drawWidth = (int) (thisWidth * 0.4f);
            else
                drawWidth = (int) (thisWidth * 0.6f);
            // The size is 0 until onSurfaceChanged sets the screen size, so no face is built
            // before then.
            if (drawWidth > 0) {
                drawWatchFace = new DrawWatchFace(getApplicationContext(), null, true, drawWidth);
                drawWatchFace.createWatchWidget();
                drawWatchFace.setWidget(false);
                drawWatchFace.setLiveWallpaper(true);
            }


        }

        private void setWallpaperImage() {
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                if (wallpaperBitmap != null){
                    wallpaperBitmap.recycle();
                    wallpaperBitmap = null;
                }
                // A stored value of 5, which is also the default when unset, selects the bundled
                // image. Any other value loads the saved wallpaper.jpg if it exists, falling back
                // to the bundled image.
                if (sharedPrefs.getInt("wallpaperImage", 5) == 5) {
                    setDefaultWallpaper();
                } else {
                    File wallPath = new File(Environment.getDataDirectory() + "/data/" + getApplicationContext().getPackageName() + "/Color Themes/" + "images/");
                    File wallPathToSet = new File(wallPath, "wallpaper.jpg");
                    if (wallPathToSet.exists()) {
                        wallpaperBitmap = Utils.getBitmapFromPath(wallPathToSet.getAbsolutePath(), wallpaperManager.getDesiredMinimumWidth());
                    } else
                        setDefaultWallpaper();
                }
                // The halves are taken before tinting. The tinted copy has the same size, so they
                // stay valid, and drawFrame uses them to centre the image.
                halfWallpaperWidth = wallpaperBitmap.getWidth() / 2;
                halfWallpaperHeight = wallpaperBitmap.getHeight() / 2;
                if (isWallpaperTintSwitch) {
                    wallpaperBitmap = changeBitmapColor(wallpaperBitmap, sharedPrefs.getInt("backgroundColorPicker", getResources().getColor(R.color.holo_blue_dark)));
                }
            } catch (OutOfMemoryError e) {
                // Both catches only print the trace. If loading fails, wallpaperBitmap may stay
                // null, and drawFrame then skips the image.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void setDefaultWallpaper() {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
            wallpaperBitmap = Utils.getBitmapFromResource(getResources(), R.drawable.wallpaper, wallpaperManager.getDesiredMinimumWidth());
        }

        /**
         * Returns a mutable copy drawn over itself through an OVERLAY filter of the given colour,
         * so the image keeps its detail while taking on that hue.
         */
        private Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
            Bitmap resultBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);
            Paint paint = new Paint();
            ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.OVERLAY);
            paint.setColorFilter(filter);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(resultBitmap, 0, 0, paint);
            return resultBitmap;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Stored first so that drawFrame, called below, sees the new state and either keeps or
            // ends the redraw loop.
            mVisible = visible;
            try {
                if (visible) {
                    prefEditor.putBoolean("isLiveWallpaperActive", true).commit();
                    isWallpaperTintSwitch = sharedPrefs.getBoolean("isWallpaperTintSwitch", false);
                    // Becoming visible restarts the refresh service only when phone battery or
                    // step data is switched on.
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isStepSwitch", false)) {
                        Utils.refreshServiceAction(getApplicationContext(), "Start");
                    }
                    // A one-shot flag: the image and face are rebuilt once, then the flag is
                    // cleared so later visibility changes skip this.
                    if (sharedPrefs.getBoolean("resetLiveWallpaper", false)) {
                        setWallpaperImage();
                        drawWatchFace.resetEverything();
                        prefEditor.putBoolean("resetLiveWallpaper", false).commit();
                    }
                    if (sharedPrefs.getBoolean("isGlowSwitch", false))
                        drawWatchFace.registerAccelerometerFromWallpaper();

                    drawFrame();
                } else {
                    // Hiding cancels the pending frame and the accelerometer listener, so nothing
                    // draws or senses while the wallpaper is unseen.
                    mHandler.removeCallbacks(runnable);
                    drawWatchFace.unregisterAccelerometer();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Order matters: the image and face are rebuilt from the new size before drawFrame
            // uses them.
            screenWidth = width;
            screenHeight = height;
            mCenterX = width / 2.0f;
            mCenterY = height / 2.0f;
            setWallpaperImage();
            setupDrawWatchFace();
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Stops the loop, since drawFrame draws and reposts only while mVisible is true.
            mVisible = false;
            mHandler.removeCallbacks(runnable);
        }

        @Override
        public void onOffsetsChanged(float xOffsetStep, float yOffsetStep, float xOffsetPixelStep, float yOffsetPixelStep, int xPixelOffset, int yPixelOffset) {
            // xOffset is the image's centre x. With xPixelOffset -200 and a 1600 px image it is
            // -200 + 800 = 600, so the left edge lands at 600 - 800 = -200 and the image scrolls
            // with the launcher. Without an image, screenWidth is added instead.
            if (wallpaperBitmap != null)
                xOffset = xPixelOffset + (wallpaperBitmap.getWidth() / 2);
            else
                xOffset = xPixelOffset + screenWidth;
            drawFrame();
        }

        private final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };

        /**
         * Draws one frame when visible, then reschedules itself while still visible. The canvas is
         * posted in finally, so an exception while drawing does not leave the surface locked.
         */
        void drawFrame() {
            if (mVisible) {
                SurfaceHolder holder = getSurfaceHolder();
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {
                        canvas.drawColor(Color.BLACK);
                        float thisXOffset = mCenterX;
                        // With "wallpaperSize" 0 the image follows the launcher offset; any other
                        // value, default 1, keeps it centred.
                        if (sharedPrefs.getInt("wallpaperSize", 1) == 0)
                            thisXOffset = xOffset;
                        if (wallpaperBitmap != null)
                            canvas.drawBitmap(wallpaperBitmap, thisXOffset - halfWallpaperWidth, mCenterY - halfWallpaperHeight, bitmapPaint);
                        // The face draws only once DrawWatchFace reports ready, and it is given
                        // the canvas and xOffset.
                        if (drawWatchFace.isWatchfaceReady()) {
                            drawWatchFace.onDraw();
                            drawWatchFace.setLiveWallpaper(canvas, xOffset);
                        }
                    }
                } finally {
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
            }

            // Removing any pending run first keeps at most one frame callback queued, even when
            // drawFrame is also called from visibility or offset changes.
            if (mHandler != null)
                mHandler.removeCallbacks(runnable);

            // Animated modes redraw at ~30 fps, otherwise once per second
            if (mVisible) {
                if (sharedPrefs.getBoolean("isSmoothSwitch", false) || sharedPrefs.getBoolean("isAnimated", false) || sharedPrefs.getBoolean("isGlowSwitch", false))
                    mHandler.postDelayed(runnable, 30);
                else
                    mHandler.postDelayed(runnable, 1000);
            }
        }

        @Override
        public void onDestroy() {
            Log.d(TAG, "onDestroy: ");
            // Clears the active flag and passes an empty action to the refresh service, then stops
            // the loop, releases the bitmaps and ends the face's refresh before the engine is torn
            // down.
            prefEditor.putBoolean("isLiveWallpaperActive", false).commit();
            Utils.refreshServiceAction(getApplicationContext(), "");
            mHandler.removeCallbacks(runnable);
            if (wallpaperBitmap != null) {
                wallpaperBitmap.recycle();
                wallpaperBitmap = null;
            }
            if (drawWatchFace != null) {
                drawWatchFace.endWatchRefresh();
                drawWatchFace.recycleAllBitmaps();
                drawWatchFace = null;
            }
            super.onDestroy();
        }
    }
}
