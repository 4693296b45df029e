/*
 * Wraps one private SharedPreferences file with typed get and set helpers, and builds app-specific
 * accessors on the string ones: login credentials, last selected service and country, a stored
 * offline response and the connection start time. Writes go through apply(), so they reach memory
 * at once and disk in the background. Being logged in means both USERNAME and PASSWORD are
 * present; setLoggedOut clears them together with the selected service. setConnectionTime must run
 * when a connection starts for getConnectionTime to report elapsed time rather than zero.
 */
package com.galdania.client.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SharedPreferenceHelper {

    /**
     * Every helper reads and writes this one file, so key names must be unique across all callers.
     */
    private static final String PREF_FILE = "PREF";

    /**
     * apply() returns before the disk write, but a read right after it already sees the new value
     * from memory.
     */
    public static void setSharedPreferenceString(final Context context, final String key, final String value) {
        final SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceInt(final Context context, final String key, final int value) {
        final SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setSharedPreferenceBoolean(final Context context, final String key, final boolean value) {
        final SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getSharedPreferenceString(final Context context, final String key, final String defValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return settings.getString(key, defValue);
    }

    public static int getSharedPreferenceInt(final Context context, final String key, final int defValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return settings.getInt(key, defValue);
    }

    public static boolean getSharedPreferenceBoolean(final Context context, final String key, final boolean defValue) {
        final SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        return settings.getBoolean(key, defValue);
    }

    /**
     * Always returns true; isLoggedIn then holds as long as neither value is null.
     */
    public static boolean setLoggedIn(Context context, String username, String password) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "USERNAME", username);
        SharedPreferenceHelper.setSharedPreferenceString(context, "PASSWORD", password);
        return true;
    }


    /**
     * Putting a null string removes the key, so afterwards isLoggedIn returns false and
     * getSelectedService falls back to its default.
     */
    public static boolean setLoggedOut(Context context) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "USERNAME", null);
        SharedPreferenceHelper.setSharedPreferenceString(context, "PASSWORD", null);
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_SERVICE", null);
        return true;
    }

    public static boolean isLoggedIn(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, "USERNAME", null) != null &&
                SharedPreferenceHelper.getSharedPreferenceString(context, "PASSWORD", null) != null;
    }

    public static void setSelectedService(Context context, String service) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_SERVICE", service);
    }

    /**
     * Returns an empty string when nothing has been selected.
     */
    public static String getSelectedService(Context context){
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_SERVICE", "");
    }

    public static String getSelectedService(Context context, String defValue){
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_SERVICE", defValue);
    }

    public static void setConnectionTime(Context context) {
        // Stores a timestamp at seconds resolution in the pattern that getConnectionTime parses
        // back.
        SharedPreferenceHelper.setSharedPreferenceString(context, "CONNECTION_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
    }

    /**
     * Returns the time elapsed since the stored connection time as HH:MM:SS. With no stored time
     * (default "0") it parses the current time instead, which gives 00:00:00.
     */
    public static String getConnectionTime(Context context) {
        String currentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
        String lastConnectionTime = SharedPreferenceHelper.getSharedPreferenceString(context, "CONNECTION_TIME", "0");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        Date connectionDate = new Date();
        try {
            if (lastConnectionTime.equals("0")) {
                connectionDate = simpleDateFormat.parse(currentTime);
            } else {
                connectionDate = simpleDateFormat.parse(lastConnectionTime);
            }
        } catch (ParseException e) {
            // On a parse failure connectionDate keeps the Date created above, so the result is
            // close to 00:00:00.
            e.printStackTrace();
        }
        long diff = new Date().getTime() - connectionDate.getTime();
        // Minutes and seconds are the remainders left after whole hours and whole minutes, and
        // hours do not wrap at 24. For example, diff = 3,725,000 ms gives 1 h, 62 − 60 = 2 min and
        // 3725 − 3720 = 5 s, so "01:02:05".
        return String.format(Locale.ENGLISH, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(diff),
                TimeUnit.MILLISECONDS.toMinutes(diff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
                TimeUnit.MILLISECONDS.toSeconds(diff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff)));
    }

    public static void setSelectedCountry(Context context, String country) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "LAST_COUNTRY", country);
    }

    public static String getSelectedCountry(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, "LAST_COUNTRY", "");
    }
    /**
     * Returns the string stored under OFFLINE_RESPONSE, or an empty string if none was stored.
     */
    public static String getOffline(Context context) {
        return SharedPreferenceHelper.getSharedPreferenceString(context, "OFFLINE_RESPONSE", "");
    }

    public static void setOffline(Context context,String response) {
        SharedPreferenceHelper.setSharedPreferenceString(context, "OFFLINE_RESPONSE", response);
    }

}
