/*
 * Drives the test application the way Android would between app components. prefs is the file the
 * app reads, and services the app starts are created and started here. runServices follows each
 * alarm, broadcast, widget or wallpaper step, so their effects are finished before a test checks
 * them. Long-lived services stay in running, one controller per class, so tests can see which are
 * up; IntentServices are run and destroyed per intent.
 */
package com.peltera.watchface.blackmetal;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.widget.ImageView;

import com.peltera.watchface.blackmetal.services.LiveWallpaperService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, as Android plays it: runs the services the app starts, fires its alarms, places
 * and removes widgets, gives the wallpaper engine a surface and the device a location.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the app reads and writes: tests set switches here and read results
     * back.
     */
    public final SharedPreferences prefs = app.getSharedPreferences("BlackMetal_Prefs", Context.MODE_PRIVATE);
    /**
     * Maps each service class to its controller, one per class. A second start of the same class
     * goes to the same instance, and a stop destroys the instance and removes it.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Pixels the wallpaper engine drew; set by showWallpaper.
     */
    public Bitmap surface;

    /** Runs what the app started or stopped until nothing is left: IntentServices handle their intent and end. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void runServices() throws ClassNotFoundException {
        while (true) {
            // Idling first runs the work posted to the main thread, which may start or stop more
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // Starts are handled before stops. Each handled start returns to the top, so services
            // started in turn by that one are handled too.
            if (started != null) {
                Class cls = Class.forName(started.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls)) {
                    Robolectric.buildIntentService(cls, started).create().handleIntent().destroy();
                } else {
                    // The service is created only on its first start; every start passes flags 0
                    // and startId 1.
                    running.computeIfAbsent(cls, c -> Robolectric.buildService(cls, started).create()).withIntent(started).startCommand(0, 1);
                }
                continue;
            }
            Intent intent = shadowOf(app).getNextStoppedService();
            // Both queues are empty, so everything the app asked for has run.
            if (intent == null) {
                return;
            }
            ServiceController<? extends Service> controller = running.remove(Class.forName(intent.getComponent().getClassName()));
            // A stop for a class that is not running is ignored.
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    public ScheduledAlarm alarmFor(Class<?> receiver) {
        // Returns the first scheduled alarm whose PendingIntent targets receiver, or null; tests
        // use null to check that an alarm was cancelled.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    public void fire(ScheduledAlarm alarm) throws ClassNotFoundException {
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        // Runs the services the alarm's receiver started, so its work is done when fire returns.
        runServices();
    }

    public void broadcast(Intent intent) throws ClassNotFoundException {
        app.sendBroadcast(intent);
        runServices();
    }

    /** Places a widget as a launcher does: the first of its kind enables the provider. */
    public int placeWidget(Class<? extends AppWidgetProvider> provider) throws ClassNotFoundException {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // ACTION_APPWIDGET_ENABLED goes out only when no widget of this provider exists yet; later
        // widgets skip it.
        if (manager.getAppWidgetIds(new ComponentName(app, provider)).length == 0) {
            broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, provider));
        }
        int id = shadowOf(manager).createWidget(provider, R.layout.widget_clock);
        // Runs the services started by the enable broadcast and the new widget, so their work is
        // done before the id is returned.
        runServices();
        return id;
    }

    /** Removes the last widget of a kind: its provider is disabled. */
    public void removeLastWidget(Class<? extends AppWidgetProvider> provider) throws ClassNotFoundException {
        // Only the disabled broadcast is sent; the broadcast method then runs the services it
        // starts or stops.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, provider));
    }

    public Bitmap widgetImage(int id) {
        // The widget's view is taken to be an ImageView; the method returns null while the view
        // has no drawable yet.
        ImageView view = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    public void setLocation(double latitude, double longitude) {
        // Both location permissions are granted before the location is set, so the app's
        // permission checks pass.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Binds the wallpaper, gives its engine a surface of width x height drawing into `surface`, and shows it. */
    public WallpaperService.Engine showWallpaper(int width, int height) throws ClassNotFoundException {
        // setupService creates the wallpaper service, and the engine comes from that service's own
        // onCreateEngine.
        WallpaperService.Engine engine = Robolectric.setupService(LiveWallpaperService.class).onCreateEngine();
        surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Object holder = engine.getSurfaceHolder();
        // The holder's surface is replaced by one that draws into surface. lockCanvas hands out a
        // canvas on the bitmap, posting does nothing because the pixels are already there, and
        // isValid reports true so the engine treats the surface as usable.
        ReflectionHelpers.setField(holder, "mSurface", new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(surface);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }

            @Override
            public boolean isValid() {
                return true;
            }
        });
        // Sets the frame size the holder reports, so the engine sees width × height.
        ReflectionHelpers.callInstanceMethod(holder, "setSurfaceFrameSize",
                ReflectionHelpers.ClassParameter.from(int.class, width), ReflectionHelpers.ClassParameter.from(int.class, height));
        // Drawing is allowed on the engine by reflection before the lifecycle calls below.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        // The engine gets the calls in the order the system makes them: create, surface created,
        // surface changed with the size, then visible.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        // Runs the services the engine started when shown, such as the SyncService the wallpaper
        // test looks for.
        runServices();
        return engine;
    }
}
