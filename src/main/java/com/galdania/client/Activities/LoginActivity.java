/*
 * Signs a user in: the form is prefilled from stored preferences, the login button lowercases the
 * username and sends it with the password through HttpService, and an asynchronous OkHttp callback
 * reads the reply and handles it on the UI thread. A successful reply fills the shared
 * StaticContext Settings, Services and User objects, which other screens read, then replaces this
 * screen with MainActivity. The spinner is shown while the callback is built, and each path
 * through that callback hides it. The other buttons and cards only pass a key to
 * HttpService.performAction.
 */
package com.galdania.client.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.galdania.client.HttpService;
import com.galdania.client.R;
import com.galdania.client.StaticContext;
import com.galdania.client.Utils.DialogTools;
import com.galdania.client.Utils.SharedPreferenceHelper;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends AppCompatActivity {

    EditText mUsername, mPassword;
    TextView mRecharge,mForgetPassword;
    CardView mSupport, mHome, mTelegram;
    CheckBox mShowPassword;
    ProgressDialog mProgressDialog;
    Button mLoginButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        mUsername = findViewById(R.id.txtUsername);
        mPassword = findViewById(R.id.txtPassword);
        mLoginButton = findViewById(R.id.btnLogin);
        mForgetPassword = findViewById(R.id.txtForgetPassword);
        mRecharge = findViewById(R.id.txtRenewAccount);
        mSupport = findViewById(R.id.card_support);
        mHome = findViewById(R.id.card_home);
        mTelegram = findViewById(R.id.card_telegram);
        mShowPassword = findViewById(R.id.check_showPassword);

        mForgetPassword.setOnClickListener(v -> HttpService.performAction(LoginActivity.this, HttpService.Keys.FORGET_PASSWORD));
        mRecharge.setOnClickListener(v -> HttpService.performAction(LoginActivity.this, HttpService.Keys.RECHARGE));
        mSupport.setOnClickListener(v -> HttpService.performAction(LoginActivity.this, HttpService.Keys.SUPPORT));
        mHome.setOnClickListener(v -> HttpService.performAction(LoginActivity.this, HttpService.Keys.HOME));
        mTelegram.setOnClickListener(v -> HttpService.performAction(LoginActivity.this, HttpService.Keys.TELEGRAM));

        mShowPassword.setOnCheckedChangeListener((compoundButton, b) -> {
            // Unchecked masks the password and checked switches to the visible-password variation;
            // both keep the text class bit so the field stays a text field.
            if (!b) mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            else mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        });

        // Absent keys fall back to the empty string, so a first launch shows an empty form.
        mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "_USERNAME", ""));
        mPassword.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "_PASSWORD", ""));

        mLoginButton.setOnClickListener(view -> {
            // The lowercased username is written back to the field first, so the value sent and
            // the value saved on success match: "Ali" is sent and stored as "ali".
            mUsername.setText(mUsername.getText().toString().toLowerCase());
            doLogin(mUsername.getText().toString(), mPassword.getText().toString());
        });
    }

    /**
     * An empty username or password gets an error dialog and no request; otherwise the
     * authenticate request for API_URL is enqueued so the network call runs off the UI thread.
     */
    void doLogin(String username, String password) {
        if (username.isEmpty() || password.isEmpty()) {
            DialogTools.showError(this, "لطفا نام کاربری و کلمه عبور را به صورت صحیح وارد کنید", true);
            return;
        }

        Request request = HttpService.getAuthenticateRequest(HttpService.API_URL, username, password);
        Call call = HttpService.getHttpClient().newCall(request);
        // onUserCallback() runs before enqueue, so the spinner is already up before the request
        // can complete.
        call.enqueue(onUserCallback());
    }

    /**
     * Shows the spinner as a side effect, then returns the callback; OkHttp calls it on a
     * background thread, so every view or dialog change inside is posted with runOnUiThread.
     */
    private Callback onUserCallback() {
        showLoading();

        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LoginActivity.this.runOnUiThread(() -> {
                    hideLoading();
                    onError("عدم برقراری ارتباط با سرور");
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read here on the background thread because string() does
                    // blocking I/O; a null body throws and lands in the outer catch.
                    String responseString = Objects.requireNonNull(response.body()).string();

                    // Any status other than 200 goes to the outer catch and is reported as invalid
                    // server data, even though the body was read.
                    if (response.code() != 200) throw new Exception();

                    LoginActivity.this.runOnUiThread(() -> {
                        try {
                            // Hidden first so every branch below, including the JSON catch, runs
                            // with the spinner gone.
                            hideLoading();

                            JSONObject object = new JSONObject(responseString);
                            // Settings and Services are both required: a missing key throws before
                            // User is checked and shows the unreadable-data error.
                            StaticContext.Settings = object.getJSONObject("Settings");
                            StaticContext.Services = object.getJSONObject("Services");

                            if (object.has("User")) {
                                StaticContext.User = object.getJSONObject("User");
                                String status = StaticContext.User.getString("Status");
                                // A status not listed here leaves the screen unchanged and shows
                                // no message.
                                switch (status) {
                                    case "OK":
                                    case "FirstUse":
                                        // OK and FirstUse are both accepted; the credentials go to
                                        // setLoggedIn and the lowercased username is kept for the
                                        // next prefill.
                                        SharedPreferenceHelper.setLoggedIn(LoginActivity.this, mUsername.getText().toString(), mPassword.getText().toString());
                                        SharedPreferenceHelper.setSharedPreferenceString(LoginActivity.this, "_USERNAME", mUsername.getText().toString());
                                        // The form keeps no copy of the password: only the signed-in PASSWORD holds it, until logout.
                                        SharedPreferenceHelper.setSharedPreferenceString(LoginActivity.this, "_PASSWORD", null);
                                        showMainActivity();
                                        break;
                                    case "Wrong":
                                        onError("نام کاربری یا کلمه عبور اشتباه است");
                                        break;
                                    case "Expired":
                                        // Expired opens a dialog whose positive button starts the
                                        // RECHARGE action and whose negative button only closes
                                        // it.
                                        new AlertDialog
                                                .Builder(LoginActivity.this, R.style.AppDialog)
                                                .setMessage("اعتبار اشتراک شما به پایان رسیده است")
                                                .setPositiveButton("تمدید اشتراک", (dialogInterface, i) -> {
                                                    HttpService.performAction(LoginActivity.this, HttpService.Keys.RECHARGE);
                                                })
                                                .setNegativeButton("بستن", (dialogInterface, i) -> {
                                                    dialogInterface.dismiss();
                                                })
                                                .create()
                                                .show();
                                        break;
                                }
                            } else {
                                // A reply without a User object counts as wrong credentials, and
                                // focus returns to the username field.
                                onError("نام کاربری یا کلمه عبور اشتباه است");
                                mUsername.requestFocus();
                            }

                        } catch (Exception ignored) {
                            onError("داده های سرور قابل خواندن نیست");
                        }
                    });
                } catch (Exception ignored) {
                    // Reached for a null body or a non-200 code; the inner UI block never ran, so
                    // the spinner is hidden here.
                    LoginActivity.this.runOnUiThread(() -> {
                        hideLoading();
                        onError("داده های سرور نامعتبر میباشد");
                    });
                }
            }
        };
    }

    private void onError(String message) {
        DialogTools.showError(this, message, true);
    }

    private void showMainActivity() {
        // finish() after starting MainActivity removes this screen, so Back from MainActivity does
        // not return to the form.
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        startActivity(intent);
        finish();
    }

    private void showLoading() {
        // Built once and reused across attempts; it cannot be cancelled, so only the callback
        // dismisses it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.AppProgressDialog);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setMessage("درحال ارتباط با سرور");
            mProgressDialog.setCancelable(false);
        }

        // Skipped while finishing so no dialog window is attached to an activity that is going
        // away.
        if (!isFinishing()) mProgressDialog.show();
    }

    private void hideLoading() {
        if (mProgressDialog != null && !isFinishing()) mProgressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideLoading();
        // Dropping the reference means a later showLoading builds a fresh dialog.
        mProgressDialog = null;
    }
}
