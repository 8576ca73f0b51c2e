package com.peltera.watchface.blackmetal.weather.OpenWeather;

public class StringFormater {

    /**
     * Uppercases the first letter of each space-separated word and lowercases the rest, so "light
     * RAIN" becomes "Light Rain"; a run of spaces between words becomes one. An empty string
     * returns "".
     */
    public static String capitalize(String str) {
        String[] split = str.split(" +");
        StringBuilder returner = new StringBuilder();
        if(split[0].length()>0) {
            returner.append(Character.toUpperCase(split[0].charAt(0))).append(split[0].subSequence(1, split[0].length()).toString().toLowerCase());
            for (int i = 1; i < split.length; i++) {
                returner.append(" ").append(Character.toUpperCase(split[i].charAt(0))).append(split[i].subSequence(1, split[i].length()).toString().toLowerCase());
            }
        }
        return returner.toString();
    }
}
