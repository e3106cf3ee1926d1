/*
 * Provides static helpers for the rest of the app. These cover date strings in dd.MM.yyyy and ISO
 * yyyy-MM-dd form, Android version checks, a network check, text checks that treat the word null
 * as empty, HTML font tags for highlighted text and single-quote doubling for SQL literals. The
 * date parsers cut substrings at fixed offsets and do no validation, so each expects zero-padded
 * fields and throws on short or non-numeric input.
 */
package ru.NorneNia.mention.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import ru.NorneNia.mention.R;

public final class Utils {
    public static int boolToInt(boolean flag) {
        return flag ? 1 : 0;
    }


    /**
     * Adds shift months to today and returns the result as dd.MM.yyyy. GregorianCalendar is
     * lenient by default, so overflow rolls forward. For example, month index 11 plus shift 2
     * gives 13, which becomes month 02 of the next year, and a day past the end of the target
     * month moves into the following month.
     */
    public static String shiftDate(int shift) {
        String todayDate = formatCurrentDate("dd.MM.yyyy");
        int year = Integer.valueOf(todayDate.substring(6, 10));
        int month = Integer.valueOf(todayDate.substring(3, 5)) - 1;
        int day = Integer.valueOf(todayDate.substring(0, 2));

        month += shift;

        GregorianCalendar calendar = new GregorianCalendar(year, month, day, 0, 0, 0);
        String dateNew = "";
        // Day and month are zero-padded by hand to keep two digits each.
        if (calendar.get(Calendar.DAY_OF_MONTH) < 10) {
            dateNew += "";
            dateNew += "0";
        }
        dateNew += calendar.get(Calendar.DAY_OF_MONTH) + ".";
        if ((calendar.get(Calendar.MONTH) + 1) < 10) {
            dateNew += "0";
        }
        dateNew += calendar.get(Calendar.MONTH) + 1 + ".";
        dateNew += calendar.get(Calendar.YEAR);

        return dateNew;
    }

    /**
     * typedValue.string must be non-null, so colorTextSelected has to resolve to a string value
     * such as a hex color. The returned tag opens font and bold, and closingFontTag closes both.
     */
    public static String getSelectedFontTag(Context context) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorTextSelected, typedValue, true);
        String colorHexDec = typedValue.string.toString();
        return "<font color=\"" + colorHexDec + "\"><b>";
    }

    /**
     * Prints the stack trace into memory and returns it decoded with the platform default charset.
     */
    public static String stackTraceToString(Exception e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        e.printStackTrace(ps);
        ps.close();
        return baos.toString();
    }

    /**
     * Only the listed patterns are used as given, and any other format falls back to dd.MM.yyyy.
     * The device locale applies, so E gives a localized day name.
     */
    public static String formatDate(String format, Long dateValue) {
        SimpleDateFormat cdf;
        if (format.equals("dd.MM.yyyy")
                || format.equals("dd.MM.yyyy HH:mm:ss")
                || format.equals("yyyy-MM-dd")
                || format.equals("dd.MM")
                || format.equals("dd")
                || format.equals("MM")
                || format.equals("yyyy")
                || format.equals("E")
                || format.equals("d")) {
            cdf = new SimpleDateFormat(format, Locale.getDefault());
        } else { //default
            cdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        }
        return cdf.format(new Date(dateValue));
    }

    /**
     * Returns null unless both strings have text. The date is read as dd.MM.yyyy and the time as
     * HH:mm, so day 05 and month 03 become day 5 and month index 2, since Calendar months start at
     * 0.
     */
    public static GregorianCalendar parseDateTime(String date, String time) {
        int dayStart;
        int monthStart;
        int yearStart;
        int hourStart;
        int minuteStart;
        GregorianCalendar calendar = null;
        if (Utils.hasText(date) && Utils.hasText(time)) {
            dayStart = Integer.valueOf(date.substring(0, 2));
            monthStart = Integer.valueOf(date.substring(3, 5)) - 1;
            yearStart = Integer.valueOf(date.substring(6));
            hourStart = Integer.valueOf(time.substring(0, 2));
            minuteStart = Integer.valueOf(time.substring(3));
            calendar = new GregorianCalendar(yearStart, monthStart, dayStart, hourStart, minuteStart, 0);
        }
        return calendar;
    }

    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * False for null, for the empty string and for the literal text null. Everything else counts
     * as text, including spaces alone.
     */
    public static boolean hasText(String text) {
        return (!TextUtils.isEmpty(text))
                && (!"null".equals(text))
                && (!"".equals(text));
    }

    public static String formatCurrentDate(String format) {
        return Utils.formatDate(format, System.currentTimeMillis());
    }

    public static String defaultIfEmpty(String stringValue, String defaultValue) {
        if (Utils.hasText(stringValue)) {
            return stringValue;
        }
        return defaultValue;
    }

    public static boolean isNougat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    public static boolean isOne(int value) {
        return value == 1;
    }

    public static boolean isNetworkAvailable(Context context) {
        boolean networkConnected;
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            networkConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } else {
            networkConnected = false;
        }
        return networkConnected;
    }

    /**
     * Returns local midnight of a dd.MM.yyyy date. Characters after the tenth are ignored.
     */
    public static long parseDateToMillis(String date) {
        int dayStart;
        int monthStart;
        int yearStart;
        int hourStart;
        int minuteStart;

        dayStart = Integer.valueOf(date.substring(0, 2));
        monthStart = Integer.valueOf(date.substring(3, 5)) - 1;
        yearStart = Integer.valueOf(date.substring(6, 10));
        hourStart = 0;
        minuteStart = 0;
        GregorianCalendar calendar = new GregorianCalendar(yearStart, monthStart, dayStart, hourStart, minuteStart, 0);
        return calendar.getTimeInMillis();
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Converts yyyy-MM-dd to dd.MM.yyyy by position. The day is taken from offset 8 to the end, so
     * any trailing text comes along with it.
     */
    public static String isoToDottedDate(String date) {
        if (Utils.hasText(date)) {
            return date.substring(8) + "." + date.substring(5, 7) + "." + date.substring(0, 4);
        } else {
            return "";
        }
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Converts dd.MM.yyyy to yyyy-MM-dd, taking the year as everything from offset 6.
     */
    public static String dottedToIsoDate(String date) {
        if (Utils.hasText(date)) {
            return date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2);
        } else {
            return "";
        }
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static String closingFontTag() {
        return "</b></font>";
    }

    /**
     * Doubles each single quote for use inside an SQL string literal. A quote has no special
     * meaning in the replaceAll pattern.
     */
    public static String escapeSql(String source) {
        return source.replaceAll("'", "''");
    }

    /**
     * Undoes escapeSql: each doubled single quote becomes one again.
     */
    public static String restoreText(String source) {
        return source.replaceAll("''", "'");
    }
}
