/*
 * Converts dates to and from text with millisecond precision and a numeric zone offset, always in
 * UTC, so a string made by dateToString parses back to the same instant.
 */
package de.dalmefen.android.camerautil.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateParser {

    public static final String dateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final TimeZone utc = TimeZone.getTimeZone("UTC");

    public static String dateToString(Date date){
        String s = null;
        if (date == null) {
            return null;
        }else{
            // Each call builds its own formatter, since SimpleDateFormat is not thread-safe and is
            // never shared between calls.
            DateFormat df = new SimpleDateFormat(dateFormat);
            df.setTimeZone(utc);
            s =df.format(date);
        }
        return s;
    }

    public static Date stringToDate(String dateAsString){

        Date date = null;
        try {
            DateFormat df = new SimpleDateFormat(dateFormat);
            df.setTimeZone(utc);
            date = df.parse(dateAsString);
        } catch (ParseException | NullPointerException e) {
            // Null input or text that does not match the pattern yields null instead of an
            // exception.
            return date;
        }
        return  date;
    }
}
