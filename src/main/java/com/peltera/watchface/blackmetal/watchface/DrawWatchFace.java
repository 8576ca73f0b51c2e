/*
 * Renders an analog watch face with three complication slots into one square offscreen bitmap. The
 * result is then shown in an ImageView, wrapped in a watch-frame image for a home-screen widget,
 * or painted onto a live-wallpaper canvas. Setup runs setupEverything, scaleAllImages and
 * setPaintTextSizes in that order, either on a background AsyncTask or synchronously for widgets,
 * and onVisibilityChanged then marks the face ready. Each onDraw paints the background, the
 * complications and the hands, then masks the result, and it re-reads nearly every choice from
 * shared preferences on every frame. A Handler loop, a time-zone receiver, an accelerometer
 * listener and a preference listener keep the face current.
 */
package com.peltera.watchface.blackmetal.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.blackmetal.R;
import com.peltera.watchface.blackmetal.utils.DateFormatter;
import com.peltera.watchface.blackmetal.utils.PelteraData;
import com.peltera.watchface.blackmetal.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds all drawing state for one face: the context, an optional ImageView, the widget and
 * live-wallpaper flags, and the pixel size of the square face. Paints, bitmaps and positions are
 * fields shared across draw calls, so a draw can only work after setup has filled them; drawClock
 * and isWatchfaceReady gate this in onDraw. The Google API callbacks only log or clear
 * stepsRequested.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Update rate in milliseconds for interactive mode.
     */
    private long digital_mInteractiveUpdateRateMs = DIGITAL_NORMAL_UPDATE_RATE_MS;

    static final String DIGITAL_COLON_STRING = ":";

    static final int DIGITAL_NORMAL_ALPHA = 255;
    static final int DIGITAL_MUTE_ALPHA = 255;
    /**
     * Keys passed to setupOptions to choose which paints a color goes into. setupOptions acts on
     * BACKGROUND, NUMBER, HANDS, SECONDS, MINUTES, HOURS, HIGHLIGHT, TEXT and AMBIENT, and any
     * other key changes nothing.
     */
    public static final int BACKGROUND_COLOR = 0;
    public static final int BACKGROUND1_COLOR = 1;
    public static final int BACKGROUND2_COLOR = 2;
    public static final int HIGHLIGHT_COLOR = 3;
    public static final int HIGHLIGHT1_COLOR = 4;
    public static final int HIGHLIGHT2_COLOR = 5;
    public static final int GLOW_COLOR = 6;
    public static final int GLOW1_COLOR = 7;
    public static final int GLOW2_COLOR = 8;
    public static final int AMBIENT_COLOR = 9;
    public static final int NUMBER_COLOR = 10;
    public static final int TEXT_COLOR = 11;
    public static final int TEXT1_COLOR = 12;
    public static final int TEXT2_COLOR = 13;
    public static final int HANDS_COLOR = 14;
    public static final int SECONDS_COLOR = 15;
    public static final int MINUTES_COLOR = 16;
    public static final int HOURS_COLOR = 17;
    /**
     * Slot ids, used as keys into the four position arrays and by getIcon to build icon file
     * names. Only the first three get positions and are drawn.
     */
    public final static int COMPLICATION_DIGITAL = 0;
    public final static int COMPLICATION_DATE = 1;
    public final static int COMPLICATION_WATCH = 2;
    public final static int COMPLICATION_PHONE = 3;
    public final static int COMPLICATION_WEATHER = 4;
    public final static int COMPLICATION_STEP = 5;
    /**
     * Sizes the position arrays in scaleAllImages. These are the three slots that drawDigital
     * draws.
     */
    public final static int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL, COMPLICATION_DATE, COMPLICATION_WATCH};

    private final String TAG = "DrawWatchFace";

    /**
     * Name of the preference file. getIcon also uses the text before its first underscore as the
     * prefix of icon file names.
     */
    private final String SHARED_PREF_NAME = "BlackMetal_Prefs";

    /**
     * Handler message id for updating the time.
     */
    private static final int MSG_UPDATE_TIME = 0;

    private boolean isLiveWallpaper = false;

    /**
     * Values compared against the "screenMode" preference. Outline switches to the line-drawn
     * ambient face, grayscale forces white tints, and any other value keeps the theme colors.
     */
    private final int OUTLINE_MODE = 0;
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;

    private int screenMode;

    protected Time time;

    private int messageIncrement = 0;

    /**
     * Set by drawBackground on every frame and true only when the outline ambient look is active.
     * The complication code reads it later in the same frame.
     */
    private boolean drawAmbient;

    /**
     * Ratio of the face size to the width of the mask drawable, set by setImageScale. Every face
     * bitmap and the hand shadow offsets are multiplied by it.
     */
    private float scale;

    private int textColor;

    private int textColor2;

    private int highlightColor;

    private int backgroundColor;

    private int handsColor;

    private int numbersColor;

    private int secondsColor;

    private int minutesColor;

    private int hoursColor;

    private int ambientColor;
    private SharedPreferences sharedPrefs;
    private SharedPreferences.Editor prefEditor;
    private boolean isRound;
    /**
     * Square offscreen bitmap of screenSize pixels that every draw step paints into through
     * canvas. It is what ends up in the ImageView, the widget or the wallpaper.
     */
    private Bitmap palletBitmap;
    private Canvas canvas;

    private Paint watchBatteryTextPaint;
    private Paint watchBitmapPaint;
    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private float watchBatteryText_yOffset;
    private float watchBatteryIcon_yOffset;
    private Paint phoneBitmapPaint;
    private Paint phoneBatteryTextPaint;
    private float batteryText_xOffset;
    private float batteryIcon_xOffset;
    private float phoneBatteryText_yOffset;
    private float phoneBatteryIcon_yOffset;

    private Paint weatherBitmapPaint;
    private float mXOffset_weatherText;
    private float mYOffset_weatherText;
    private float mXOffset_weatherIcon;
    private float mYOffset_weatherIcon;
    private Paint weatherTextPaint;
    private String currentTemp = "-°";
    private int tempInCelcius;
    private Bitmap weatherIconBitmap;
    private int tempInFahrenheit;
    private Bitmap stepCounterBitmap;
    private Paint stepTextPaint;
    private String steps;
    private int stepsTotal;

    private Paint datePaint;
    private boolean isAbrev = true;
    private int dateLines = 2;
    private String dateString1;
    private String dateString2;
    private int weatherCondition;
    private float date_xOffset;
    private float date_yOffset;
    /**
     * Widget mode widens the ring strokes, hides the second hand and the digital seconds, skips
     * the animated and glow backgrounds, and reloads weather, frame image, colors and time zones
     * on each onDraw.
     */
    private boolean isWidget;
    private ImageView imageView;
    private PelteraData pelteraData;
    /**
     * Becomes true in onVisibilityChanged. Until then onDraw draws no face content and only
     * applies the mask.
     */
    private boolean isWatchfaceReady = false;
    private int dateStartValue = 0;
    private int dateLongTextRefresh = 0;
    private int watchStartValue = 0;
    private int watchLongTextRefresh = 0;
    private int digitalStartValue = 0;
    private int digitalLongTextRefresh = 0;
    private Paint complicationTextPaint;
    private Paint compRangedValue1Paint;
    private Paint compRangedValue2Paint;
    private Paint shortcutPaint;
    private Paint complicationLongTextPaint;
    private Paint shortcutBWPaint;
    /**
     * Drawn last with the DST_IN paint, so the face keeps only the pixels where this mask is
     * opaque.
     */
    private Bitmap canvasMaskBitmap;
    private Paint canvasMaskPaint;
    private PutDataRequest requestToSend;


    /**
     * Last digital-time and step strings whose text size was fitted. The fit is redone only when
     * the string changes, and clearing these forces a re-fit.
     */
    private String tempDigital = "";
    private String tempStep = "";

    /**
     * Rotation of the watch, in degrees, derived from the accelerometer.
     */
    private float rotationDegree = 0;
    private Bitmap backgroundBitmap;
    private Bitmap ticksBitmap;
    private Bitmap numbersBitmap;
    private Bitmap centerBitmap;
    private Bitmap compPlateBitmap;
    private Bitmap hourHandBitmap;
    private Bitmap minuteHandBitmap;
    private Bitmap hourHandColorBitmap;
    private Bitmap minuteHandColorBitmap;
    private Bitmap hourHandAmbientBitmap;
    private Bitmap minuteHandAmbientBitmap;
    private Bitmap secondHandBitmap;
    private Bitmap hourHandShadowBitmap;
    private Bitmap minuteHandShadowBitmap;
    private Bitmap secondHandShadowBitmap;
    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;
    private Paint colorHoursTintBitmapPaint;
    private Paint colorMinutesTintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;
    private Paint colorHighlightTintBitmapPaint;
    private Paint numbersBitmapPaint;
    private Paint mHandCenterPaintBitmap;
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    /**
     * Reused on every frame and reset before each setRotate, so no earlier transform carries over.
     */
    private Matrix handHourMatrix = new Matrix();
    private Matrix handMinuteMatrix = new Matrix();
    private Matrix handSecondMatrix = new Matrix();
    private Matrix handSecondAnimationMatrix = new Matrix();
    private Matrix handHourMatrixShadow = new Matrix();
    private Matrix handMinuteMatrixShadow = new Matrix();
    private Matrix handSecondMatrixShadow = new Matrix();
    /**
     * Pixel offsets of each hand's shadow from its hand, set in scaleAllImages as scale times 6
     * and 9 for hours, 8 and 10 for minutes, and 10 and 14 for seconds. A scale of 0.5 shifts the
     * hour shadow by 3 by 4.5 pixels.
     */
    private float hourShadowX;
    private float hourShadowY;
    private float minuteShadowX;
    private float minuteShadowY;
    private float secondShadowX;
    private float secondShadowY;
    private int screenWidth;
    private int screenHeight;
    /**
     * Face center, half of screenSize. The hand matrices and the background rotations pivot here.
     */
    private float mCenterX;
    private float mCenterY;
    private Paint backgroundPaint;
    private float digital_mLineHeight;
    private String digital_mAmString;
    private String digital_mPmString;
    private Calendar digitalCalendar;
    private Calendar analogCalendar;
    private DateFormat dateFormat;
    private SimpleDateFormat dayOfWeekFormat;
    private boolean digital_mLowBitAmbient;
    private boolean digitalMute;
    /**
     * Cleared while scaleAllImages or setWeather rebuild bitmaps. While it is false, onDraw draws
     * only a plain black disk instead of the face.
     */
    private boolean drawClock;
    private Paint tickPaint;
    private float digital_amPm_xOffset;
    private float digital_amPm_yOffset;
    private Paint digitalAmPmPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint backgroundBitmapPaint;
    private Paint backgroundColorTintPaint;
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;
    private static final long DIGITAL_NORMAL_UPDATE_RATE_MS = 1000;
    private float digital_time_xOffset;
    private float digital_time_yOffset;
    private Paint digitalColonPaint;
    private Bitmap emptyWatch;
    private int screenSize;
    private RemoteViews remoteViews;
    private Bitmap widgetBitmap;
    private Typeface DIGITAL_NORMAL_TYPEFACE;
    private Bitmap backgroundCenterBitmap;
    /**
     * Accumulated rotation angles of the animated center and outer background layers. They step
     * down on each animated frame and reset to 0 at -360, and the non-animated branch keeps
     * drawing at the last values.
     */
    private int backgroundCenterRotateDegree;
    private int backgroundRotateDegree;
    private ComponentName thisWidget;
    private AppWidgetManager appWidgetManager;
    private boolean stepsRequested;

    /**
     * Per-slot center, width and height in pixels, filled by scaleAllImages as fractions of the
     * face size.
     */
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;
    /**
     * Body of the redraw loop, built in SetupTask.onPostExecute for non-widget faces. It calls
     * onDraw and reposts itself on mHandler.
     */
    private Runnable refreshWatchRunnable;
    private Handler mHandler;
    private Context context;

    /**
     * Only stores its arguments. Nothing can be drawn until createWatch or createWatchWidget has
     * run setup.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean isWidget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        this.isWidget = isWidget;
        this.screenSize = screenSize;
    }

    /**
     * First setup step. It loads preferences and the data store, creates the sensor handles, the
     * offscreen bitmap and every paint, then reads the theme colors. It must run before
     * scaleAllImages, whose steps use these paints and preferences, and SetupTask may run it on a
     * background thread.
     */
    private void setupEverything() {

        Resources resources = context.getResources();
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        pelteraData = new PelteraData(context, "data", "YOUR_DATA_KEY");

        // Marks setup as unfinished in shared preferences. createWatchWidget and SetupTask set the
        // flag back to true once the face is ready.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        time = new Time();

        // The typeface must exist before the first createTextPaint call below, because that call
        // reads it.
        DIGITAL_NORMAL_TYPEFACE =
                Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

        // All drawing goes into this bitmap, and its size fixes the coordinate space that the
        // positions computed later refer to.
        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(palletBitmap);

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);
        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientColorTintPaint.setAlpha(255);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setStrokeWidth(3);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.holo_blue_dark));
        ambientCircleCenterPaint.setAlpha(255);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.FILL);
        ambientCircleCenterPaint.setStrokeWidth(3);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.digital_hour));
        tickPaint.setStrokeWidth(2);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        analogCalendar = Calendar.getInstance();

        digital_mLineHeight = resources.getDimension(R.dimen.digital_line_height);
        digital_mAmString = "AM";
        digital_mPmString = "PM";

        // Initializes background.
        backgroundPaint = new Paint();
        // This black paint also fills the plain disk drawn while drawClock is false and the base
        // disk of the ambient background.
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        // Initializes Watch Face.
        datePaint = createTextPaint(resources.getColor(R.color.digital_date));
        datePaint.setColor(resources.getColor(R.color.digital_date));
        datePaint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint = createTextPaint(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setColor(resources.getColor(R.color.digital_hour));
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);

        digitalMinutePaint = createTextPaint(resources.getColor(R.color.digital_minute));
        digitalMinutePaint.setColor(resources.getColor(R.color.black));

        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setColor(resources.getColor(R.color.digital_am_pm));
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white));
        digitalSecondsPaint.setColor(resources.getColor(R.color.white));
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        digitalColonPaint = createTextPaint(resources.getColor(R.color.digital_colons));
        digitalColonPaint.setColor(resources.getColor(R.color.black));

        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.digital_watch));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.black));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);

        // Icon paints start with a black SRC_ATOP filter, which paints every opaque icon pixel
        // black and keeps its alpha. setupOptions(TEXT_COLOR) or setColor later swap in the text
        // color.
        PorterDuffColorFilter filter =
                new PorterDuffColorFilter(resources.getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);

        stepTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.digital_phone));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.black));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(filter);

        weatherTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.black));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(filter);

        complicationTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationTextPaint.setTextAlign(Paint.Align.CENTER);

        complicationLongTextPaint = createTextPaint(resources.getColor(R.color.digital_weather));
        complicationLongTextPaint.setTextAlign(Paint.Align.CENTER);

        // Ring paints for ranged complications: the first draws the full track and the second the
        // filled part in the seconds color. The stroke is 15 px for widgets and 4 px otherwise.
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue1Paint.setStrokeWidth(15f);
        } else {
            compRangedValue1Paint.setStrokeWidth(4f);
        }
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);

        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        if (isWidget) {
            compRangedValue2Paint.setStrokeWidth(15f);
        } else {
            compRangedValue2Paint.setStrokeWidth(4f);
        }
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);

        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandBitmapPaint.setFilterBitmap(true);

        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.black));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);

        colorMinutesTintBitmapPaint = new Paint();
        colorMinutesTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorMinutesTintBitmapPaint.setFilterBitmap(true);

        colorHoursTintBitmapPaint = new Paint();
        colorHoursTintBitmapPaint.setTextAlign(Paint.Align.CENTER);
        colorHoursTintBitmapPaint.setFilterBitmap(true);

        colorHighlightTintBitmapPaint = new Paint();
        colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.black));
        colorHighlightTintBitmapPaint.setFilterBitmap(true);

        numbersBitmapPaint = new Paint();
        numbersBitmapPaint.setStyle(Paint.Style.FILL);
        numbersBitmapPaint.setColor(resources.getColor(R.color.black));
        numbersBitmapPaint.setFilterBitmap(true);

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        // DST_IN keeps the pixels already drawn only where the mask is opaque, scaled by the
        // mask's alpha, so drawing the mask last cuts the face to its shape.
        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);
        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);

        // Saturation 0 turns shortcut images gray. Small-image complications use this paint in
        // ambient-like states.
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(cm));

        // Sets the colors.
        setThemeColors();

        screenMode = sharedPrefs.getInt("screenMode", 1);

        digitalCalendar = Calendar.getInstance();
        date = new Date();

        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        currentTemp = "13°";
    }

    /**
     * Reads each user color from preferences and falls back to a resource color when none is
     * stored. It only fills fields; setThemeOptions pushes the colors into the paints.
     */
    private void setThemeColors() {
        backgroundColor = sharedPrefs.getInt("backgroundColorPicker", context.getResources().getColor(R.color.holo_blue_dark));
        numbersColor = sharedPrefs.getInt("numberColorPicker", context.getResources().getColor(R.color.white));
        handsColor = sharedPrefs.getInt("handColorPicker", context.getResources().getColor(R.color.holo_blue_light));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", context.getResources().getColor(R.color.holo_blue_light));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", context.getResources().getColor(R.color.holo_blue_darker));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", context.getResources().getColor(R.color.holo_blue_dark));

        highlightColor = sharedPrefs.getInt("highlightColorPicker", context.getResources().getColor(R.color.white));

        textColor = sharedPrefs.getInt("textColorPicker", context.getResources().getColor(R.color.white));

        ambientColor = sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white));
    }

    private Resources getResources() {
        return context.getResources();
    }

    /**
     * Re-reads the theme colors and applies the background, number, seconds, minutes, hours and
     * text colors. The hands, highlight and ambient colors are not applied here.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND_COLOR, backgroundColor);
        setupOptions(NUMBER_COLOR, numbersColor);
        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);
        setupOptions(TEXT_COLOR, textColor);
    }

    boolean digitalTimeReceiverRegistered;
    /**
     * Runs on time and time-zone change broadcasts. Each calendar follows the device zone only
     * while its preference still holds "default", so a zone the user chose survives the change.
     * The date formats are then rebuilt against digitalCalendar.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // A zone id carried by the broadcast resets the Time object to that zone before it is
            // set to now.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            initFormats();
        }
    };
    private Date date;

    /**
     * Builds the weekday and month-day formats in the current locale and binds both to
     * digitalCalendar, so they use that calendar's zone.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    /**
     * Routes one color to the paints for the given key. Bitmap layers get MULTIPLY filters, so
     * white pixels in the art take the color and black ones stay black. Text paints get the plain
     * color, and icon paints get SRC_ATOP, which recolors every opaque pixel.
     */
    public void setupOptions(int key, int color) {
        if (key == BACKGROUND_COLOR) {
            backgroundColorTintPaint.setColor(color);
            // setAlpha after setColor overrides the color's own alpha, so the tint circle is drawn
            // at 30 of 255, about 12 percent, over the center background.
            backgroundColorTintPaint.setAlpha(30);

        } else if (key == NUMBER_COLOR) {
            PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            numbersBitmapPaint.setColorFilter(filter);

        } else if (key == HANDS_COLOR) {
            PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(filter);

        } else if (key == SECONDS_COLOR) {
            PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorSecondsTintBitmapPaint.setColorFilter(filter);
            // The seconds color also fills the ranged-complication arc and colors the digital
            // seconds text.
            compRangedValue2Paint.setColor(color);
            digitalSecondsPaint.setColor(color);

        } else if (key == MINUTES_COLOR) {
            PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorMinutesTintBitmapPaint.setColorFilter(filter);

        } else if (key == HOURS_COLOR) {
            PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHoursTintBitmapPaint.setColorFilter(filter);

        } else if (key == HIGHLIGHT_COLOR) {
            PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            colorHighlightTintBitmapPaint.setColorFilter(filter);

        } else if (key == TEXT_COLOR) {
            digitalHourPaint.setColor(color);
            digitalMinutePaint.setColor(color);
            digitalAmPmPaint.setColor(color);
            digitalColonPaint.setColor(color);
            watchBatteryTextPaint.setColor(color);
            phoneBatteryTextPaint.setColor(color);
            weatherTextPaint.setColor(color);
            datePaint.setColor(color);
            stepTextPaint.setColor(color);
            complicationTextPaint.setColor(color);
            complicationLongTextPaint.setColor(color);

            PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            watchBitmapPaint.setColorFilter(filter);
            phoneBitmapPaint.setColorFilter(filter);
            weatherBitmapPaint.setColorFilter(filter);
            stepTextPaint.setColorFilter(filter);

        } else if (key == AMBIENT_COLOR) {
            PorterDuffColorFilter filter =
                    new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
            // Used for the outline ambient look: the tint paint, the tick lines and the hand paint
            // take the ambient color. Because the tint paint's filter is MULTIPLY, drawing with it
            // in white later yields the ambient color, while black stays black.
            ambientColorTintPaint.setColorFilter(filter);
            tickPaint.setColor(color);
            clockHandBitmapPaint.setColorFilter(filter);
        }
    }

    /**
     * Replaces the hand paint with a fresh white, filtered paint. This drops any ambient MULTIPLY
     * filter that outline mode put on it, so leaving outline mode restores the hands' own colors.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Chooses colors by state. Real ambient mode and the always-ambient preference are handled
     * alike, and the screen mode then decides. Outline sets the text, seconds and ambient paints
     * to the ambient color. Grayscale applies white, which under MULTIPLY leaves the bitmap art
     * unchanged and turns the text white. Any other mode, or neither ambient state, restores the
     * theme colors.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, Color.WHITE);
                setupOptions(NUMBER_COLOR, Color.WHITE);
                setupOptions(SECONDS_COLOR, Color.WHITE);
                setupOptions(MINUTES_COLOR, Color.WHITE);
                setupOptions(HOURS_COLOR, Color.WHITE);
                setupOptions(TEXT_COLOR, Color.WHITE);
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
                resetHandsFilter();
                setupOptions(BACKGROUND_COLOR, Color.WHITE);
                setupOptions(NUMBER_COLOR, Color.WHITE);
                setupOptions(SECONDS_COLOR, Color.WHITE);
                setupOptions(MINUTES_COLOR, Color.WHITE);
                setupOptions(HOURS_COLOR, Color.WHITE);
                setupOptions(TEXT_COLOR, Color.WHITE);
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        } else {
            resetHandsFilter();
            setThemeOptions();
        }
    }

    private Paint createTextPaint(int textColor) {
        return createTextPaint(textColor, DIGITAL_NORMAL_TYPEFACE);
    }

    /**
     * Base for every text paint: color, typeface and anti-aliasing. resetTextPaint sets the size
     * later.
     */
    protected Paint createTextPaint(int textColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sizes the four paints that scale only with the face. It must follow scaleAllImages, which
     * sets the screenWidth that resetTextPaint reads.
     */
    public void setPaintTextSizes() {
        isRound = true;

        resetTextPaint(digitalHourPaint, 105, 28);
        resetTextPaint(digitalMinutePaint, 60, 27);
        resetTextPaint(digitalColonPaint, 74, 27);
        resetTextPaint(stepTextPaint, 70, 16);
    }

    /**
     * Sets the text size to largeSize scaled from a 300-pixel design face: screenWidth / 300 *
     * largeSize, so 28 stays 28 on a 300 px face and becomes about 37.3 on a 400 px face. Callers
     * often shrink the size further with resizePaintTextSize, so they call this again before each
     * fit to start from the full size.
     */
    private synchronized void resetTextPaint(Paint mPaint, int smallSize, int largeSize) {
        mPaint.setTextSize(((float) screenWidth / 300) * largeSize);
    }

    /**
     * Puts one color into every text paint and, through SRC_ATOP, into the icon paints. Unlike
     * setupOptions(TEXT_COLOR), it also colors the seconds text.
     */
    public void setColor(int color) {
        digitalHourPaint.setColor(color);
        digitalColonPaint.setColor(color);
        digitalMinutePaint.setColor(color);
        digitalAmPmPaint.setColor(color);
        digitalSecondsPaint.setColor(color);
        datePaint.setColor(color);
        watchBatteryTextPaint.setColor(color);
        phoneBatteryTextPaint.setColor(color);
        weatherTextPaint.setColor(color);
        stepTextPaint.setColor(color);
        complicationTextPaint.setColor(color);
        complicationLongTextPaint.setColor(color);

        PorterDuffColorFilter filter =
                new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(filter);
        phoneBitmapPaint.setColorFilter(filter);
        weatherBitmapPaint.setColorFilter(filter);
        stepTextPaint.setColorFilter(filter);
    }

    /**
     * Zero-pads to two digits, so 7 becomes "07".
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Calendar.AM_PM yields Calendar.AM or Calendar.PM, and any value other than AM gives the PM
     * text.
     */
    private String getAmPmString(int index) {
        return index == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Second setup step. It derives the center and scale from screenSize, applies colors, lays out
     * the three slots, decodes and scales every face bitmap, and sizes the icons and text that
     * depend on slot heights. drawClock is cleared at the start and set again at the end;
     * setWeather also sets it when it returns.
     */
    public void scaleAllImages() {
        drawClock = false;
        screenWidth = screenSize;
        screenHeight = screenSize;

        mCenterX = screenWidth / 2f;
        mCenterY = screenHeight / 2f;

        // Must come before any scaleImage call, because it sets the scale those calls use. The
        // width of the mask drawable is the reference.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);

        setThemeOptions();

        setAmbientScreenColors();

        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);

        // Slot layout as fractions of the face: digital at the lower right, watch at the lower
        // left and date at the upper middle, each 0.237 wide and about 0.097 high. On a 400 px
        // face the digital slot is centered at about (283, 248) and is about 95 by 39 pixels.
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.70817703f);
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.29257315f);
        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.6204051f);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.2603151f);
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.6204051f);
        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.237f);
        compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.237f);
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.237f);
        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.09677419f);
        compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.09677419f);
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.09677419f);


        // The watch-frame image is loaded only in widget mode. The live-wallpaper drawing also
        // needs it, so resetEverything and the wallpaper fallback switch widget mode on around
        // setup.
        if (isWidget) {
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }

        backgroundBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background), screenWidth, false);

        backgroundCenterBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_center), screenWidth, false);
        ticksBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_ticks), screenWidth, false);
        numbersBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_numbers), screenWidth, false);
        centerBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_center), screenWidth, false);
        compPlateBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_comp), screenWidth, false);
        hourHandBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour), screenWidth, false);
        minuteHandBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute), screenWidth, false);
        hourHandColorBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_color), screenWidth, false);
        minuteHandColorBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_color), screenWidth, false);
        hourHandAmbientBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_ambient), screenWidth, false);
        minuteHandAmbientBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_ambient), screenWidth, false);
        secondHandBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second), screenWidth, false);
        hourHandShadowBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_hour_shadow), screenWidth, false);
        minuteHandShadowBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_minute_shadow), screenWidth, false);
        secondHandShadowBitmap =
                scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_hand_second_shadow), screenWidth, false);

        // These icon and text sizes read the slot heights, so they must follow the arrays above.
        // resetStepIcon gets the digital switch, resetDigitalText the step switch and
        // resetDateText the weather switch; each switch tells whether a second item shares the
        // slot.
        resetBatteryIcons();
        resetStepIcon(sharedPrefs.getBoolean("isDigitalSwitch", true));
        setWeather();
        resetDigitalText(sharedPrefs.getBoolean("isStepSwitch", true));
        resetDateText(sharedPrefs.getBoolean("isWeatherSwitch", true));
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        // Shadow offsets grow with the face. With a scale of 0.5, the second-hand shadow sits 5 px
        // to the right of and 7 px below the hand.
        hourShadowX = (scale * 6);
        hourShadowY = (scale * 9);
        minuteShadowX = (scale * 8);
        minuteShadowY = (scale * 10);
        secondShadowX = (scale * 10);
        secondShadowY = (scale * 14);
        drawClock = true;
    }

    /**
     * Decodes the mask only to read its width, then recycles it. For example, a 400 px face and an
     * 800 px wide drawable give a scale of 0.5.
     */
    private void setImageScale(Resources resources, int resource) {
        Log.d(TAG, "setImageScale()");

        backgroundBitmap =
                BitmapFactory.decodeResource(resources, resource);

        scale = ((float) screenWidth) / backgroundBitmap.getWidth();
        recycleBitmap(backgroundBitmap);
    }

    /**
     * Multiplies both sides by scale. With mustBeResized set, it scales only images wider than
     * screenWidth + 1. Every call here passes false, so every bitmap is scaled.
     */
    private Bitmap scaleImage(Bitmap imageBitmap, int screenWidth, boolean mustBeResized) {
        if (mustBeResized) {
            if (imageBitmap.getWidth() > (screenWidth + 1)) {
                imageBitmap = Bitmap.createScaledBitmap(imageBitmap,
                        (int) (imageBitmap.getWidth() * scale),
                        (int) (imageBitmap.getHeight() * scale), true);
            }
        } else {
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap,
                    (int) (imageBitmap.getWidth() * scale),
                    (int) (imageBitmap.getHeight() * scale), true);
        }

        return imageBitmap;
    }

    /**
     * Clears the fitted-text caches, frees all bitmaps and rebuilds synchronously in widget mode
     * so that the watch-frame image is loaded too. It then switches to live-wallpaper mode and
     * leaves widget mode off.
     */
    public void resetEverything() {
        tempDigital = "";
        tempStep = "";

        recycleAllBitmaps();
        setWidget(true);

        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);
    }

    public void resetTempHolders() {
        tempDigital = "";
        tempStep = "";
    }

    /**
     * When the watch and phone batteries share the slot, each icon is requested at 80 percent of
     * the slot height with text size 21. With only one of them, both icons use the full height and
     * text size 22. Needs compHeightArray, so it only works after scaleAllImages has laid out the
     * slots.
     */
    public void resetBatteryIcons() {
        if (sharedPrefs.getBoolean("isWatchSwitch", false)
                && sharedPrefs.getBoolean("isPhoneSwitch", false)) {

            watchIconBitmap =
                    Utils.getBitmapFromResource(context.getResources(),
                            R.drawable.watch_ic_watch, compHeightArray.get(COMPLICATION_WATCH) * 0.8f);
            phoneIconBitmap =
                    Utils.getBitmapFromResource(context.getResources(),
                            R.drawable.watch_ic_phone, compHeightArray.get(COMPLICATION_WATCH) * 0.8f);
            resetTextPaint(watchBatteryTextPaint, 75, 21);
            resetTextPaint(phoneBatteryTextPaint, 75, 21);
        } else {
            watchIconBitmap =
                    Utils.getBitmapFromResource(context.getResources(),
                            R.drawable.watch_ic_watch, compHeightArray.get(COMPLICATION_WATCH));
            phoneIconBitmap =
                    Utils.getBitmapFromResource(context.getResources(),
                            R.drawable.watch_ic_phone, compHeightArray.get(COMPLICATION_WATCH));
            resetTextPaint(watchBatteryTextPaint, 75, 22);
            resetTextPaint(phoneBatteryTextPaint, 75, 22);
        }
    }

    /**
     * With the digital time in the same slot, the step icon is requested at 60 percent of the slot
     * height, otherwise at full height: about 23 or 39 px on a 400 px face.
     */
    public void resetStepIcon(boolean watchIsDigital) {
        if (watchIsDigital) {
            stepCounterBitmap =
                    Utils.getBitmapFromResource(context.getResources(),
                            R.drawable.watch_ic_step_counter, compHeightArray.get(COMPLICATION_DIGITAL) * 0.6f);
        } else {
            stepCounterBitmap =
                    Utils.getBitmapFromResource(context.getResources(),
                            R.drawable.watch_ic_step_counter, compHeightArray.get(COMPLICATION_DIGITAL));
        }
    }

    /**
     * AM/PM and seconds text are smaller (15 and 16) when steps share the digital slot and larger
     * (17 and 18) when the time is alone.
     */
    public void resetDigitalText(boolean sharesWithSteps) {
        if (sharesWithSteps) {
            resetTextPaint(digitalAmPmPaint, 55, 15);
            resetTextPaint(digitalSecondsPaint, 55, 16);
        } else {
            resetTextPaint(digitalAmPmPaint, 55, 17);
            resetTextPaint(digitalSecondsPaint, 55, 18);
        }
    }

    /**
     * Date text size is 18 when weather shares the date slot and 20 otherwise.
     */
    public void resetDateText(boolean sharesWithWeather) {
        if (sharesWithWeather) {
            resetTextPaint(datePaint, 66, 18);
        } else {
            resetTextPaint(datePaint, 55, 20);
        }
    }


    /**
     * Loads one of eight frame drawables by index, requested at 1.48 times the face size. Any
     * other index leaves the previous frame in place.
     */
    public void setupWidgetImage(int widgetImage) {
        switch (widgetImage) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                break;
        }
    }

    /**
     * Returns the scaled image, or null when scaling throws or runs out of memory.
     */
    private Bitmap resizeBitmap(Bitmap image, int width, int height) {
        try {
            image = Bitmap.createScaledBitmap(image, width, height, true);

            return image;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Draws the twelve hour ticks of the ambient background.
     *
     * @param canvas The canvas on which the ticks are drawn.
     */
    private void drawTicks(Canvas canvas) {
        final float innerTickRadius;

        // The inner end of each tick sits 50 px inside the rim on faces larger than 300 px and 10
        // px inside otherwise. On a 400 px face the ticks run from radius 150 to 200.
        if (screenSize > 300) {
            innerTickRadius = mCenterX - 50;
        } else {
            innerTickRadius = mCenterX - 10;
        }
        final float outerTickRadius = mCenterX;

        for (int tickIndex = 0; tickIndex < 12; tickIndex++) {
            // Tick i sits at i times 30 degrees. Sin gives x and minus cos gives y, so tick 0
            // points to 12 o'clock and tick 3 to 3 o'clock.
            float tickRot = (float) (tickIndex * Math.PI * 2 / 12);
            float innerX = (float) Math.sin(tickRot) * innerTickRadius;
            float innerY = (float) -Math.cos(tickRot) * innerTickRadius;
            float outerX = (float) Math.sin(tickRot) * outerTickRadius;
            float outerY = (float) -Math.cos(tickRot) * outerTickRadius;

            canvas.drawLine(mCenterX + innerX, mCenterY + innerY, mCenterX + outerX, mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Draws one frame into palletBitmap and publishes it. The face is drawn only when drawClock
     * and isWatchfaceReady are both true. Complications are skipped in ambient mode when the user
     * turned them off, and the hands come last so they cover the complications.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }

        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);
        time.setToNow();

        // Widgets have no listeners, so weather, frame image, colors and time zones are reloaded
        // from storage on every draw.
        if (isWidget) {
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }

        if (drawClock) {
            if (isWatchfaceReady) {
                drawBackground(canvas);
                if (drawComps()) {
                    drawDigital(canvas, now);
                }
                drawAnalog(canvas, time);
            }
        } else {
            // While drawClock is false, only a black disk the size of the face is drawn.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
        }

        // Cuts the face to the mask shape. Any error while drawing the mask is logged, and the
        // frame is still published.
        try {
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Widget output is centered on a square canvas 1.4 times the face size, with the frame
        // image drawn over the face. On a 400 px face the canvas is 560 px and the face sits at
        // offset 80.
        if (isWidget) {
            widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4), (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);
            Canvas widgetCanvas = new Canvas(widgetBitmap);
            widgetCanvas.drawBitmap(palletBitmap, widgetCanvas.getWidth() / 2 - palletBitmap.getWidth() / 2, widgetCanvas.getHeight() / 2 - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
            widgetCanvas.drawBitmap(emptyWatch, widgetCanvas.getWidth() / 2 - emptyWatch.getWidth() / 2, widgetCanvas.getHeight() / 2 - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
        } else if (!isLiveWallpaper) {
            if (imageView != null) {
                imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    /**
     * Paints the face and its frame onto a wallpaper canvas. Any "wallpaperSize" other than 0
     * centers them horizontally and replaces the centerX passed in. Placement 2 puts the frame's
     * top at 2.5 percent of the height, 3 puts its bottom at 66 percent, and any other value puts
     * its bottom 14 percent above the canvas bottom. With a 2000 px canvas and a 592 px frame,
     * placement 2 gives a center of 50 + 296 = 346.
     */
    public void setLiveWallpaper(Canvas canvas, float centerX) {
        if (canvas != null) {
            try {
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    centerX = canvas.getWidth() / 2;
                }

                float centerY;
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    centerY = canvas.getHeight() * 0.025f + emptyWatch.getHeight() / 2;
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    centerY = canvas.getHeight() * 0.66f - emptyWatch.getHeight() / 2;
                } else {
                    centerY = canvas.getHeight() - canvas.getHeight() * 0.14f - emptyWatch.getHeight() / 2;
                }

                canvas.drawBitmap(palletBitmap, centerX - palletBitmap.getWidth() / 2, centerY - palletBitmap.getHeight() / 2, backgroundBitmapPaint);
                canvas.drawBitmap(emptyWatch, centerX - emptyWatch.getWidth() / 2, centerY - emptyWatch.getHeight() / 2, backgroundBitmapPaint);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Full setup on the calling thread, used for widgets and wallpaper rebuilds. It runs the three
     * setup steps in order, then sets the ready flag, may start a service, and draws once. No
     * redraw loop is created here.
     */
    public synchronized void createWatchWidget() {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();

        onVisibilityChanged(true);
        // When the stored phone battery still reads the default "100%", a "Start" action is sent
        // through Utils.refreshServiceAction.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
        onDraw();
    }

    /**
     * Runs setup on the thread pool. SetupTask.onPostExecute then finishes on the main thread and,
     * outside widget mode, starts the redraw loop.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resumes after endWatchRefresh. It schedules the redraw loop after "updateTime" ms (35 by
     * default), re-registers the accelerometer under its conditions and, outside widget mode,
     * listens for preference changes. Before setup has built mHandler, only the last two steps
     * happen.
     */
    public void start() {
        if (mHandler != null) {
            mHandler.postDelayed(refreshWatchRunnable, sharedPrefs.getInt("updateTime", 35));
        }

        registerAccelerometer();

        if (!isWidget) {
            try {
                sharedPrefs.registerOnSharedPreferenceChangeListener(preferenceListener);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the smaller of the two values.
     */
    private int smaller(int first, int second) {
        return ((first > second) ? second : first);
    }

    /**
     * Returns the widget bitmap, scaled down to the smaller screen dimension when it is not smaller already.
     */
    public Bitmap getWidgetBitmap() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int widthScreen = size.x;
        int heightScreen = size.y;
        int originalWatchfaceWidth = widgetBitmap.getWidth();

        // On a 1080 by 1920 display, a 560 px widget bitmap is returned as is, while a 1400 px one
        // is scaled to 1080 by 1080. A scaling failure returns null. widgetBitmap is only created
        // by onDraw in widget mode.
        if (smaller(widthScreen, heightScreen) > originalWatchfaceWidth) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(widthScreen, heightScreen), smaller(widthScreen, heightScreen), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Selects the outline ambient look only when the face is in ambient or always-ambient mode and
     * the screen mode is outline. It also sets drawAmbient, which the complication code reads
     * later in the same frame, so it must run before that code.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else {
            drawAmbient = false;
            backgroundNonAmbient(canvas);
        }
    }

    /**
     * Outline background: a black disk, a ring at 0.565 of the radius, and the hour ticks. The
     * ring is set to white, but once setupOptions(AMBIENT_COLOR) has given the tint paint its
     * MULTIPLY filter, the ring shows in the ambient color.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2, backgroundPaint);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2 * 0.565f, ambientColorTintPaint);
        drawTicks(canvas);
    }

    /**
     * Subtracts the step on each call, which turns the layer counterclockwise, and restarts at 0
     * on reaching -360 or below. With the default speed of 2 the angle goes -2, -4, ... -360, then
     * 0.
     */
    private void setBackgroundRotateDegree(int rotateDegree) {
        backgroundRotateDegree -= rotateDegree;

        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * Same stepping for the center layer, which advances by the speed plus 10, so 12 degrees per
     * frame at the default speed.
     */
    private void setBackgroundCenterRotateDegree(int rotateDegree) {
        backgroundCenterRotateDegree -= rotateDegree;

        if (backgroundCenterRotateDegree <= -360) {
            backgroundCenterRotateDegree = 0;
        }
    }

    /**
     * Draws the center layer, an optional color tint over it, the outer background layer, the
     * numbers, then the ticks. In the animated case (not ambient, not widget, not always-ambient)
     * both angles step on each frame. In the glow case (not ambient, not widget) both layers turn
     * by the accelerometer angle, the center 20 degrees further. Otherwise both layers are drawn
     * at their last stored angles.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        if (!sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getBoolean("isAnimated", false) && !isWidget
                && !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            setBackgroundCenterRotateDegree(sharedPrefs.getInt("animationSpeed", 2) + 10);
            canvas.save();
            canvas.rotate(backgroundCenterRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundCenterBitmap, canvas.getWidth() / 2 - backgroundCenterBitmap.getWidth() / 2, canvas.getHeight() / 2 - backgroundCenterBitmap.getHeight() / 2, backgroundBitmapPaint);
            canvas.restore();
            // The tint circle has the center bitmap's radius and uses the background color at
            // alpha 30.
            if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, backgroundCenterBitmap.getWidth() / 2, backgroundColorTintPaint);
            }
            setBackgroundRotateDegree(sharedPrefs.getInt("animationSpeed", 2));
            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        } else if (!sharedPrefs.getBoolean("inAmbientMode", false) && sharedPrefs.getBoolean("isGlowSwitch", false) && !isWidget) {
            canvas.save();
            canvas.rotate(rotationDegree + 20, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundCenterBitmap, canvas.getWidth() / 2 - backgroundCenterBitmap.getWidth() / 2, canvas.getHeight() / 2 - backgroundCenterBitmap.getHeight() / 2, backgroundBitmapPaint);
            canvas.restore();
            if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, backgroundCenterBitmap.getWidth() / 2, backgroundColorTintPaint);
            }
            canvas.save();
            canvas.rotate(rotationDegree, mCenterX, mCenterY);
            // Only the glow branch centers the outer layer; the other two branches draw it at the
            // origin.
            canvas.drawBitmap(backgroundBitmap, canvas.getWidth() / 2 - backgroundBitmap.getWidth() / 2, canvas.getHeight() / 2 - backgroundBitmap.getHeight() / 2, backgroundBitmapPaint);
            canvas.restore();
        } else {
            canvas.save();
            canvas.rotate(backgroundCenterRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundCenterBitmap, canvas.getWidth() / 2 - backgroundCenterBitmap.getWidth() / 2, canvas.getHeight() / 2 - backgroundCenterBitmap.getHeight() / 2, backgroundBitmapPaint);
            canvas.restore();
            if (sharedPrefs.getBoolean("isBackgroundSwitch", false)) {
                canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, backgroundCenterBitmap.getWidth() / 2, backgroundColorTintPaint);
            }
            canvas.save();
            canvas.rotate(backgroundRotateDegree, mCenterX, mCenterY);
            canvas.drawBitmap(backgroundBitmap, 0, 0, backgroundBitmapPaint);
            canvas.restore();
        }
        drawNumbers(canvas);
        canvas.drawBitmap(ticksBitmap, 0, 0, backgroundBitmapPaint);
    }

    /**
     * Fits the bitmap inside a maxSize square and keeps its aspect ratio: 200 by 100 with maxSize
     * 50 gives ratio 0.25 and 50 by 25. It can also enlarge. On failure, such as a null bitmap, it
     * returns the input unchanged.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, float maxSize, boolean filter) {
        try {

            float widthRatio = maxSize / bitmap.getWidth();
            float heightRatio = maxSize / bitmap.getHeight();
            float ratio = Math.min(widthRatio, heightRatio);
            int width = Math.round(ratio * bitmap.getWidth());
            int height = Math.round(ratio * bitmap.getHeight());

            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, filter);

            return bitmap;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * In the outline ambient look a slot gets a black disk and an outline ring of radius 0.145 of
     * the face width, 58 px on a 400 px face. Otherwise the shared plate bitmap is centered on the
     * slot, turned 120 degrees for the digital slot and -120 for the watch slot, and left
     * unrotated for the date slot.
     */
    private void drawCompBackground(int index, Canvas canvas) {
        switch (index) {
            case COMPLICATION_DIGITAL:
                if (drawAmbient) {
                    ambientColorTintPaint.setStyle(Paint.Style.FILL);
                    ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
                    canvas.drawCircle(compXCenterArray.get(index), compYCenterArray.get(index), canvas.getWidth() / 2 * 0.29f, ambientColorTintPaint);
                    ambientColorTintPaint.setStyle(Paint.Style.STROKE);
                    ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
                    canvas.drawCircle(compXCenterArray.get(index), compYCenterArray.get(index), canvas.getWidth() / 2 * 0.29f, ambientColorTintPaint);
                } else {
                    if (compPlateBitmap != null) {
                        canvas.save();
                        canvas.rotate(120, compXCenterArray.get(index), compYCenterArray.get(index));
                        canvas.drawBitmap(compPlateBitmap, compXCenterArray.get(index) - compPlateBitmap.getWidth() / 2, compYCenterArray.get(index) - compPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                        canvas.restore();
                    }
                }
                break;
            case COMPLICATION_WATCH:
                if (drawAmbient) {
                    ambientColorTintPaint.setStyle(Paint.Style.FILL);
                    ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
                    canvas.drawCircle(compXCenterArray.get(index), compYCenterArray.get(index), canvas.getWidth() / 2 * 0.29f, ambientColorTintPaint);
                    ambientColorTintPaint.setStyle(Paint.Style.STROKE);
                    ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
                    canvas.drawCircle(compXCenterArray.get(index), compYCenterArray.get(index), canvas.getWidth() / 2 * 0.29f, ambientColorTintPaint);
                } else {
                    if (compPlateBitmap != null) {
                        canvas.save();
                        canvas.rotate(-120, compXCenterArray.get(index), compYCenterArray.get(index));
                        canvas.drawBitmap(compPlateBitmap, compXCenterArray.get(index) - compPlateBitmap.getWidth() / 2, compYCenterArray.get(index) - compPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                        canvas.restore();
                    }
                }
                break;
            case COMPLICATION_DATE:
                if (drawAmbient) {
                    ambientColorTintPaint.setStyle(Paint.Style.FILL);
                    ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
                    canvas.drawCircle(compXCenterArray.get(index), compYCenterArray.get(index), canvas.getWidth() / 2 * 0.29f, ambientColorTintPaint);
                    ambientColorTintPaint.setStyle(Paint.Style.STROKE);
                    ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
                    canvas.drawCircle(compXCenterArray.get(index), compYCenterArray.get(index), canvas.getWidth() / 2 * 0.29f, ambientColorTintPaint);
                } else {
                    if (compPlateBitmap != null) {
                        canvas.drawBitmap(compPlateBitmap, compXCenterArray.get(index) - compPlateBitmap.getWidth() / 2, compYCenterArray.get(index) - compPlateBitmap.getHeight() / 2, backgroundBitmapPaint);
                    }
                }
                break;
        }
    }

    /**
     * Draws one slot. A slot shows built-in content chosen by its two switches, or, when its
     * third-party flag is set, content parsed from its "COMPLICATION_<slot>_DATA" preference. The
     * parsed string has seven underscore-separated fields: custom-icon flag, line1, line2, three
     * numbers for a ranged value, and a long-text flag. The first layout that matches, in the
     * order icon, small image, long text, ranged value, plain text, is used.
     */
    private void drawComplications(int index, Bitmap icon, String line1, String line2, Canvas canvas) {
        // drawDigital passes null texts and a null icon. Nulls become empty strings so that the
        // later equals and length calls do not fail.
        if (line1 == null) line1 = "";
        if (line2 == null) line2 = "";

        float width = compWidthArray.get(index);
        float height = compHeightArray.get(index);
        float x = compXCenterArray.get(index);
        float y = compYCenterArray.get(index);
        switch (index) {
            case COMPLICATION_DIGITAL:
                // Built-in digital slot. The plate is drawn when either the time switch or the
                // steps switch is on; time and steps then share the slot, or either one fills it
                // alone.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true) || sharedPrefs.getBoolean("isStepSwitch", false)) {
                        drawCompBackground(index, canvas);
                    }
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                        long now = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);
                        String second = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        String hour;
                        // 24-hour mode zero-pads HOUR_OF_DAY, so 00:05 shows as "00:05". 12-hour
                        // mode uses HOUR, which runs 0 to 11, and shows 0 as 12, so 00:05 becomes
                        // "12:05" with AM.
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hour = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            hour = String.valueOf(digitalCalendar.get(Calendar.HOUR));
                            if (hour.equals("0")) {
                                hour = "12";
                            }
                        }
                        String time = hour + ":" + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        // The fit starts from size 22 and shrinks to 90 percent of the slot width,
                        // but only when the shown minute changes. Between changes, the fitted size
                        // left on digitalHourPaint is reused.
                        if (!time.equals(tempDigital)) {
                            resetTextPaint(digitalHourPaint, 60, 22);
                            resizePaintTextSize(time, width * 0.9f, digitalHourPaint);
                            tempDigital = time;
                        }
                        // In the shared layout the time sits above the slot center, with the
                        // seconds to its left and AM/PM to its right on the row below.
                        canvas.drawText(time, x, y - (digitalHourPaint.getTextSize() * 0.6f), digitalHourPaint);
                        // Seconds are hidden in ambient mode and in widgets.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(second, x - (digitalSecondsPaint.measureText(second) * 0.7f), y + (digitalSecondsPaint.getTextSize() * 0.1f), digitalSecondsPaint);
                        }
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), x + (digitalAmPmPaint.measureText(getAmPmString(digitalCalendar.get(Calendar.AM_PM))) * 0.7f), y + (digitalSecondsPaint.getTextSize() * 0.1f), digitalAmPmPaint);
                        }
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        // Grouping follows the device locale, so 12345 steps show as "12,345" in
                        // English.
                        String newSteps = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                        if (!newSteps.equals(tempStep)) {
                            resetTextPaint(stepTextPaint, 60, 20);
                            // The steps text is fitted into the slot width minus the icon width,
                            // starting from size 20.
                            resizePaintTextSize(newSteps, compWidthArray.get(COMPLICATION_DIGITAL) - stepCounterBitmap.getWidth(), stepTextPaint);
                            tempStep = newSteps;
                        }
                        // The text is centered 0.52 icon widths right of the slot center, and the
                        // icon ends just left of the text's left edge, so icon and text stay
                        // centered as a unit.
                        canvas.drawText(newSteps, compXCenterArray.get(index) + stepCounterBitmap.getWidth() * 0.52f, compYCenterArray.get(index) + (stepTextPaint.getTextSize() * 1.2f), stepTextPaint);
                        canvas.drawBitmap(stepCounterBitmap, compXCenterArray.get(index) - (stepTextPaint.measureText(newSteps) / 2) - (stepCounterBitmap.getWidth() * 0.52f), compYCenterArray.get(index) + stepCounterBitmap.getHeight() * 0.5f, weatherBitmapPaint);
                    } else if (sharedPrefs.getBoolean("isDigitalSwitch", true) && !sharedPrefs.getBoolean("isStepSwitch", false)) {
                        long now = System.currentTimeMillis();
                        digitalCalendar.setTimeInMillis(now);
                        date.setTime(now);
                        String second = formatTwoDigitNumber(digitalCalendar.get(Calendar.SECOND));
                        String hour;
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hour = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            hour = String.valueOf(digitalCalendar.get(Calendar.HOUR));
                            if (hour.equals("0")) {
                                hour = "12";
                            }
                        }
                        String time = hour + ":" + formatTwoDigitNumber(digitalCalendar.get(Calendar.MINUTE));
                        // When the time is alone, it starts at size 28 and may use the full slot
                        // width. It sits just below center, with the seconds above it and AM/PM
                        // below it.
                        if (!time.equals(tempDigital)) {
                            resetTextPaint(digitalHourPaint, 60, 28);
                            resizePaintTextSize(time, width, digitalHourPaint);
                            tempDigital = time;
                        }
                        canvas.drawText(time, x, y + (digitalHourPaint.getTextSize() * 0.36f), digitalHourPaint);
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(second, x, y - (digitalSecondsPaint.getTextSize() * 0.9f), digitalSecondsPaint);
                        }
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar.get(Calendar.AM_PM)), x, y + (digitalAmPmPaint.getTextSize() * 1.8f), digitalAmPmPaint);
                        }
                    } else if (!sharedPrefs.getBoolean("isDigitalSwitch", true) && sharedPrefs.getBoolean("isStepSwitch", false)) {
                        // Steps alone: the text starts at size 23 and is fitted to the full slot
                        // width, with the icon centered above it.
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        String newSteps = NumberFormat.getNumberInstance(Locale.getDefault()).format(stepsTotal);
                        if (!newSteps.equals(tempStep)) {
                            resetTextPaint(stepTextPaint, 60, 23);
                            resizePaintTextSize(newSteps, compWidthArray.get(COMPLICATION_DIGITAL), stepTextPaint);
                            tempStep = newSteps;
                        }
                        canvas.drawText(newSteps, compXCenterArray.get(index), compYCenterArray.get(index) + (stepTextPaint.getTextSize() * 1.0f), stepTextPaint);
                        canvas.drawBitmap(stepCounterBitmap, compXCenterArray.get(index) - stepCounterBitmap.getWidth() / 2, compYCenterArray.get(index) - stepCounterBitmap.getHeight() * 1.2f, weatherBitmapPaint);
                    }
                } else {
                    // With fewer than seven fields, line1 stays empty and rangeStart stays -1, so
                    // nothing is drawn for the slot. A non-numeric value in fields 3 to 5 makes
                    // parseFloat throw here.
                    String[] parts = sharedPrefs.getString("COMPLICATION_DIGITAL_DATA", "").split("_");

                    boolean isLongText = false;
                    boolean isCustomIcon = false;
                    float rangeStart = -1;
                    float rangeValue = -1;
                    float rangeEnd = -1;

                    if (parts.length >= 7) {
                        isCustomIcon = Boolean.parseBoolean(parts[0]);
                        isLongText = Boolean.parseBoolean(parts[6]);
                        line1 = parts[1];
                        line2 = parts[2];
                        rangeStart = Float.parseFloat(parts[3]);
                        rangeValue = Float.parseFloat(parts[4]);
                        rangeEnd = Float.parseFloat(parts[5]);

                        // When a value field is present, the end is reduced by it, or increased by
                        // its size when it is negative: value 20 and end 100 give an end of 80. A
                        // negative start becomes 0.
                        if (rangeValue != -1) {
                            if (rangeValue < 0) {
                                rangeEnd = rangeEnd + (rangeValue * -1);
                            } else {
                                rangeEnd = rangeEnd - rangeValue;
                            }
                            if (rangeStart < 0) {
                                rangeStart = rangeStart + (rangeStart * -1);
                            }
                        }

                    }

                    // getIcon reads a custom icon from the icons folder. If the file is absent,
                    // the icon stays null and the icon layouts are skipped.
                    if (isCustomIcon) {
                        icon = getIcon(index);
                    }

                    // TYPE-ICON draws only the icon, fitted into a square twice the slot height.
                    if (line1.equals("TYPE-ICON") && icon != null) {
                        drawCompBackground(index, canvas);
                        if (icon != null) {
                            icon = scaleBitmap(icon, height * 2, true);
                            canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else if (line1.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        drawCompBackground(index, canvas);
                        if (icon != null) {
                            // Small images fit a square 0.272 of the face width when line2 is "1",
                            // and 75 percent of that otherwise: about 109 or 82 px on a 400 px
                            // face. In this slot the image is gray when drawAmbient is set, or in
                            // grayscale mode together with always-ambient; the watch and date
                            // slots turn gray only under drawAmbient.
                            float size = screenWidth * 0.27231807f;
                            if (line2.equals("1")) {
                                icon = scaleBitmap(icon, size, true);
                            } else {
                                icon = scaleBitmap(icon, size * 0.75f, true);
                            }
                            if (!drawAmbient && (sharedPrefs.getInt("screenMode", 0) != GRAYSCALE_MODE
                                    || !sharedPrefs.getBoolean("isAlwaysAmbient", false))) {
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() / 2), shortcutPaint);
                            } else {
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() / 2), shortcutBWPaint);
                            }
                        }
                    } else if (isLongText) {
                        // setLongText wraps long text into up to three lines. With an icon above,
                        // at most the first two lines are shown; without one, all three are
                        // stacked around the center. Each fit restarts at size 19 and then shrinks
                        // for each line in turn, so all lines end at the size that fits the
                        // widest.
                        if (line1.length() >= 1) {
                            drawCompBackground(index, canvas);
                            ArrayList<String> items = setLongText(line1);

                            if (icon != null) {
                                icon = scaleBitmap(icon, height, true);
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() * 1.2f), watchBitmapPaint);

                                if (items.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(1), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y + (complicationLongTextPaint.getTextSize() * 0.5f), complicationLongTextPaint);
                                    canvas.drawText(items.get(1), x, y + (complicationLongTextPaint.getTextSize() * 1.5f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                }
                            } else {
                                if (items.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(1), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(2), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y - (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
                                    canvas.drawText(items.get(1), x, y + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                    canvas.drawText(items.get(2), x, y + (complicationLongTextPaint.getTextSize() * 1.8f), complicationLongTextPaint);
                                } else if (items.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(1), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y - (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
                                    canvas.drawText(items.get(1), x, y + (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (rangeStart != -1) {
                        drawCompBackground(index, canvas);
                        // Ranged value: a 340-degree track starting at -80 degrees leaves a
                        // 20-degree gap centered on 12 o'clock. The filled arc covers 340 / end *
                        // start degrees, so start 75 with end 100 fills 255 degrees. The track is
                        // hidden in the outline ambient look. The four-coordinate drawArc needs
                        // Lollipop, so older systems skip both arcs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float range = 340;
                            float correctedRange = range / rangeEnd * rangeStart;

                            if (!drawAmbient) {
                                canvas.drawArc(x - (width * 0.45f), y - (width * 0.45f), x + (width * 0.45f), y + (width * 0.45f), -80, range, false, compRangedValue1Paint);
                            }
                            canvas.drawArc(x - (width * 0.45f), y - (width * 0.45f), x + (width * 0.45f), y + (width * 0.45f), -80, correctedRange, false, compRangedValue2Paint);
                        }
                        if (isCustomIcon) {
                            icon = getIcon(index);
                        }
                        // With an icon, only line1 is shown, under the icon. Without one, line1
                        // and line2 stack around the center, each fitted to half the slot width
                        // from size 19.
                        if (icon != null) {
                            icon = scaleBitmap(icon, height * 0.8f, true);
                            canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() * 1.0f), watchBitmapPaint);
                            resetTextPaint(complicationTextPaint, 80, 19);
                            resizePaintTextSize(line1, width * 0.50f, complicationTextPaint);
                            canvas.drawText(line1, x, y + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 80, 19);
                            resizePaintTextSize(line1, width * 0.50f, complicationTextPaint);
                            canvas.drawText(line1, x, y - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 80, 19);
                            resizePaintTextSize(line2, width * 0.50f, complicationTextPaint);
                            canvas.drawText(line2, x, y + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);
                        }
                    } else {
                        // Plain text uses digitalHourPaint at the full slot width: line1 under the
                        // icon, or line1 and line2 as two rows when there is no icon.
                        if (line1.length() >= 1) {
                            drawCompBackground(index, canvas);
                            if (isCustomIcon) {
                                icon = getIcon(index);
                            }
                            if (icon != null) {
                                icon = scaleBitmap(icon, height, true);
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (canvas.getHeight() * 0.075f) - (icon.getHeight() / 2), watchBitmapPaint);

                                // These branches resize `digitalHourPaint`, the paint the built-in
                                // digital time uses, so clearing `tempDigital` makes it re-fit.
                                resetTextPaint(digitalHourPaint, 105, 28);
                                resizePaintTextSize(line1, width, digitalHourPaint);
                                canvas.drawText(line1, x, y + (canvas.getHeight() * 0.07f), digitalHourPaint);
                            } else {
                                resetTextPaint(digitalHourPaint, 105, 28);
                                resizePaintTextSize(line1, width, digitalHourPaint);
                                canvas.drawText(line1, x, y - (canvas.getHeight() * 0.035f), digitalHourPaint);
                                resetTextPaint(digitalHourPaint, 105, 28);
                                resizePaintTextSize(line2, width, digitalHourPaint);
                                canvas.drawText(line2, x, y + (canvas.getHeight() * 0.07f), digitalHourPaint);
                            }
                            tempDigital = "";
                        }
                    }
                }
                break;
            // The built-in watch slot shows the stored watch and phone battery strings, or "100%"
            // when none is stored. When both are on, the watch row sits above center and the phone
            // row below, each icon just left of its centered text. When one is alone, its icon
            // sits above its text.
            case COMPLICATION_WATCH:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    if (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        drawCompBackground(index, canvas);
                    }
                    if (sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), x + (watchIconBitmap.getWidth() * 0.52f), y - (watchBatteryTextPaint.getTextSize() * 0.4f), watchBatteryTextPaint);
                        canvas.drawBitmap(watchIconBitmap, x - watchIconBitmap.getWidth() * 0.52f - (watchBatteryTextPaint.measureText(sharedPrefs.getString("watchBattery", "100%")) / 2), y - (watchIconBitmap.getHeight() * 1.2f), watchBitmapPaint);
                        canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), x + (phoneIconBitmap.getWidth() * 0.52f), y + (phoneBatteryTextPaint.getTextSize() * 1.1f), phoneBatteryTextPaint);
                        canvas.drawBitmap(phoneIconBitmap, x - phoneIconBitmap.getWidth() * 0.52f - (phoneBatteryTextPaint.measureText(sharedPrefs.getString("phoneBattery", "100%")) / 2), y + (phoneIconBitmap.getHeight() * 0.2f), phoneBitmapPaint);
                    } else if (sharedPrefs.getBoolean("isWatchSwitch", false) && !sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), x, y + (watchBatteryTextPaint.getTextSize() * 1.0f), watchBatteryTextPaint);
                        canvas.drawBitmap(watchIconBitmap, x - watchIconBitmap.getWidth() / 2, y - (watchIconBitmap.getHeight() * 1.2f), watchBitmapPaint);
                    } else if (!sharedPrefs.getBoolean("isWatchSwitch", false) && sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), x, y + (phoneBatteryTextPaint.getTextSize() * 1.0f), phoneBatteryTextPaint);
                        canvas.drawBitmap(phoneIconBitmap, x - phoneIconBitmap.getWidth() / 2, y - (phoneIconBitmap.getHeight() * 1.2f), phoneBitmapPaint);
                    }
                } else {
                    // Same parsing and layouts as the digital slot's third-party branch, read from
                    // "COMPLICATION_WATCH_DATA".
                    String[] parts = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_");
                    boolean isLongText = false;
                    boolean isCustomIcon = false;
                    float rangeStart = -1;
                    float rangeValue = -1;
                    float rangeEnd = -1;

                    if (parts.length >= 7) {
                        isCustomIcon = Boolean.parseBoolean(parts[0]);
                        isLongText = Boolean.parseBoolean(parts[6]);
                        line1 = parts[1];
                        line2 = parts[2];
                        rangeStart = Float.parseFloat(parts[3]);
                        rangeValue = Float.parseFloat(parts[4]);
                        rangeEnd = Float.parseFloat(parts[5]);

                        if (rangeValue != -1) {
                            if (rangeValue < 0) {
                                rangeEnd = rangeEnd + (rangeValue * -1);
                            } else {
                                rangeEnd = rangeEnd - rangeValue;
                            }
                            if (rangeStart < 0) {
                                rangeStart = rangeStart + (rangeStart * -1);
                            }
                        }

                    }

                    if (isCustomIcon) {
                        icon = getIcon(index);
                    }

                    if (line1.equals("TYPE-ICON") && icon != null) {
                        drawCompBackground(index, canvas);
                        if (icon != null) {
                            icon = scaleBitmap(icon, height * 2, true);
                            canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else if (line1.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        drawCompBackground(index, canvas);
                        if (icon != null) {
                            float size = screenWidth * 0.27231807f;
                            if (line2.equals("1")) {
                                icon = scaleBitmap(icon, size, true);
                            } else {
                                icon = scaleBitmap(icon, size * 0.75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() / 2), shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() / 2), shortcutPaint);
                            }

                        }
                    } else if (isLongText) {
                        if (line1.length() >= 1) {
                            drawCompBackground(index, canvas);
                            ArrayList<String> items = setLongText(line1);

                            if (icon != null) {
                                icon = scaleBitmap(icon, height, true);
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() * 1.2f), watchBitmapPaint);

                                if (items.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(1), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y + (complicationLongTextPaint.getTextSize() * 0.5f), complicationLongTextPaint);
                                    canvas.drawText(items.get(1), x, y + (complicationLongTextPaint.getTextSize() * 1.5f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                }
                            } else {
                                if (items.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(1), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(2), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y - (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
                                    canvas.drawText(items.get(1), x, y + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                    canvas.drawText(items.get(2), x, y + (complicationLongTextPaint.getTextSize() * 1.8f), complicationLongTextPaint);
                                } else if (items.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(1), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y - (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
                                    canvas.drawText(items.get(1), x, y + (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (rangeStart != -1) {
                        drawCompBackground(index, canvas);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float range = 340;
                            float correctedRange = range / rangeEnd * rangeStart;

                            if (!drawAmbient) {
                                canvas.drawArc(x - (width * 0.45f), y - (width * 0.45f), x + (width * 0.45f), y + (width * 0.45f), -80, range, false, compRangedValue1Paint);
                            }
                            canvas.drawArc(x - (width * 0.45f), y - (width * 0.45f), x + (width * 0.45f), y + (width * 0.45f), -80, correctedRange, false, compRangedValue2Paint);
                        }
                        if (isCustomIcon) {
                            icon = getIcon(index);
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, height * 0.8f, true);
                            canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() * 1.0f), watchBitmapPaint);
                            resetTextPaint(complicationTextPaint, 80, 19);
                            resizePaintTextSize(line1, width * 0.50f, complicationTextPaint);
                            canvas.drawText(line1, x, y + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 80, 19);
                            resizePaintTextSize(line1, width * 0.50f, complicationTextPaint);
                            canvas.drawText(line1, x, y - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 80, 19);
                            resizePaintTextSize(line2, width * 0.50f, complicationTextPaint);
                            canvas.drawText(line2, x, y + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);
                        }
                    } else {
                        if (line1.length() >= 1) {
                            drawCompBackground(index, canvas);
                            if (isCustomIcon) {
                                icon = getIcon(index);
                            }
                            if (icon != null) {
                                icon = scaleBitmap(icon, height, true);
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (canvas.getHeight() * 0.075f) - (icon.getHeight() / 2), watchBitmapPaint);

                                resetTextPaint(digitalHourPaint, 105, 28);
                                resizePaintTextSize(line1, width, digitalHourPaint);
                                canvas.drawText(line1, x, y + (canvas.getHeight() * 0.07f), digitalHourPaint);
                            } else {
                                resetTextPaint(digitalHourPaint, 105, 28);
                                resizePaintTextSize(line1, width, digitalHourPaint);
                                canvas.drawText(line1, x, y - (canvas.getHeight() * 0.035f), digitalHourPaint);
                                resetTextPaint(digitalHourPaint, 105, 28);
                                resizePaintTextSize(line2, width, digitalHourPaint);
                                canvas.drawText(line2, x, y + (canvas.getHeight() * 0.07f), digitalHourPaint);
                            }
                            tempDigital = "";
                        }
                    }
                }
                break;
            case COMPLICATION_DATE:
                // Built-in date slot; setDateStrings rebuilds the date strings on every frame.
                // With weather, two date rows sit below center and the temperature sits above,
                // with its icon to the left. Date alone centers two rows, and weather alone puts
                // the icon above the temperature.
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true) || sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        drawCompBackground(index, canvas);
                    }
                    if (sharedPrefs.getBoolean("isDateSwitch", true) && sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        setDateStrings();
                        canvas.drawText(dateString1, compXCenterArray.get(index), compYCenterArray.get(index) + (datePaint.getTextSize() * 0.2f), datePaint);
                        canvas.drawText(dateString2, compXCenterArray.get(index), compYCenterArray.get(index) + (datePaint.getTextSize() * 1.2f), datePaint);

                        canvas.drawText(currentTemp, compXCenterArray.get(index) + weatherIconBitmap.getWidth() * 0.55f, compYCenterArray.get(index) - (weatherTextPaint.getTextSize() * 0.9f), weatherTextPaint);
                        canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(index) - (weatherTextPaint.measureText(currentTemp)) / 2 - weatherIconBitmap.getWidth() * 0.55f, compYCenterArray.get(index) - (weatherIconBitmap.getHeight() * 1.6f), weatherBitmapPaint);

                    } else if (sharedPrefs.getBoolean("isDateSwitch", true) && !sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        setDateStrings();
                        canvas.drawText(dateString1, compXCenterArray.get(index), compYCenterArray.get(index) - (datePaint.getTextSize() * 0.4f), datePaint);
                        canvas.drawText(dateString2, compXCenterArray.get(index), compYCenterArray.get(index) + (datePaint.getTextSize() * 0.8f), datePaint);
                    } else if (!sharedPrefs.getBoolean("isDateSwitch", true) && sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        canvas.drawText(currentTemp, compXCenterArray.get(index), compYCenterArray.get(index) + (weatherTextPaint.getTextSize() * 1.0f), weatherTextPaint);
                        canvas.drawBitmap(weatherIconBitmap, compXCenterArray.get(index) - weatherIconBitmap.getWidth() / 2, compYCenterArray.get(index) - (weatherIconBitmap.getHeight() * 1.1f), weatherBitmapPaint);
                    }
                } else {
                    // Same parsing and layouts as the other third-party branches, read from
                    // "COMPLICATION_DATE_DATA".
                    String[] parts = sharedPrefs.getString("COMPLICATION_DATE_DATA", "").split("_");

                    boolean isLongText = false;
                    boolean isCustomIcon = false;
                    float rangeStart = -1;
                    float rangeValue = -1;
                    float rangeEnd = -1;

                    if (parts.length >= 7) {
                        isCustomIcon = Boolean.parseBoolean(parts[0]);
                        isLongText = Boolean.parseBoolean(parts[6]);
                        line1 = parts[1];
                        line2 = parts[2];
                        rangeStart = Float.parseFloat(parts[3]);
                        rangeValue = Float.parseFloat(parts[4]);
                        rangeEnd = Float.parseFloat(parts[5]);

                        if (rangeValue != -1) {
                            if (rangeValue < 0) {
                                rangeEnd = rangeEnd + (rangeValue * -1);
                            } else {
                                rangeEnd = rangeEnd - rangeValue;
                            }
                            if (rangeStart < 0) {
                                rangeStart = rangeStart + (rangeStart * -1);
                            }
                        }

                    }

                    if (isCustomIcon) {
                        icon = getIcon(index);
                    }

                    if (line1.equals("TYPE-ICON") && icon != null) {
                        drawCompBackground(index, canvas);
                        if (icon != null) {
                            icon = scaleBitmap(icon, height * 2, true);
                            canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() / 2), weatherBitmapPaint);
                        }
                    } else if (line1.equals("TYPE-SMALL-IMAGE") && icon != null) {
                        drawCompBackground(index, canvas);
                        if (icon != null) {
                            float size = screenWidth * 0.27231807f;
                            if (line2.equals("1")) {
                                icon = scaleBitmap(icon, size, true);
                            } else {
                                icon = scaleBitmap(icon, size * 0.75f, true);
                            }
                            if (drawAmbient) {
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() / 2), shortcutBWPaint);
                            } else {
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() / 2), shortcutPaint);
                            }

                        }
                    } else if (isLongText) {
                        if (line1.length() >= 1) {
                            drawCompBackground(index, canvas);
                            ArrayList<String> items = setLongText(line1);

                            if (icon != null) {
                                icon = scaleBitmap(icon, height, true);
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() * 1.2f), watchBitmapPaint);

                                if (items.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(1), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y + (complicationLongTextPaint.getTextSize() * 0.5f), complicationLongTextPaint);
                                    canvas.drawText(items.get(1), x, y + (complicationLongTextPaint.getTextSize() * 1.5f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                }
                            } else {
                                if (items.get(2) != "") {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(1), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(2), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y - (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
                                    canvas.drawText(items.get(1), x, y + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                    canvas.drawText(items.get(2), x, y + (complicationLongTextPaint.getTextSize() * 1.8f), complicationLongTextPaint);
                                } else if (items.get(1) != "") {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    resizePaintTextSize(items.get(1), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y - (complicationLongTextPaint.getTextSize() * 0.3f), complicationLongTextPaint);
                                    canvas.drawText(items.get(1), x, y + (complicationLongTextPaint.getTextSize() * 0.9f), complicationLongTextPaint);
                                } else {
                                    resetTextPaint(complicationLongTextPaint, 85, 19);
                                    resizePaintTextSize(items.get(0), width, complicationLongTextPaint);
                                    canvas.drawText(items.get(0), x, y + (complicationLongTextPaint.getTextSize() * 0.35f), complicationLongTextPaint);
                                }
                            }
                        }
                    } else if (rangeStart != -1) {
                        drawCompBackground(index, canvas);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            float range = 340;
                            float correctedRange = range / rangeEnd * rangeStart;

                            if (!drawAmbient) {
                                canvas.drawArc(x - (width * 0.45f), y - (width * 0.45f), x + (width * 0.45f), y + (width * 0.45f), -80, range, false, compRangedValue1Paint);
                            }
                            canvas.drawArc(x - (width * 0.45f), y - (width * 0.45f), x + (width * 0.45f), y + (width * 0.45f), -80, correctedRange, false, compRangedValue2Paint);
                        }
                        if (isCustomIcon) {
                            icon = getIcon(index);
                        }
                        if (icon != null) {
                            icon = scaleBitmap(icon, height * 0.8f, true);
                            canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (icon.getHeight() * 1.0f), watchBitmapPaint);
                            resetTextPaint(complicationTextPaint, 80, 19);
                            resizePaintTextSize(line1, width * 0.50f, complicationTextPaint);
                            canvas.drawText(line1, x, y + (complicationTextPaint.getTextSize() * 1.0f), complicationTextPaint);
                        } else {
                            resetTextPaint(complicationTextPaint, 80, 19);
                            resizePaintTextSize(line1, width * 0.50f, complicationTextPaint);
                            canvas.drawText(line1, x, y - (complicationTextPaint.getTextSize() * 0.3f), complicationTextPaint);
                            resetTextPaint(complicationTextPaint, 80, 19);
                            resizePaintTextSize(line2, width * 0.50f, complicationTextPaint);
                            canvas.drawText(line2, x, y + (complicationTextPaint.getTextSize() * 0.9f), complicationTextPaint);
                        }
                    } else {
                        if (line1.length() >= 1) {
                            drawCompBackground(index, canvas);
                            if (isCustomIcon) {
                                icon = getIcon(index);
                            }
                            if (icon != null) {
                                icon = scaleBitmap(icon, height, true);
                                canvas.drawBitmap(icon, x - (icon.getWidth() / 2), y - (canvas.getHeight() * 0.075f) - (icon.getHeight() / 2), watchBitmapPaint);

                                resetTextPaint(digitalHourPaint, 105, 28);
                                resizePaintTextSize(line1, width, digitalHourPaint);
                                canvas.drawText(line1, x, y + (canvas.getHeight() * 0.07f), digitalHourPaint);
                            } else {
                                resetTextPaint(digitalHourPaint, 105, 28);
                                resizePaintTextSize(line1, width, digitalHourPaint);
                                canvas.drawText(line1, x, y - (canvas.getHeight() * 0.035f), digitalHourPaint);
                                resetTextPaint(digitalHourPaint, 105, 28);
                                resizePaintTextSize(line2, width, digitalHourPaint);
                                canvas.drawText(line2, x, y + (canvas.getHeight() * 0.07f), digitalHourPaint);
                            }
                            tempDigital = "";
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Splits the text into three lines of words, each line holding up to nine characters where possible.
     */
    private ArrayList<String> setLongText(String item) {
        ArrayList<String> wordList = new ArrayList<>(Arrays.asList(item.split(" ")));
        int length = 9;
        ArrayList<String> list = new ArrayList<>();
        if (item.length() >= 1) {
            for (int line_count = 0; line_count < 3; line_count++) {
                StringBuilder line = new StringBuilder();
                ArrayList<Integer> wordCount = new ArrayList<>();
                if (wordList.size() >= 1) {
                    boolean isDone = true;
                    // Words are taken in order until one does not fit. isDone then stays false, so
                    // later words wait for the next line even when they are short. A first word
                    // longer than nine characters fills a line by itself, and the joining space is
                    // not counted, so a line can reach ten characters. "Heavy rain expected
                    // tonight" gives "Heavy rain", "expected", "tonight". Words beyond the third
                    // line are dropped, and an empty input returns an empty list.
                    for (int i = 0; i < wordList.size(); i++) {
                        if (line.length() == 0) {
                            line.append(wordList.get(i));
                            wordCount.add(i);
                        } else if (line.length() + wordList.get(i).length() <= length && isDone) {
                            line.append(" ");
                            line.append(wordList.get(i));
                            wordCount.add(i);
                        } else {
                            isDone = false;
                        }
                    }
                    if (wordCount.size() >= 1) {
                        // Indices are removed from highest to lowest, so an earlier removal does
                        // not shift the indices still to be removed.
                        Collections.reverse(wordCount);
                        for (Integer word : wordCount) {
                            wordList.remove(word.intValue());
                        }
                    }
                }
                // A line with no words becomes "", so any non-empty input yields exactly three
                // entries.
                if (line.length() < 1) {
                    list.add("");
                } else {
                    list.add(line.toString());
                }
            }
        }

        return list;
    }

    /**
     * Returns a window of at most length characters starting at stringStart, clipped at the end of
     * the text. Text no longer than length is returned whole. "Thunderstorm" from 3 with length 5
     * gives "nders", and from 9 it gives "orm".
     */
    private String getTickerText(String item, int stringStart, int length) {
        if (item.length() > length) {
            int end = stringStart + length;

            if (end > item.length()) {
                end = item.length();
            }
            item = item.substring(stringStart, end);
        }

        return item;
    }

    /**
     * Moves the window start on by one only when longTextRefresh is 0, wrapping to 0 from the last
     * character. With the counter from updateLongTextRefresh, the start moves once every five
     * ticks.
     */
    private int setStartCharacter(String item, int stringStart, int longTextRefresh) {
        if (longTextRefresh == 0) {
            if (stringStart < item.length() - 1) {
                stringStart += 1;
            } else {
                stringStart = 0;
            }
        }

        return stringStart;
    }


    /**
     * Shrinks the paint's text size one unit at a time until the measured width of the string
     * fits, and returns the final size. The paint is changed in place and never enlarged, so
     * callers reset the size first. A string 120 px wide at size 28, fitted into 95 px, ends at
     * about 22, because width scales with size.
     */
    private float resizePaintTextSize(String string, float width, Paint paint) {
        float fSize = paint.getTextSize();

        boolean isDone = false;
        while (!isDone) {
            if (paint.measureText(string) > width) {
                fSize = fSize - 1;
                paint.setTextSize(fSize);
            } else {
                isDone = true;
            }
        }
        return fSize;
    }

    /**
     * Builds the path <data directory>/data/<package>/icons/<prefix>_COMPLICATION_<slot>_icon.png,
     * where prefix is the text before the first underscore of SHARED_PREF_NAME, and decodes the
     * file as ARGB_8888. A missing or unreadable file yields null. An unknown key leaves file
     * null, and the exception that follows is caught, which also returns null.
     * Utils.createNoMediaFile is called on the folder first.
     */
    private Bitmap getIcon(int key) {
        File dirPath = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        Utils.createNoMediaFile(dirPath);
        File file;
        String[] settingsString = SHARED_PREF_NAME.split("_");

        switch (key) {
            case COMPLICATION_DIGITAL:
                file = new File(dirPath + "/" + settingsString[0] + "_COMPLICATION_DIGITAL_icon.png");
                break;
            case COMPLICATION_DATE:
                file = new File(dirPath + "/" + settingsString[0] + "_COMPLICATION_DATE_icon.png");
                break;
            case COMPLICATION_WATCH:
                file = new File(dirPath + "/" + settingsString[0] + "_COMPLICATION_WATCH_icon.png");
                break;
            case COMPLICATION_PHONE:
                file = new File(dirPath + "/" + settingsString[0] + "_COMPLICATION_PHONE_icon.png");
                break;
            case COMPLICATION_WEATHER:
                file = new File(dirPath + "/" + settingsString[0] + "_COMPLICATION_WEATHER_icon.png");
                break;
            case COMPLICATION_STEP:
                file = new File(dirPath + "/" + settingsString[0] + "_COMPLICATION_STEP_icon.png");
                break;
            default:
                file = null;
                break;
        }

        Bitmap thumbnail = null;
        try {
            BitmapFactory.Options bitmapOption = new BitmapFactory.Options();
            bitmapOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
            thumbnail = BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOption);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return thumbnail;
    }

    /**
     * Complications are skipped only in ambient mode with "isDrawCompsSwitch" off; the
     * always-ambient setting does not hide them.
     */
    private boolean drawComps() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getBoolean("isDrawCompsSwitch", true)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Draws the digital, watch and date complications.
     */
    private void drawDigital(Canvas canvas, long now) {
        // Drawn in this order on every frame, on top of the background and below the hands.
        drawComplications(COMPLICATION_DIGITAL, null, null, null, canvas);
        drawComplications(COMPLICATION_WATCH, null, null, null, canvas);
        drawComplications(COMPLICATION_DATE, null, null, null, canvas);
    }

    /**
     * Angles are in degrees from 12 o'clock: seconds times 6, hours times 30 plus half a degree
     * per minute, and minutes times 6. At 3:40:15 the hour hand is at 110, the minute hand at 240
     * and the second hand at 90, and the minute hand moves in whole-minute steps. With
     * "isSmoothSwitch" the millisecond fraction is included, so 15.5 s gives 93. Nothing is drawn
     * when "isAnalogSwitch" is off.
     */
    private void drawAnalog(Canvas canvas, Time time) {
        long now = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(now);

        float seconds =
                analogCalendar.get(Calendar.SECOND) + analogCalendar.get(Calendar.MILLISECOND) / 1000.0f;
        float secondsRotation = sharedPrefs.getBoolean("isSmoothSwitch", false) ? seconds : analogCalendar.get(Calendar.SECOND);
        secondsRotation = secondsRotation * 6f;

        if (sharedPrefs.getBoolean("isAnalogSwitch", true)) {
            int minutes = analogCalendar.get(Calendar.MINUTE);
            int hourDegrees = (int) ((analogCalendar.get(Calendar.HOUR) * 30) + (minutes * 0.5f));
            int minuteDegrees = minutes * 6;

            // The outline hands are used only in the outline ambient look, matching the choice
            // drawBackground makes.
            if (sharedPrefs.getBoolean("inAmbientMode", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                    analogAmbient(canvas, hourDegrees, minuteDegrees);
                } else {
                    analogNonAmbient(canvas, hourDegrees, minuteDegrees, secondsRotation);
                }
            } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                    analogAmbient(canvas, hourDegrees, minuteDegrees);
                } else {
                    analogNonAmbient(canvas, hourDegrees, minuteDegrees, secondsRotation);
                }
            } else {
                analogNonAmbient(canvas, hourDegrees, minuteDegrees, secondsRotation);
            }

        }
    }

    /**
     * Each hand rotates about its hub point, which is the horizontal middle at 95.8 percent (hour)
     * or 92.3 percent (minute) of its height. It is then moved so that this point lands on the
     * face center. A black cap with a ring of radius 0.06 of the face width covers the hub.
     */
    private void analogAmbient(Canvas canvas, int hourDegrees, int minuteDegrees) {
        handHourMatrix.reset();
        handHourMatrix.setRotate(hourDegrees, hourHandAmbientBitmap.getWidth() / 2, hourHandAmbientBitmap.getHeight() * 0.958f);
        handHourMatrix.postTranslate(mCenterX - (hourHandAmbientBitmap.getWidth() / 2), mCenterY - (hourHandAmbientBitmap.getHeight() * 0.958f));
        canvas.drawBitmap(hourHandAmbientBitmap, handHourMatrix, clockHandBitmapPaint);

        handMinuteMatrix.reset();
        handMinuteMatrix.setRotate(minuteDegrees, minuteHandAmbientBitmap.getWidth() / 2, minuteHandAmbientBitmap.getHeight() * 0.923f);
        handMinuteMatrix.postTranslate(mCenterX - (minuteHandAmbientBitmap.getWidth() / 2), mCenterY - (minuteHandAmbientBitmap.getHeight() * 0.923f));
        canvas.drawBitmap(minuteHandAmbientBitmap, handMinuteMatrix, clockHandBitmapPaint);

        ambientColorTintPaint.setStyle(Paint.Style.FILL);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.black));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.12f, ambientColorTintPaint);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 * 0.12f, ambientColorTintPaint);
    }

    /**
     * For each hand: the shadow first, shifted by its offset, then the base hand, then, for the
     * hour and minute hands, a color layer tinted by the MULTIPLY hour or minute paint. The second
     * hand pivots at 87.44 percent of its height and is left out in ambient mode and in widgets.
     * The center cap is drawn last to cover the bases of all hands.
     */
    private void analogNonAmbient(Canvas canvas, int hourDegrees, int minuteDegrees, float secondsRotation) {
        handHourMatrixShadow.reset();
        handHourMatrix.reset();

        handHourMatrixShadow.setRotate(hourDegrees, hourHandShadowBitmap.getWidth() / 2, hourHandShadowBitmap.getHeight() * 0.958f);
        handHourMatrix.setRotate(hourDegrees, hourHandBitmap.getWidth() / 2, hourHandBitmap.getHeight() * 0.958f);
        handHourMatrixShadow.postTranslate(mCenterX - (hourHandShadowBitmap.getWidth() / 2) + hourShadowX, mCenterY - (hourHandShadowBitmap.getHeight() * 0.958f) + hourShadowY);
        handHourMatrix.postTranslate(mCenterX - (hourHandBitmap.getWidth() / 2), mCenterY - (hourHandBitmap.getHeight() * 0.958f));
        canvas.drawBitmap(hourHandShadowBitmap, handHourMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandBitmap, handHourMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(hourHandColorBitmap, handHourMatrix, colorHoursTintBitmapPaint);

        handMinuteMatrixShadow.reset();
        handMinuteMatrix.reset();

        handMinuteMatrixShadow.setRotate(minuteDegrees, minuteHandShadowBitmap.getWidth() / 2, minuteHandShadowBitmap.getHeight() * 0.923f);
        handMinuteMatrix.setRotate(minuteDegrees, minuteHandBitmap.getWidth() / 2, minuteHandBitmap.getHeight() * 0.923f);
        handMinuteMatrixShadow.postTranslate(mCenterX - (minuteHandShadowBitmap.getWidth() / 2) + minuteShadowX, mCenterY - (minuteHandShadowBitmap.getHeight() * 0.923f) + minuteShadowY);
        handMinuteMatrix.postTranslate(mCenterX - (minuteHandBitmap.getWidth() / 2), mCenterY - (minuteHandBitmap.getHeight() * 0.923f));
        canvas.drawBitmap(minuteHandShadowBitmap, handMinuteMatrixShadow, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandBitmap, handMinuteMatrix, clockHandBitmapPaint);
        canvas.drawBitmap(minuteHandColorBitmap, handMinuteMatrix, colorMinutesTintBitmapPaint);

        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            handSecondMatrixShadow.reset();
            handSecondMatrix.reset();

            handSecondMatrixShadow.setRotate(secondsRotation, secondHandShadowBitmap.getWidth() / 2, secondHandShadowBitmap.getHeight() * 0.8744f);
            handSecondMatrix.setRotate(secondsRotation, secondHandBitmap.getWidth() / 2, secondHandBitmap.getHeight() * 0.8744f);
            handSecondMatrixShadow.postTranslate(mCenterX - (secondHandShadowBitmap.getWidth() / 2) + secondShadowX, mCenterY - (secondHandShadowBitmap.getHeight() * 0.8744f) + secondShadowY);
            handSecondMatrix.postTranslate(mCenterX - (secondHandBitmap.getWidth() / 2), mCenterY - (secondHandBitmap.getHeight() * 0.8744f));
            // The second-hand shadow uses the hands-color paint, and the hand itself uses the
            // seconds-color paint.
            canvas.drawBitmap(secondHandShadowBitmap, handSecondMatrixShadow, clockHandTintBitmapPaint);
            canvas.drawBitmap(secondHandBitmap, handSecondMatrix, colorSecondsTintBitmapPaint);
        }

        canvas.drawBitmap(centerBitmap, mCenterX - (centerBitmap.getWidth() / 2), mCenterY - (centerBitmap.getHeight() / 2), mHandCenterPaintBitmap);
    }

    /**
     * In ambient mode the numbers show unless the screen mode is outline. Otherwise only
     * "isNumbersSwitch" decides.
     */
    private void drawNumbers(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE) {
                if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                    canvas.drawBitmap(numbersBitmap, 0, 0, numbersBitmapPaint);
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isNumbersSwitch", true)) {
                canvas.drawBitmap(numbersBitmap, 0, 0, numbersBitmapPaint);
            }
        }
    }

    /**
     * Non-widget faces listen for time changes only while visible. isWatchfaceReady is set on both
     * paths, which lets onDraw start drawing the face.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }

            // Update time zone in case it changed while we weren't visible.
            analogCalendar.setTimeZone(TimeZone.getDefault());
            initFormats();
        } else {
            if (!isWidget) {
                unregisterReceiver();
            }
        }

        isWatchfaceReady = true;
    }

    @Override // ConnectionCallbacks
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "connected GoogleAPI");
        // A new connection clears stepsRequested.
        stepsRequested = false;
    }

    @Override // ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override // OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    public boolean isWatchfaceReady() {
        return this.isWatchfaceReady;
    }

    public void setNumbers() {
    }

    /**
     * Picks the stored Celsius or Fahrenheit number according to "isCelciusRadio" and appends a
     * degree sign, so 68 becomes "68°". The result is also saved as the "temp" preference.
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Formats two lines through DateFormatter using the stored "dateFormat" and the abbreviation
     * setting. A null line keeps the previous string.
     */
    public void setDateStrings() {
        DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 1), isAbrev);
        String[] dateStrings = dateFormatter.getDateStringArray();

        if (dateStrings[0] != null)
            dateString1 = dateStrings[0];
        if (dateStrings[1] != null)
            dateString2 = dateStrings[1];
    }

    /**
     * Reads the stored temperature, treated as Fahrenheit, and the weather condition, refreshes
     * currentTemp and rebuilds the weather icon, with drawClock cleared meanwhile. With
     * "isDateSwitch" on, the icon is fitted to 70 percent of the date slot height and the text
     * uses size 18; otherwise the icon gets the full height and the text size 22. It reads
     * compHeightArray, so it needs the layout from scaleAllImages first.
     */
    public void setWeather() {
        drawClock = false;
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        if (sharedPrefs.getBoolean("isDateSwitch", false)) {
            weatherIconBitmap =
                    scaleBitmap(
                            WeatherIcons.getWeatherIcon(
                                    pelteraData.getInt("weatherCondition", -1), context),
                            compHeightArray.get(COMPLICATION_DATE) * 0.7f,
                            false);

            resetTextPaint(weatherTextPaint, 75, 18);
        } else {
            weatherIconBitmap =
                    scaleBitmap(
                            WeatherIcons.getWeatherIcon(
                                    pelteraData.getInt("weatherCondition", -1), context),
                            compHeightArray.get(COMPLICATION_DATE),
                            false);

            resetTextPaint(weatherTextPaint, 75, 22);
        }
        drawClock = true;
    }

    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Frees every face, hand, icon, frame and mask bitmap. The fields still point at the freed
     * bitmaps, so a full setup must run before the next draw.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(backgroundCenterBitmap);
        recycleBitmap(ticksBitmap);
        recycleBitmap(numbersBitmap);
        recycleBitmap(centerBitmap);

        recycleBitmap(compPlateBitmap);
        recycleBitmap(hourHandBitmap);
        recycleBitmap(minuteHandBitmap);
        recycleBitmap(hourHandColorBitmap);
        recycleBitmap(minuteHandColorBitmap);
        recycleBitmap(hourHandAmbientBitmap);
        recycleBitmap(minuteHandAmbientBitmap);
        recycleBitmap(secondHandBitmap);
        recycleBitmap(hourHandShadowBitmap);
        recycleBitmap(minuteHandShadowBitmap);
        recycleBitmap(secondHandShadowBitmap);

        recycleBitmap(emptyWatch);
        recycleBitmap(canvasMaskBitmap);

        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    /**
     * Posts MSG_UPDATE_TIME after "updateTime" ms. Nothing happens before SetupTask has created
     * mHandler, or in widget mode, where it is never created.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, sharedPrefs.getInt("updateTime", 35));
        }
    }

    /**
     * The flag stops the receiver from being registered twice. It also makes unregisterReceiver
     * act only once per registration, since unregistering a receiver that is not registered
     * throws.
     */
    public void registerReceiver() {
        if (digitalTimeReceiverRegistered) {
            return;
        }
        digitalTimeReceiverRegistered = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(digitalTimeReceiver, filter);
    }

    public void unregisterReceiver() {
        if (!digitalTimeReceiverRegistered) {
            return;
        }
        digitalTimeReceiverRegistered = false;
        context.unregisterReceiver(digitalTimeReceiver);
    }

    /**
     * Each calendar uses its zone id selected in preferences, or the device zone when the id is
     * "default". An unknown id makes TimeZone.getTimeZone return GMT.
     */
    public void setTimeZones() {
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("analogTimeZoneSelectedId", "default")));
        } else {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        }

        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs.getString("digitalTimeZoneSelectedId", "default")));
        } else {
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // atan2 of the x and y acceleration gives the device's tilt within the screen plane in
            // degrees, cut to a whole number. Upright (x 0, y 9.8) gives 0, and turned on its side
            // with x 9.8 it gives 90. Changes under 3 degrees are ignored to damp jitter.
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                float deltaXAccelerometer = (int) (float) (Math.atan2(event.values[0], event.values[1]) / (Math.PI / 180));
                if (Math.abs(deltaXAccelerometer - rotationDegree) >= 3) {
                    rotationDegree = deltaXAccelerometer;
                    Log.d(TAG, "onSensorChanged: rotationDegree: " + rotationDegree);
                }

            }
        }
    };


    /**
     * Registers only while both the glow background and the settings-screen flag are on. The
     * preference listener unregisters the sensor when that flag turns off.
     */
    public void registerAccelerometer() {
        if (sharedPrefs.getBoolean("isGlowSwitch", false) && sharedPrefs.getBoolean("SettingsFragmentActive", false)) {
            if (accelerometerSensor != null) {
                if (sensorListener != null) {
                    sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                    Log.d(TAG, "registerAccelerometer: ");
                }
            } else {
                Log.d(TAG, "registerAccelerometer: accelerometerSensor: NULL");
            }
        }
    }

    /**
     * Wallpaper variant that registers without checking those preferences.
     */
    public void registerAccelerometerFromWallpaper() {
        if (accelerometerSensor != null) {
            if (sensorListener != null) {
                sensorManager.registerListener(sensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                Log.d(TAG, "registerAccelerometer: ");
            }
        } else {
            Log.d(TAG, "registerAccelerometer: accelerometerSensor: NULL");
        }
    }

    public void unregisterAccelerometer() {
        if (accelerometerSensor != null) {
            if (sensorListener != null) {
                sensorManager.unregisterListener(sensorListener);
                Log.d(TAG, "unregisterAccelerometer: ");
            }
        }
    }

    /**
     * Stops what start sets up: the redraw loop, the accelerometer and the preference listener.
     */
    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }

        unregisterAccelerometer();

        try {
            sharedPrefs.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the settings-screen flag is watched. When it turns false the accelerometer stops,
     * matching the condition in registerAccelerometer.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new
            SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    try {
                        switch (key) {
                            case "SettingsFragmentActive":
                                if (!sharedPreferences.getBoolean(key, false)) {
                                    unregisterAccelerometer();
                                }
                                break;
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    /**
     * Counts 0, 1, 2, 3, 4 and back to 0, so one cycle is five calls.
     */
    private int updateLongTextRefresh(int longTextRefresh) {
        if (longTextRefresh <= 3) {
            longTextRefresh += 1;
        } else {
            longTextRefresh = 0;
        }

        return longTextRefresh;
    }

    /**
     * Runs the three setup steps off the main thread, then finishes the work on the main thread.
     */
    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Errors are logged and cancel the task, so `onPostExecute` does not run and
                // setup is not marked done.
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
                cancel(false);
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
                cancel(false);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The ready flag, the setup preference, the redraw loop and the first draw happen here
            // on the main thread, so the new Handler is bound to the main looper.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

            if (!isWidget) {
                mHandler = new Handler();
                // Draws, then reposts itself after "updateTime" ms (35 by default), so the loop
                // runs until endWatchRefresh removes it.
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        mHandler.postDelayed(this, sharedPrefs.getInt("updateTime", 35));
                    }
                };
            }

            setTimeZones();
            onDraw();
            registerAccelerometer();
            if (!isWidget) {
                // Calling run directly draws at once and starts the loop.
                refreshWatchRunnable.run();
            }
        }
    }


    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Switching modes reloads nothing. resetEverything and the wallpaper fallback flip the mode
     * around createWatchWidget so that setup loads the frame image.
     */
    public void setWidget(boolean widget) {
        isWidget = widget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    public void setLiveWallpaper(boolean liveWallpaper) {
        isLiveWallpaper = liveWallpaper;
    }

}
