/*
 * Static helpers shared by the services, receivers and widgets, all keyed to the
 * "BlackMetal_Prefs" file. isFaceActive is the common gate: refreshServiceAction stops
 * SyncService, and SyncService cancels its alarm, only when it is false. The action methods wrap
 * an action string in an intent for one service. Each service started this way must call
 * startForeground promptly, which it does in onCreate with createNotification and
 * displayForegroundServiceNotification. updateWidgets draws a face for each placed widget kind and
 * pushes it through RemoteViews.
 */
package com.peltera.watchface.blackmetal.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.peltera.watchface.blackmetal.R;
import com.peltera.watchface.blackmetal.receivers.AlarmReceiver;
import com.peltera.watchface.blackmetal.services.AlarmService;
import com.peltera.watchface.blackmetal.services.SyncService;
import com.peltera.watchface.blackmetal.services.WeatherService;
import com.peltera.watchface.blackmetal.watchface.DrawWatchFace;
import com.peltera.watchface.blackmetal.widgets.ClockWidgetLarge;
import com.peltera.watchface.blackmetal.widgets.ClockWidgetSmall;

import java.io.File;
import java.io.IOException;

public class Utils {

    private static final String TAG = "Utils";
    private static final String SHARED_PREF_NAME = "BlackMetal_Prefs";

    /**
     * True while the live wallpaper or either clock widget shows the face.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs) {
        // Any one flag keeps the face active; only when all three are false does nothing show it.
        return sharedPrefs.getBoolean("isLiveWallpaperActive", false)
                || sharedPrefs.getBoolean("isLargeWidgetActive", false)
                || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * True when at least `interval` ms have passed since the time stored under `key`, or when
     * nothing is stored there yet.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String key, long interval) {
        // A missing key reads as 0, so the first check is always due. With a 2700000 ms interval,
        // a check stored 1800000 ms ago gives false and one stored 2700000 ms ago gives true.
        return System.currentTimeMillis() - pelteraData.getLong(key, 0L) >= interval;
    }

    /**
     * Hands "Start" or "CheckWeather", with the flag from `timeToCheck`, to the weather service;
     * "Stop" stops it.
     */
    public static void weatherServiceAction(Context context, String action, boolean timeToCheck) {
        Intent intent = new Intent(context, WeatherService.class);
        intent.setAction(action);
        intent.putExtra("timeToCheck", timeToCheck);
        // "Stop" still builds the full intent, but stopService matches by component, so the action
        // and extra make no difference there.
        if (action.equals("Stop")) {
            context.stopService(intent);
        } else {
            // ContextCompat calls startForegroundService from API 26 on and startService below it.
            ContextCompat.startForegroundService(context, intent);
        }
    }

    /**
     * "Start" starts the refresh service. Any other action stops it, unless a face still uses it.
     */
    public static void refreshServiceAction(Context context, String action) {
        Intent intent = new Intent(context, SyncService.class);
        if (action.equals("Start")) {
            ContextCompat.startForegroundService(context, intent);
        } else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE))) {
            context.stopService(intent);
        }
    }

    /**
     * Hands an action such as "SetWeatherAlarm" or "CancelPhoneBatteryAlarm" to AlarmService.
     */
    public static void alarmServiceAction(Context context, String action) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.setAction(action);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Cancels the alarm that `AlarmService.setWeatherAlarm` set. The PendingIntent is built the
     * same way, so the two compare equal.
     */
    public static void cancelWeatherAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        // AlarmManager.cancel matches by Intent.filterEquals, which compares action, component and
        // package but not extras, and it also needs request code 0. Any change to these values
        // must be made the same way where the alarm is set.
        alarmIntent.setAction("");
        alarmIntent.setPackage(context.getPackageName());
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(alarmPendingIntent);
        // Clearing the flag matters, because "SetWeatherAlarm" schedules nothing while the flag is
        // still true.
        context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean("isWeatherAlarm", false).commit();
        Log.d(TAG, "Weather alarm canceled");
    }

    public static void sendDataToWatch(PutDataRequest request, Context context) {
        Wearable.getDataClient(context).putDataItem(request);
    }

    public static Notification createNotification(Context context, String channelId, String title, String text, boolean isOngoing, int smallIcon) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is created once per id and reused after that, so its name stays the title from
        // the first call.
        if (notificationManager.getNotificationChannel(channelId) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW));
        }
        return new Notification.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(isOngoing)
                .setSmallIcon(smallIcon)
                .build();
    }

    public static void displayForegroundServiceNotification(Service service, int id, Notification notification) {
        service.startForeground(id, notification);
    }

    /**
     * Draws the face for each clock widget kind that is placed and shows it in those widgets.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The shorter screen side. At 1080 by 2340 it is 1080, so the large face is 540 px and the
        // small one 324 px; the widget image comes out 1.4 times that, 756 and 453.
        int screen = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) {
            updateWidget(context, appWidgetManager, ClockWidgetLarge.class, (int) (screen * 0.5f));
        }
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) {
            updateWidget(context, appWidgetManager, ClockWidgetSmall.class, (int) (screen * 0.3f));
        }
    }

    private static void updateWidget(Context context, AppWidgetManager appWidgetManager, Class<?> provider, int size) {
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, provider));
        // With no placed widget of this kind there is nothing to draw.
        if (appWidgetIds.length == 0) {
            return;
        }
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        remoteViews.setImageViewBitmap(R.id.widgetImage, drawWatchFace.getWidgetBitmap());
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
        // Must stay after updateAppWidget, which has already sent the RemoteViews, bitmap
        // included, to the widget host.
        drawWatchFace.recycleAllBitmaps();
    }

    /**
     * Decodes the resource and scales it to `width`, keeping its proportions.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resId, float width) {
        return scaleToWidth(BitmapFactory.decodeResource(resources, resId), width);
    }

    public static Bitmap getBitmapFromPath(String path, int width) {
        return scaleToWidth(BitmapFactory.decodeFile(path), width);
    }

    private static Bitmap scaleToWidth(Bitmap bitmap, float width) {
        // Height keeps the aspect ratio: a 400 by 300 bitmap scaled to width 200 gets height
        // round(300 × 200 / 400) = 150.
        int height = Math.round(bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, Math.round(width), height, true);
    }

    /**
     * Makes the folder and an empty `.nomedia` file in it, so galleries skip its images.
     */
    public static void createNoMediaFile(File dir) {
        dir.mkdirs();
        try {
            // createNewFile returns false without error when the file exists, and mkdirs does the
            // same for an existing folder, so repeat calls do no harm.
            new File(dir, ".nomedia").createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "createNoMediaFile: " + e);
        }
    }
}
