/*
 * Maps a weather condition code to one of eleven drawables and decodes it. Every code without a
 * case falls to the "not available" icon.
 */
package com.peltera.watchface.blackmetal.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.blackmetal.R;

public class WeatherIcons {

    /**
     * The icon for a condition code from `ConvertCondition`; codes of one kind of weather share an
     * icon. 3200 (no match) and -1 (never checked) show the "not available" icon.
     */
    public static Bitmap getWeatherIcon(int condition, Context context) {
        int icon;
        // Codes that share an icon are stacked as fall-through cases, so a new code needs its own
        // case here or it shows as not available.
        switch (condition) {
            case 32:
                icon = R.drawable.weather_clear;
                break;
            case 44:
                icon = R.drawable.weather_cloudy;
                break;
            case 9:
            case 11:
            case 12:
                icon = R.drawable.weather_rain;
                break;
            case 4:
            case 37:
                icon = R.drawable.weather_thunder;
                break;
            case 14:
            case 16:
            case 41:
                icon = R.drawable.weather_snow;
                break;
            case 5:
            case 8:
            case 10:
            case 17:
                icon = R.drawable.weather_sleet;
                break;
            case 15:
                icon = R.drawable.weather_fog;
                break;
            case 2:
            case 20:
            case 24:
                icon = R.drawable.weather_wind;
                break;
            case 25:
                icon = R.drawable.weather_cold;
                break;
            case 36:
                icon = R.drawable.weather_hot;
                break;
            default:
                icon = R.drawable.weather_na;
                break;
        }
        // Decodes a new, unscaled bitmap on each call, with no cache. The caller owns it and sizes
        // it, unlike Utils.getBitmapFromResource, which scales to a width.
        return BitmapFactory.decodeResource(context.getResources(), icon);
    }
}
