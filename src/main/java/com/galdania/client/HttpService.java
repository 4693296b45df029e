package com.galdania.client;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The account API: its primary and backup URLs, the shared HTTP clients and the links that the
 * server's Settings object holds.
 */
public class HttpService {
    public static String API_URL = "https://api.example.com/client/authenticate";
    public static String API_URL_BACKUP = "https://backup.example.com/client/authenticate";

    private static OkHttpClient mClient;

    /**
     * Names of the links in the server's Settings object.
     */
    public static class Keys {
        public static final String SUPPORT = "SupportURL";
        public static final String TELEGRAM = "TelegramURL";
        public static final String HOME = "HomeURL";
        public static final String FORGET_PASSWORD = "ForgetPasswordURL";
        public static final String RECHARGE = "RechargeURL";
    }

    /**
     * Opens the link that Settings holds under key. A missing Settings, key or browser changes
     * nothing.
     */
    public static void performAction(Context context, String key) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(StaticContext.Settings.getString(key)));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public static synchronized OkHttpClient getHttpClient() {
        if (mClient == null)
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .build();
        return mClient;
    }

    /**
     * OpenVPN profiles may be served over plain http.
     */
    public static OkHttpClient getHttpClientClearText() {
        return getHttpClient().newBuilder()
                .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
                .build();
    }

    public static Request getAuthenticateRequest(String url, String username, String password) {
        return new Request.Builder()
                .url(url)
                .post(new FormBody.Builder()
                        .add("username", username)
                        .add("password", password)
                        .build())
                .build();
    }

    /**
     * True when the request went to the backup URL, the last one to try before asking the user.
     */
    public static boolean isFailSafe(Request request) {
        return request.url().equals(HttpUrl.parse(API_URL_BACKUP));
    }
}
