/*
 * Decides at launch which screen to open, based on the server's reply to a login request. When
 * Play Services are present, it first fetches Firebase Remote Config, which may replace the
 * primary and backup server URLs held in HttpService; otherwise it goes straight to the request.
 * The stored username and password are posted to the primary URL. If HttpService.isFailSafe
 * returns false for a request that failed at the network level, the call is repeated against
 * API_URL_BACKUP; if it returns true, a retry-or-exit dialog appears. A parsed reply fills the
 * shared JSON fields of StaticContext, and the user's Status then routes to the login screen, the
 * main screen or an expired-subscription dialog.
 */
package com.galdania.client.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.galdania.client.HttpService;
import com.galdania.client.R;
import com.galdania.client.StaticContext;
import com.galdania.client.Utils.DialogTools;
import com.galdania.client.Utils.SharedPreferenceHelper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashScreenActivity extends AppCompatActivity {
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Returns true only when GoogleApiAvailability reports SUCCESS. Any other result counts as
     * unavailable and skips Remote Config entirely.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        return result == ConnectionResult.SUCCESS;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // mFirebaseRemoteConfig is assigned only on this branch. downloadData relies on it staying
        // null otherwise.
        if (checkPlayServices())
        {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            // The argument is a cache expiration in seconds, so values fetched within the last
            // hour may be reused. downloadData runs in the listener whether or not the fetch
            // succeeded, so a failed fetch still proceeds with whatever values are currently
            // active.
            mFirebaseRemoteConfig.fetch(3600)
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) {
                            // Fetched values are returned by getString only after activateFetched.
                            mFirebaseRemoteConfig.activateFetched();
                        }
                        downloadData();
                    });
        }
        else
            downloadData();
    }

    void downloadData()
    {
            // Without Play Services there is no remote config; keep the default server URLs
            if (mFirebaseRemoteConfig != null) {
                String primary = mFirebaseRemoteConfig.getString("PRIMARY_SERVER");
                String backup = mFirebaseRemoteConfig.getString("BACKUP_SERVER");

                // Empty values are ignored so HttpService keeps the URL it already holds; the same
                // rule applies to the backup below.
                if (!primary.isEmpty())
                    HttpService.API_URL = primary;

                if (!backup.isEmpty())
                    HttpService.API_URL_BACKUP = backup;
            }

            downloadData(HttpService.API_URL);

    }
    /**
     * Sends the stored USERNAME and PASSWORD, each empty if never saved, to url asynchronously.
     * The OkHttp callback runs on a background thread, which is why every UI step below goes
     * through runOnUiThread.
     */
    void downloadData(String url)
    {
        HttpService.getHttpClient().newCall(HttpService.getAuthenticateRequest(
                url,
                SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""),
                SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""))).enqueue(getServerDataCallback());
    }

    private Callback getServerDataCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The retry button re-evaluates isFailSafe on the same request, choosing API_URL
                // when it is true and API_URL_BACKUP when it is false. The exit button dismisses
                // the dialog and finishes the activity.
                if (HttpService.isFailSafe(call.request()))
                    runOnUiThread(() ->
                        DialogTools.showError(SplashScreenActivity.this,
                                "عدم برقراری ارتباط با سرور",
                                "تلاش مجدد",
                                (dialog, which) -> downloadData(HttpService.isFailSafe(call.request()) ? HttpService.API_URL : HttpService.API_URL_BACKUP),
                                "خروج",
                                (dialog, which) -> {dialog.dismiss(); finish();},false));
                else
                    downloadData(HttpService.API_URL_BACKUP);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // string() reads the whole body on the background thread. A null body or a
                    // read error lands in the outer catch, which shows its own error dialog with
                    // the same retry rule.
                    final String userData = response.body().string();
                    runOnUiThread(() -> {
                        try {
                            // A missing Services, User or Settings object, or a missing Status
                            // string, throws and is handled by the inner catch dialog. Fields are
                            // assigned one at a time, so a failure after Services leaves
                            // StaticContext partly updated.
                            JSONObject jObject = new JSONObject(userData);
                            StaticContext.Services = jObject.getJSONObject("Services");
                            StaticContext.User = jObject.getJSONObject("User");
                            StaticContext.Settings = jObject.getJSONObject("Settings");
                            // A Status outside the five cases below matches no branch, so no
                            // navigation happens and the splash screen stays open.
                            switch (StaticContext.User.getString("Status")) {
                                case "Wrong":
                                case "Locked":
                                    showLoginActivity();
                                    break;
                                case "FirstUse":
                                case "OK":
                                    // Only FirstUse and OK replies are stored through setOffline,
                                    // and the full raw JSON text is what gets saved.
                                    SharedPreferenceHelper.setOffline(SplashScreenActivity.this, userData);
                                    showMainActivity();
                                    break;
                                case "Expired":
                                    showExpired();
                                    break;
                            }
                        } catch (Exception ex)
                        {
                            DialogTools.showError(SplashScreenActivity.this,
                                    "داده های سرور قابل خواندن نیست",
                                    "تلاش مجدد",
                                    (dialog, which) -> downloadData(HttpService.isFailSafe(call.request()) ? HttpService.API_URL : HttpService.API_URL_BACKUP),
                                    "خروج",
                                    (dialog, which) -> {dialog.dismiss(); finish();},false);
                        }
                    });
                }
                catch (Exception ex)
                {
                    runOnUiThread(() ->
                            DialogTools.showError(SplashScreenActivity.this,
                                    "داده های سرور نامعتبر میباشد",
                                    "تلاش مجدد",
                                    (dialog, which) -> downloadData(HttpService.isFailSafe(call.request()) ? HttpService.API_URL : HttpService.API_URL_BACKUP),
                                    "خروج",
                                    (dialog, which) -> {dialog.dismiss(); finish();},false));
                }
            }
        };
    }

    private void showExpired()
    {
        // Because it is not cancelable, back presses and outside taps do not dismiss it; in
        // practice the positive button is what leads on to the login screen.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppDialog)
                .setTitle("خطا")
                .setMessage("اعتبار اشتراک شما به پایان رسیده است")
                .setCancelable(false)
                .setOnCancelListener(dialog1 -> {
                    showLoginActivity();
                })
                .setPositiveButton("تمدید اشتراک", (dialog1, which) -> {
                    // performAction with RECHARGE runs first, then the dialog closes, then the
                    // login screen opens and this activity finishes.
                    HttpService.performAction(SplashScreenActivity.this, HttpService.Keys.RECHARGE);
                    dialog1.dismiss();
                    showLoginActivity();
                }).create();
        // The server reply can arrive after the activity has started finishing; showing a dialog
        // then could fail, so it is skipped.
        if (!isFinishing())
            dialog.show();
    }

    private void showMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK empties the task, so pressing back from MainActivity
        // cannot return to the splash screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showLoginActivity()
    {
        // Uses the same flags as showMainActivity, so the login screen becomes the only activity
        // in the task.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
