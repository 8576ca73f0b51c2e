package com.peltera.watchface.blackmetal.watchface;

public class ConverterUtil {

    /**
     * Rounded to the nearest degree: 50 °F gives 10 °C and 33 °F gives 1 °C.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
