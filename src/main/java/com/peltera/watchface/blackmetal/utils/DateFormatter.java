package com.peltera.watchface.blackmetal.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The two lines of the date slot: the day of the week, then the date. Format 1 puts the month
 * first ("Dec 17"), format 0 the day ("17 Dec"); `isAbrev` gives short names.
 */
public class DateFormatter {

    private final int format;
    private final boolean isAbrev;

    /**
     * The face always asks for two lines, so `lines` changes nothing.
     */
    public DateFormatter(int lines, int format, boolean isAbrev) {
        this.format = format;
        this.isAbrev = isAbrev;
    }

    public String[] getDateStringArray() {
        Date now = new Date();
        String month = isAbrev ? "MMM" : "MMMM";
        String day = new SimpleDateFormat(isAbrev ? "EEE" : "EEEE", Locale.getDefault()).format(now);
        String date = new SimpleDateFormat(format == 0 ? "d " + month : month + " d", Locale.getDefault()).format(now);
        return new String[]{day, date};
    }
}
