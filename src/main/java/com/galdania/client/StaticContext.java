/*
 * Holds the server's Settings, Services and User objects in static fields that stay null until
 * assigned, and derives from them the days left on the account and a share message. Any missing
 * object, key or unparsable date makes these methods fall back instead of throwing.
 */
package com.galdania.client;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The server's last answer (Settings, Services and User), shared by every screen.
 */
public class StaticContext {
    public static JSONObject Settings, Services, User;

    /**
     * Whole days from today to the user's ExpiryDate (yyyy-MM-dd), or "n/a" when unknown.
     */
    public static String getRemainingDays() {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            Date expiry = format.parse(User.getString("ExpiryDate"));
            // Formatting and parsing today's date drops the time of day, so both dates fall at
            // midnight.
            Date today = format.parse(format.format(new Date()));
            // Rounding absorbs days of 23 or 25 hours around clock changes: 23 hours gives 0.958,
            // which rounds to 1.
            return String.valueOf(Math.round((expiry.getTime() - today.getTime()) / (double) TimeUnit.DAYS.toMillis(1)));
        } catch (Exception e) {
            return "n/a";
        }
    }

    public static void shareApplication(Context context) {
        // Starts empty, so with no Settings or no home link the shared text is the app name
        // followed by a newline.
        String link = "";
        try {
            link = Settings.getString(HttpService.Keys.HOME);
        } catch (Exception ignored) {
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + "\n" + link);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }
}
