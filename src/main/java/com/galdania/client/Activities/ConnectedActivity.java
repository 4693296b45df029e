/*
 * Shows the account and connection details while a tunnel or proxy is running, and sends the user
 * back to MainActivity once the running backend reports it is down. Data comes from the static
 * StaticContext fields (settings, services, user JSON) and from saved preferences, such as the
 * selected service name that decides which backend's events matter. onResume binds the proxy,
 * resistance, OpenVPN, Cisco and strongSwan backends and registers listeners; onPause undoes this
 * in roughly reverse order. A 100 ms handler loop keeps the duration label current. The disconnect
 * button and logout both go through stopVPN, which tries to stop every backend, whichever one is
 * live.
 */
package com.galdania.client.Activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.core.OpenVpnService;
import app.openconnect.core.VPNConnector;

import com.google.android.material.navigation.NavigationView;
import com.galdania.client.HttpService;
import com.galdania.client.R;
import com.galdania.client.Services.DigitalResistanceService;
import com.galdania.client.Services.IDigitalResistanceService;
import com.galdania.client.Services.IProxyVPNService;
import com.galdania.client.Services.ProxyVPNService;
import com.galdania.client.StaticContext;
import com.galdania.client.Utils.DialogTools;
import com.galdania.client.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONException;
import org.strongswan.android.logic.VpnStateService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ConnectedActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, IProxyVPNService, IDigitalResistanceService {
    ImageView mMenuImage;
    TextView mDuration, mService, mUsername, mExpireDate, mRemainDays;
    AppCompatTextView mServer;
    CardView mSupport, mTelegram, mHome;
    Button mDisconnect;
    /**
     * Created with the no-argument constructor while the activity is built, so it posts to the
     * main thread's looper.
     */
    Handler mDurationTimer = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        // StaticContext can be empty, for example after the process is recreated. Then the screen
        // goes to the splash screen, and the early return skips binding views to null data.
        // Because finish() is called inside onCreate, Android goes straight to onDestroy without
        // running onResume.
        if (null == StaticContext.Settings || null == StaticContext.Services || null == StaticContext.User) {
            showSplashScreen();
            return;
        }
        mMenuImage = findViewById(R.id.img_menu);
        mDuration = findViewById(R.id.txtDuration);
        mService = findViewById(R.id.txtService);
        mServer = findViewById(R.id.txtServer);
        mUsername = findViewById(R.id.txtUsername);
        mExpireDate = findViewById(R.id.txtExpireDate);
        mRemainDays = findViewById(R.id.txtExpireDays);
        mSupport = findViewById(R.id.card_support);
        mTelegram = findViewById(R.id.card_telegram);
        mHome = findViewById(R.id.card_home);
        mDisconnect = findViewById(R.id.btn_connect);

        mSupport.setOnClickListener(e -> {
            HttpService.performAction(this, HttpService.Keys.SUPPORT);
        });

        mTelegram.setOnClickListener(e -> {
            HttpService.performAction(this, HttpService.Keys.TELEGRAM);
        });

        mHome.setOnClickListener(e -> {
            HttpService.performAction(this, HttpService.Keys.HOME);
        });


        mMenuImage.setOnClickListener(e -> {
            showMenu();
        });
        // Starts the duration refresh loop; onResume posts the same runnable again and onPause
        // removes all queued copies.
        mDurationTimer.postDelayed(onTimerTick, 100);

        // Get the navigation view (sidebar-navigation aka. drawer)
        NavigationView navigationView = findViewById(R.id.nav_view);
        // And add a listener for handling tap
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.getMenu().findItem(R.id.nav_per_app_settings).setVisible(false);
        mDisconnect.setOnClickListener(e -> {
            stopVPN();
        });

        bindData();

        bindUser();
    }

    void bindUser() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        TextView txtUsername = navigationView.getHeaderView(0).findViewById(R.id.txtUsername);
        TextView txtRemainingDays = navigationView.getHeaderView(0).findViewById(R.id.txtRemainingDays);
        // The drawer header shows its own username and remaining days, separate from the main card
        // filled by bindData.
        txtUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        try {
            // Remaining days are shown only when the user JSON has Status "OK"; any other status
            // shows a fixed text instead. A missing Status key throws JSONException, which is
            // swallowed and leaves the label as the layout set it.
            if (StaticContext.User.getString("Status").equals("OK")) {
                txtRemainingDays.setText(StaticContext.getRemainingDays());
            } else {
                txtRemainingDays.setText(" بعد از اولین اتصال");
            }
        } catch (JSONException e) {
        }

    }

    void bindData() {
        mUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        // Relies on onCreate having checked that StaticContext.User is set before this runs.
        mRemainDays.setText(StaticContext.getRemainingDays());

        mService.setText(SharedPreferenceHelper.getSelectedService(this));
        mServer.setText(SharedPreferenceHelper.getSelectedCountry(this));
        // Any failure reading ExpiryDate, such as a missing key, shows "n/a" instead of leaving
        // the label empty.
        try {
            mExpireDate.setText(StaticContext.User.getString("ExpiryDate"));
        } catch (Exception ex) {
            mExpireDate.setText("n/a");
        }
    }

    void showMenu() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.END);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The drawer opens from the END edge, so Back first closes an open drawer and only then
        // leaves the screen.
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }

    }

    void showProfile() {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        startActivity(profileIntent);
    }

    void showPerAppActivity() {
        Intent perAppIntent = new Intent(this, PerAppActivity.class);
        startActivity(perAppIntent);
    }


    /**
     * The static fields are cleared before stopVPN runs, so a later onCreate sends the user to the
     * splash screen. stopVPN itself starts MainActivity and finishes; the splash screen is then
     * started on top.
     */
    void logout() {
        SharedPreferenceHelper.setLoggedOut(this);
        StaticContext.Services = null;
        StaticContext.User = null;
        StaticContext.Settings = null;
        stopVPN();
        showSplashScreen();
        finish();
    }

    private void showSplashScreen() {
        Intent splashIntent = new Intent(this, SplashScreenActivity.class);
        // NEW_TASK with CLEAR_TOP sends the user to the splash screen, and finish() removes this
        // screen so Back cannot return to it.
        splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(splashIntent);
        finish();
    }


    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_homepage:
                HttpService.performAction(this, HttpService.Keys.HOME);
                break;
            case R.id.nav_telegram_channel:
                HttpService.performAction(this, HttpService.Keys.TELEGRAM);
                break;
            case R.id.nav_support_request:
                HttpService.performAction(this, HttpService.Keys.SUPPORT);
                break;
            case R.id.nav_logout:
                logout();
                break;
            case R.id.nav_profile:
                showProfile();
                break;
            case R.id.nav_share:
                StaticContext.shareApplication(this);
                break;
            case R.id.nav_per_app_settings:
                showPerAppActivity();
                break;
        }
        // Returning false tells NavigationView not to mark the tapped item as selected. Each
        // action either leaves this screen or opens another one.
        return false;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All four unbinds share one try block, so if one throws, the ones after it are skipped.
        // Each service may already have been unbound in onPause or never bound at all.
        try {
            unbindService(mStrongSwanServiceConnection);
            unbindService(mProxyServiceConnection);
            unbindService(mDigitalResistanceConnection);
            unbindService(mOpenVPNServiceConnection);
        } catch (Exception ex) {
        }
    }


    @Override
    public void onProxyVPNServiceMessage(String referringService, String message) {
        if (message.equals("EVENT_NOTCONNECTED")) {
            // Reacts only when the saved service name, compared case-insensitively, is one served
            // by the proxy service. This keeps a stale event from that service from closing the
            // screen while another backend is in use.
            if (SharedPreferenceHelper.getSelectedService(this).toLowerCase().equals("tunnelplus") ||
                    SharedPreferenceHelper.getSelectedService(this).toLowerCase().equals("ssl proxy")) {
                showNotConnected();
            }
        }
    }

    @Override
    public void onResistanceServiceMessage(String referringService, String message) {
        if (message.equals("EVENT_NOTCONNECTED")) {
            if (SharedPreferenceHelper.getSelectedService(this).toLowerCase().equals("tele proxy")) {
                showNotConnected();
            }
        }
    }

    private void showNotConnected() {
        // MainActivity is the not-connected screen. CLEAR_TOP drops anything above it, and
        // finish() removes this screen from the stack.
        Intent mainActivity = new Intent(this, MainActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainActivity);
        finish();
    }

    protected ProxyVPNService mProxyService;
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        // The cast works only because ProxyVPNService is bound locally in the same process and
        // returns its LocalBinder.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ProxyVPNService.LocalBinder localBinder = (ProxyVPNService.LocalBinder) binder;
            mProxyService = localBinder.getService();
            // Register UI to receive Messages from Service.
            mProxyService.registerCallback(ConnectedActivity.this);
        }

        // Runs only if the service's process dies unexpectedly, not on a normal unbindService.
        public void onServiceDisconnected(ComponentName className) {
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };


    protected DigitalResistanceService mDigitalResistanceService;
    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            DigitalResistanceService.LocalBinder localBinder = (DigitalResistanceService.LocalBinder) binder;
            mDigitalResistanceService = localBinder.getService();
            // Register UI to receive Messages from Service.
            mDigitalResistanceService.registerCallback(ConnectedActivity.this);

            // If the resistance service is already running at bind time, a dialog with a fixed
            // message offers a button that opens a fixed URL through ACTION_VIEW, for an app that
            // can handle it.
            if (mDigitalResistanceService.isConnected()) {
                DialogTools.showMessage(ConnectedActivity.this,
                        "برای استفاده از پروکسی دکمه تنظیم پروکسی را فشار دهید", "Telegram Proxy",
                        "تنظیم پروکسی", (dialog, i) -> {
                            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/socks?server=127.0.0.1&port=8000"));
                            startActivity(openURL);
                        }, true);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };

    protected OpenVPNService mOpenVPNService;
    private ServiceConnection mOpenVPNServiceConnection = new ServiceConnection() {
        // Only the service reference is kept here; stopVPN uses it to reach the management
        // interface. OpenVPN state changes come through stateListener.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            OpenVPNService.LocalBinder localBinder = (OpenVPNService.LocalBinder) binder;
            mOpenVPNService = localBinder.getService();

        }

        public void onServiceDisconnected(ComponentName className) {
            mOpenVPNService = null;
        }
    };

    /**
     * Recreated on every onResume and unbound on every onPause. stopVPN uses it to reach the Cisco
     * backend.
     */
    private VPNConnector mCiscoConnector;

    private VpnStateService mStrongSwanVPNService;
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mStrongSwanVPNService = null;
        }

        // The listener is registered only when the binder yields a service, so onPause guards its
        // unregister on the same non-null field.
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            if (null != mStrongSwanVPNService) {
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };

    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            if (SharedPreferenceHelper.getSelectedService(ConnectedActivity.this).toLowerCase().equals("ikev2")) {
                // With ikev2 selected, every state other than CONNECTED (connecting, disconnecting
                // or disabled) counts as not connected.
                if (!mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED)) {
                    showNotConnected();
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // BIND_AUTO_CREATE creates the service if it is not running, so binding alone can start an
        // idle backend. Each backend's events are then filtered by the selected service name.
        bindService(new Intent(this, ProxyVPNService.class), mProxyServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, DigitalResistanceService.class), mDigitalResistanceConnection, Context.BIND_AUTO_CREATE);

        Intent service = new Intent(this, OpenVPNService.class);
        // This action string is what the OpenVPN service checks for before returning its local
        // binder rather than the platform VPN binder.
        service.setAction("de.blinkt.openvpn.START_SERVICE");
        bindService(service, mOpenVPNServiceConnection, Context.BIND_AUTO_CREATE);
        mDurationTimer.postDelayed(onTimerTick, 100);

        mCiscoConnector = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                switch (service.getConnectionState()) {
                    // Only connection state value 6 is handled. Any other state is ignored, and
                    // only while "cisco" is the selected service.
                    case 6:
                        if (SharedPreferenceHelper.getSelectedService(ConnectedActivity.this).toLowerCase().equals("cisco")) {
                            showNotConnected();
                        }
                        break;
                }
            }
        };

        try {
            // Checks the last known level first, so a disconnect that happened while this screen
            // was paused is caught even if no new state event arrives. The check uses contains, so
            // any selected name that includes "openvpn" qualifies.
            if (VpnStatus.mLastLevel == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                if (SharedPreferenceHelper.getSelectedService(this).toLowerCase().contains("openvpn")) {
                    showNotConnected();
                }
            }
            VpnStatus.addStateListener(stateListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        bindService(new Intent(this, VpnStateService.class),
                mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Listener callbacks can arrive off the main thread; showNotConnected only starts an activity
     * and finishes this one.
     */
    VpnStatus.StateListener stateListener = (status, logmessage, localizedResId, level) -> {
        if (level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            if (SharedPreferenceHelper.getSelectedService(ConnectedActivity.this).toLowerCase()
                    .contains("openvpn")) {
                showNotConnected();
            }

        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Each teardown step has its own try so that a backend that was never bound, or a null
        // connector, does not stop the remaining cleanup.
        try {
            if (mProxyService != null)
                mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception ex) {

        }
        try {
            if (mDigitalResistanceService != null)
                mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception ex) {
        }
        // Removes every queued copy of the tick, including the one posted in onCreate.
        mDurationTimer.removeCallbacks(onTimerTick);
        try {
            VpnStatus.removeStateListener(stateListener);
        } catch (Exception ex) {
        }
        try {
            mCiscoConnector.unbind();
        } catch (Exception e) {
        }
        try {
            unbindService(mOpenVPNServiceConnection);
        } catch (Exception ex) {
        }

        // strongSwan is unbound only when its service actually connected. This avoids an unbind
        // for a connection that never completed.
        if (null != mStrongSwanVPNService) {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            unbindService(mStrongSwanServiceConnection);
        }
    }

    Runnable onTimerTick = new Runnable() {
        @Override
        public void run() {
            // The handler already runs on the main thread, so runOnUiThread executes the update at
            // once. The label text comes from a value kept in preferences, not from a count kept
            // here.
            runOnUiThread(() -> {
                mDuration.setText(SharedPreferenceHelper.getConnectionTime(ConnectedActivity.this));
            });
            // Reposts itself every 100 ms, so the loop runs until onPause removes it.
            mDurationTimer.postDelayed(this, 100);
        }
    };


    /**
     * Only one backend is active at a time and the others may be unbound with null references.
     * Every step therefore has its own try, and a NullPointerException in one step does not block
     * the rest.
     */
    void stopVPN() {
        try {
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
            // stopSelf alone does not stop a bound service, so stopService is also called for the
            // resistance service.
            stopService(new Intent(this, DigitalResistanceService.class));
        } catch (Exception ex) {
        }
        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception ex) {
        }
        try {
            // Stops the connector first, then asks its service to tear down the Cisco tunnel.
            mCiscoConnector.stop();
            mCiscoConnector.service.stopVPN();
        } catch (Exception e) {
        }
        try {
            // The management interface exists only while an OpenVPN connection is set up, hence
            // the double null check. Passing false requests a normal stop rather than a
            // replacement.
            if (mOpenVPNService != null && mOpenVPNService.getManagement() != null) {
                mOpenVPNService.getManagement().stopVPN(false);
            }
        } catch (Exception e) {
        }

        try {
            // Marks the saved OpenVPN profile as disconnected, then sends the disconnect action to
            // the service.
            ProfileManager.setConntectedVpnProfileDisconnected(this);
            Intent shutdownVPN = new Intent(this, OpenVPNService.class);
            shutdownVPN.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(shutdownVPN);
        } catch (Exception ex) {
        }
        try {
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
            mStrongSwanVPNService.disconnect();
        } catch (Exception e) {
        }
        // Leaves this screen whether or not any stop step succeeded.
        showNotConnected();
    }
}
