/*
 * Shows the signed-in user's account details from StaticContext.User, which the login reply fills.
 * It also shows the remaining days from StaticContext and the username saved under the USERNAME
 * preference. The support, Telegram and home cards and the connect button only pass a key to
 * HttpService.performAction, and the connect button uses RECHARGE.
 */
package com.galdania.client.Activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.galdania.client.HttpService;
import com.galdania.client.R;
import com.galdania.client.StaticContext;
import com.galdania.client.Utils.SharedPreferenceHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ProfileActivity extends AppCompatActivity {

    TextView mUsername, mFirstLogin, mExpireDate, mRemaining;
    ImageView imgBack;
    CardView mSupport, mTelegram, mHome;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        imgBack = findViewById(R.id.img_back);
        imgBack.setOnClickListener(view -> finish());

        mSupport = findViewById(R.id.card_support);
        mTelegram = findViewById(R.id.card_telegram);
        mHome = findViewById(R.id.card_home);

        mSupport.setOnClickListener(view -> HttpService.performAction(ProfileActivity.this, HttpService.Keys.SUPPORT));
        mTelegram.setOnClickListener(view -> HttpService.performAction(ProfileActivity.this, HttpService.Keys.TELEGRAM));
        mHome.setOnClickListener(view -> HttpService.performAction(ProfileActivity.this, HttpService.Keys.HOME));

        mUsername = findViewById(R.id.txtUsername);
        mFirstLogin = findViewById(R.id.txtFirstLogin);
        mExpireDate = findViewById(R.id.txtExpireDate);
        mRemaining = findViewById(R.id.txtExpireDays);

        try {
            // Each field falls back to "n/a" on its own: a missing key throws JSONException and a
            // null User throws NullPointerException, and both are caught.
            mFirstLogin.setText(StaticContext.User.getString("FirstLogin"));
        } catch (Exception exp) {
            mFirstLogin.setText("n/a");
        }

        try {
            mExpireDate.setText(StaticContext.User.getString("ExpiryDate"));
        } catch (Exception exp) {
            mExpireDate.setText("n/a");
        }

        mRemaining.setText(StaticContext.getRemainingDays());

        // Read from the USERNAME key, not the _USERNAME key that the login form uses for prefill;
        // it shows an empty string when the key is absent.
        mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));

        Button btnConnect = findViewById(R.id.btn_connect);
        btnConnect.setOnClickListener(view -> {
            HttpService.performAction(ProfileActivity.this, HttpService.Keys.RECHARGE);
        });
    }
}
