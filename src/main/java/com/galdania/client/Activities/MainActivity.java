/*
 * Drives the main screen of a multi-protocol VPN client. It fills a services spinner from the keys
 * of StaticContext.Services and a servers spinner from the chosen key's JSON array. On connect it
 * asks VpnService for consent, then hands the selected server to an OpenVPN, OpenConnect,
 * strongSwan or local proxy backend according to the service name. onResume binds to every backend
 * and registers listeners, and onPause undoes most of that, so connection events are handled only
 * while the screen is in the foreground. Success from any backend goes through
 * showConnectedActivity, which replaces this screen; failures dismiss the shared progress dialog
 * and show an error.
 */
package com.galdania.client.Activities;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;

import app.openconnect.api.GrantPermissionsActivity;
import app.openconnect.core.OpenVpnService;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.google.android.material.navigation.NavigationView;
import com.galdania.client.HttpService;
import com.galdania.client.R;
import com.galdania.client.Services.DigitalResistanceService;
import com.galdania.client.Services.IDigitalResistanceService;
import com.galdania.client.Services.IProxyVPNService;
import com.galdania.client.Services.OpenVPN;
import com.galdania.client.Services.ProxyVPNService;
import com.galdania.client.Services.Strongswan;
import com.galdania.client.StaticContext;
import com.galdania.client.Utils.DialogTools;
import com.galdania.client.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements the drawer's navigation listener and the two callback interfaces through which
 * ProxyVPNService and DigitalResistanceService report results once their ServiceConnections
 * register this activity.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, IDigitalResistanceService, IProxyVPNService {
    /**
     * Set only by the OpenConnect status callback when status 4 is reported; a later status 6
     * counts as a failure only after that. showConnectedActivity and stopVPN reset it.
     */
    boolean mInitiated = false;
    ImageView mNewsImage, mMenuImage, mHintImage;
    Spinner mServicesSpinner, mServersSpinner;
    TextView mHintText;
    CardView mTelegram, mSettings, mSupport, mHome;
    Button mConnectButton;
    /**
     * This and the other backend references below are filled by their ServiceConnection callbacks
     * and nulled on disconnect, so code that uses them must tolerate null.
     */
    private VpnStateService mStrongSwanVPNService;
    private ProxyVPNService mProxyService;
    private DigitalResistanceService mDigitalResistanceService;
    /**
     * Request code for the system VPN consent screen; connectVPN also passes it directly when
     * consent already exists, so onActivityResult sees one path either way.
     */
    private final static int VPN_REQUEST = 0x1234;
    private OpenVPNService mOpenVPNService;
    private VPNConnector mCiscoConnector;
    /**
     * Created lazily by showConnecting and reused across attempts; cancelling it stops all
     * backends.
     */
    private ProgressDialog mConnectingDialog;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Without all three global JSON objects the rest of onCreate would dereference null, so
        // the user is sent to the splash screen and view setup is skipped.
        if (StaticContext.Settings == null || StaticContext.Services == null || StaticContext.User == null) {
            showSplashScreen();
            return;
        }

        mNewsImage = findViewById(R.id.img_back);
        mMenuImage = findViewById(R.id.img_menu);
        mHintImage = findViewById(R.id.img_info);
        mHintText = findViewById(R.id.txt_info);
        mSettings = findViewById(R.id.card_settings);
        mSupport = findViewById(R.id.card_support);
        mTelegram = findViewById(R.id.card_telegram);
        mHome = findViewById(R.id.card_home);
        mConnectButton = findViewById(R.id.btn_connect);
        mServicesSpinner = findViewById(R.id.spn_services);
        mServersSpinner = findViewById(R.id.spn_server);

        mHintText.setOnClickListener(onHint());
        mHintImage.setOnClickListener(onHint());
        mSettings.setOnClickListener(v -> showPerAppActivity());
        mSupport.setOnClickListener(v -> HttpService.performAction(this, HttpService.Keys.SUPPORT));
        mTelegram.setOnClickListener(v -> HttpService.performAction(this, HttpService.Keys.TELEGRAM));
        mHome.setOnClickListener(v -> HttpService.performAction(this, HttpService.Keys.HOME));
        mNewsImage.setOnClickListener(v -> showNews());
        mMenuImage.setOnClickListener(v -> showMenu());
        mConnectButton.setOnClickListener(v -> connectVPN());
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Every service selection rebuilds the servers spinner from that service's JSON array;
        // because bindServices later sets an adapter and selection, the servers list is also
        // filled at startup without any tap.
        mServicesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                bindServers(mServicesSpinner.getItemAtPosition(position).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {

            }
        });


        // Runs last so the services spinner's selection listener is already attached when
        // bindServices sets its adapter.
        bindData();
    }

    /**
     * VpnService.prepare returns an Intent only when the user has not yet consented; in both
     * branches the work continues in onActivityResult, which reads the spinners and picks the
     * backend.
     */
    void connectVPN() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, VPN_REQUEST);
        } else {
            // VPN prepared already we call onActivityResult() directly
            onActivityResult(VPN_REQUEST, RESULT_OK, null);
        }
    }

    /**
     * Runs on the UI thread with the text downloaded by connectOpenVPN. It parses the text as an
     * OpenVPN config, puts the stored USERNAME and PASSWORD preferences into the profile and
     * passes it to OpenVPN.Connect. Any parse or conversion failure dismisses the progress dialog
     * and shows an error.
     */
    void onOpenVPNProfile(String profile) {
        Log.d("OpenVPN", "Profile Received");
        // getBytes() uses the platform default charset, which on Android is UTF-8.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(profile.getBytes())));

        ConfigParser config = new ConfigParser();

        try {
            config.parseConfig(reader);

            VpnProfile profile_new = config.convertProfile();

            profile_new.mUsername = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
            profile_new.mPassword = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");


            OpenVPN.Connect(this, "GaldaNia", profile_new);

        } catch (Exception e) {
            DialogTools.showError(this, "امکان خواندن پروفایل نیست", true);
            hideConnecting();
        }
    }

    /**
     * Dispatches on the lower-cased service name, so spinner text must match one of these cases
     * ignoring case. An unmatched name does nothing, and no dialog is left open because the
     * progress dialog is shown only inside the connect methods. A missing ProfileUrl, Address or
     * Port key throws JSONException, which is caught below.
     */
    void connectVPN(String service, JSONObject server) {
        try {
            switch (service.toLowerCase()) {
                // Both OpenVPN entries take the same path, fetching the profile from the server's
                // ProfileUrl.
                case "openvpn tcp":
                case "openvpn udp":
                    connectOpenVPN(server.getString("ProfileUrl"));
                    break;
                case "cisco":
                    connectCisco(server.getString("Address"));
                    break;
                case "ssl proxy":
                    connectStunnel(server.getString("Address"), server.getInt("Port"));
                    break;
                case "tunnelplus":
                    connectTunnelPlus(server.getString("Address"), server.getInt("Port"));
                    break;
                case "tele proxy":
                    connectTeleProxy(server.getString("Address"), server.getInt("Port"));
                    break;
                case "ikev2":
                    connectIKEv2(server.getString("Address"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            hideConnecting();
            DialogTools.showError(this, "عدم امکان اتصال به سرور", true);
        }
    }

    /**
     * Shows the dialog first, then downloads the profile asynchronously with the client from
     * HttpService.getHttpClientClearText; the callback hands the body back to the UI thread.
     */
    void connectOpenVPN(String configUrl) {
        showConnecting();
        Request request = new Request.Builder()
                .url(configUrl)
                .build();
        HttpService.getHttpClientClearText().newCall(request).enqueue(getOpenVPNCallback());
    }

    /**
     * Creates an OpenConnect profile for the address and starts GrantPermissionsActivity with the
     * profile UUID under a package-prefixed extra key. The outcome arrives later through the
     * VPNConnector onUpdate created in onResume.
     */
    void connectCisco(String address) {
        showConnecting();
        app.openconnect.VpnProfile profile = ProfileManager.create(address);
        Intent prepIntent = new Intent(this, GrantPermissionsActivity.class);
        prepIntent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        prepIntent.setAction(Intent.ACTION_MAIN);
        startActivity(prepIntent);
    }

    /**
     * Sends a CONNECT event in CONNECT_STUNNEL mode to ProxyVPNService via startService. Success
     * or failure comes back through onProxyVPNServiceMessage, and only while the binding made in
     * onResume has registered this activity as the callback.
     */
    void connectStunnel(String remoteServer, int remotePort) {
        showConnecting();
        Intent proxy_service_intent = new Intent(this, ProxyVPNService.class);
        proxy_service_intent.putExtra("EVENT_KEY", "CONNECT");
        proxy_service_intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        proxy_service_intent.putExtra("REMOTE_SERVER", remoteServer);
        proxy_service_intent.putExtra("REMOTE_PORT", remotePort);
        proxy_service_intent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        proxy_service_intent.putExtra("LOCAL_PASSWORD", SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));
        startService(proxy_service_intent);
    }

    /**
     * Same intent as connectStunnel except the mode is CONNECT_ZEBEDEE.
     */
    void connectTunnelPlus(String remoteServer, int remotePort) {
        showConnecting();
        Intent proxy_service_intent = new Intent(this, ProxyVPNService.class);
        proxy_service_intent.putExtra("EVENT_KEY", "CONNECT");
        proxy_service_intent.putExtra("MODE_KEY", "CONNECT_ZEBEDEE");
        proxy_service_intent.putExtra("REMOTE_SERVER", remoteServer);
        proxy_service_intent.putExtra("REMOTE_PORT", remotePort);
        proxy_service_intent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        proxy_service_intent.putExtra("LOCAL_PASSWORD", SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));
        startService(proxy_service_intent);

    }

    /**
     * Builds a strongSwan profile bundle from the stored credentials and connects through the
     * bound VpnStateService. If the binding from onResume has not completed, the service is null
     * and the thrown exception leads to the error dialog. showConnecting runs only after connect,
     * so an early failure leaves no spinner.
     */
    void connectIKEv2(String address) {
        try {
            Bundle connection = Strongswan.createProfile(this,
                    SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""),
                    SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""),
                    address);

            if (mStrongSwanVPNService == null)
                throw new Exception("Unknown Service");

            mStrongSwanVPNService.connect(connection, true);
            showConnecting();
        } catch (Exception e) {
            hideConnecting();
            DialogTools.showError(this, "عدم امکان اتصال به سرور", true);
        }
    }

    /**
     * Uses the same extras as connectStunnel, including the CONNECT_STUNNEL mode, but targets
     * DigitalResistanceService; its result arrives through onResistanceServiceMessage.
     */
    void connectTeleProxy(String remoteServer, int remotePort) {
        showConnecting();
        Intent proxy_service_intent = new Intent(this,
                DigitalResistanceService.class);
        proxy_service_intent.putExtra("EVENT_KEY", "CONNECT");
        proxy_service_intent.putExtra("MODE_KEY", "CONNECT_STUNNEL");
        proxy_service_intent.putExtra("REMOTE_SERVER", remoteServer);
        proxy_service_intent.putExtra("REMOTE_PORT", remotePort);
        proxy_service_intent.putExtra("LOCAL_USERNAME", SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        proxy_service_intent.putExtra("LOCAL_PASSWORD", SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""));
        startService(proxy_service_intent);
    }

    /**
     * A connected level counts only when the stored service name contains "openvpn", e.g. "OpenVPN
     * UDP", so states from another backend's run are ignored. Auth-failed or not-connected levels
     * dismiss the dialog unless the state string is NOPROCESS.
     */
    VpnStatus.StateListener mOpenVPNListener = (state, logmessage, resid, level) -> {
        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED && getLastService().toLowerCase().contains("openvpn")) {
            showConnectedActivity();
        } else if ((level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED || level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) && !state.equals("NOPROCESS")) {
            runOnUiThread(this::hideConnecting);
        }
        Log.d("OPENVPN", level.name());
    };

    /**
     * Keeps a reference to the bound OpenVPNService so stopVPN can reach its management interface.
     */
    private ServiceConnection mOpenVPNConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mOpenVPNService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mOpenVPNService = null;
        }
    };

    /**
     * On bind, registers this activity as ProxyVPNService's callback so connection events reach
     * onProxyVPNServiceMessage; onPause removes it before unbinding.
     */
    private ServiceConnection mProxyServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ProxyVPNService.LocalBinder binder = (ProxyVPNService.LocalBinder) service;
            mProxyService = binder.getService();
            mProxyService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mProxyService.unregisterCallback();
            mProxyService = null;
        }
    };

    /**
     * Same pattern as the proxy connection, routing DigitalResistanceService events to
     * onResistanceServiceMessage.
     */
    private ServiceConnection mDigitalResistanceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            DigitalResistanceService.LocalBinder binder = (DigitalResistanceService.LocalBinder) service;
            mDigitalResistanceService = binder.getService();
            mDigitalResistanceService.registerCallback(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mDigitalResistanceService.unregisterCallback();
            mDigitalResistanceService = null;
        }
    };

    /**
     * One dialog per activity instance. Showing it is skipped while the activity is finishing,
     * since its window would belong to an activity that is going away.
     */
    void showConnecting() {
        if (mConnectingDialog == null) {
            mConnectingDialog = new ProgressDialog(this);
            mConnectingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mConnectingDialog.setCancelable(true);
            mConnectingDialog.setOnCancelListener(onCancelledConnection());
            mConnectingDialog.setMessage("درحال اتصال به سرویس");
        }
        if (!isFinishing())
            mConnectingDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here keeps the dialog's window from outliving the activity.
        if(mConnectingDialog != null) mConnectingDialog.dismiss();
        mConnectingDialog = null;
        if (mStrongSwanVPNService != null)
            mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
        // unbindService throws IllegalArgumentException for a connection that is not bound, and
        // several of these may already have been unbound in onPause, hence the catch.
        try {
            unbindService(mStrongSwanServiceConnection);
            unbindService(mProxyServiceConnection);
            unbindService(mDigitalResistanceConnection);
            unbindService(mOpenVPNConnection);
        } catch (Exception e) {

        }

    }

    /**
     * Because the dialog is cancelable, the back key cancels it, which stops every backend through
     * stopVPN.
     */
    private DialogInterface.OnCancelListener onCancelledConnection() {
        return dialog -> {
            stopVPN();
            dialog.dismiss();
        };
    }

    /**
     * Leaves the dialog object in place so showConnecting can reuse it on the next attempt.
     */
    void hideConnecting() {
        if (mConnectingDialog != null && !isFinishing())
            mConnectingDialog.dismiss();
    }

    /**
     * Reached from the consent screen or directly from connectVPN. It reads the selected service
     * name and the server's spinner position, looks that position up in the same JSON array that
     * bindServers walked in order, stores the choice and connection time, then dispatches.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == VPN_REQUEST) {
            try {
                String servicename = mServicesSpinner.getSelectedItem().toString();
                SharedPreferenceHelper.setSelectedService(this, servicename);
                SharedPreferenceHelper.setSelectedCountry(this, mServersSpinner.getSelectedItem().toString());
                JSONArray serverArray = StaticContext.Services.getJSONArray(servicename);
                int selected = mServersSpinner.getSelectedItemPosition();
                JSONObject server = serverArray.getJSONObject(selected);

                SharedPreferenceHelper.setSelectedService(this, servicename);
                // Overwrites the stored country with the chosen object's ServerName, which
                // bindServers later matches to restore the selection.
                SharedPreferenceHelper.setSelectedCountry(this, server.getString("ServerName"));
                SharedPreferenceHelper.setConnectionTime(this);

                connectVPN(servicename, server);

            } catch (Exception e) {
                // Any lookup error is only logged, so the connect tap then has no visible effect.
                e.printStackTrace();
            }
        }


    }

    /**
     * OkHttp invokes these callbacks on a background thread, so every UI step is posted with
     * runOnUiThread. The body is read fully into a string before the hop; a null body or read
     * error shows the same access error as a network failure.
     */
    private okhttp3.Callback getOpenVPNCallback() {
        return new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> {
                    hideConnecting();
                    DialogTools.showError(MainActivity.this, "عدم دسترسی به سرور", true);
                });


            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    final String profile = response.body().string();
                    runOnUiThread(() -> onOpenVPNProfile(profile));
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        hideConnecting();
                        DialogTools.showError(MainActivity.this, "عدم دسترسی به سرور", true);
                    });
                }

            }
        };
    }

    /**
     * Fills the drawer header, may show the update and news dialogs from Settings, then fills the
     * services spinner.
     */
    void bindData() {
        bindUser();
        checkUpdates();
        checkNews();
        bindServices();
    }

    /**
     * Shows the stored username in the drawer header. It shows the remaining days from
     * StaticContext when the User Status is "OK" and a fixed placeholder otherwise; a missing
     * Status key leaves the field unchanged.
     */
    void bindUser() {
        NavigationView navigationView = findViewById(R.id.nav_view);
        TextView txtUsername = navigationView.getHeaderView(0).findViewById(R.id.txtUsername),
                txtRemainingDays = navigationView.getHeaderView(0).findViewById(R.id.txtRemainingDays);
        txtUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));
        try {
            if (StaticContext.User.getString("Status").equals("OK")) {
                txtRemainingDays.setText(StaticContext.getRemainingDays());
            } else {
                txtRemainingDays.setText(" بعد از اولین اتصال");
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Compares the AppVersion setting against the constant 104: "105" shows the update dialog and
     * "104" does not. ForceUpdate "true" in any case makes the dialog non-cancelable and finishes
     * the activity after opening UpdateUrl. A non-numeric AppVersion or a missing key throws and
     * silently skips the dialog.
     */
    void checkUpdates() {
        try {
            int appVersion = Integer.valueOf(StaticContext.Settings.getString("AppVersion"));
            String updateUrl = StaticContext.Settings.getString("UpdateUrl");
            Boolean forceUpdate = Boolean.valueOf(StaticContext.Settings.getString("ForceUpdate"));
            if (104 < appVersion) {
                DialogTools.showMessage(this, StaticContext.Settings.getString("UpdateMessage"), StaticContext.Settings.getString("UpdateTitle"), StaticContext.Settings.getString("UpdateAction"), (dialog, which) -> {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
                    startActivity(browserIntent);
                    if (forceUpdate) {
                        dialog.dismiss();
                        finish();
                    }
                }, !forceUpdate);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the news dialog at startup only when ShowMessage is exactly the string "true"; a
     * missing key is ignored.
     */
    void checkNews() {
        try {
            if (StaticContext.Settings.getString("ShowMessage").equals("true"))
                showNews();
        } catch (Exception e) {
        }

    }

    /**
     * Builds the right-to-left server spinner from the ServerName of each object in the chosen
     * service's array, leaving out objects without that key. It then restores the stored country
     * by exact name match, keeping the first item selected when nothing matches.
     */
    void bindServers(String service) {
        try {
            List<String> servers = new ArrayList<>();
            JSONArray serverArray = StaticContext.Services.getJSONArray(service);
            for (int i = 0; i < serverArray.length(); i++) {
                JSONObject obj = serverArray.getJSONObject(i);
                try {
                    servers.add(obj.getString("ServerName"));
                } catch (Exception e) {
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row_rtl, servers.toArray(new String[0]));
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_rtl);
            mServersSpinner.setAdapter(adapter);
            for (int i = 0; i < servers.size(); i++) {
                if (servers.get(i).equals(SharedPreferenceHelper.getSelectedCountry(this))) {
                    mServersSpinner.setSelection(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the keys of StaticContext.Services in iteration order and selects the stored service,
     * or the first key when none is stored. A stored name that is no longer a key leaves the first
     * item selected. With no stored service and no keys, get(0) throws and the catch leaves the
     * spinner without an adapter.
     */
    void bindServices() {
        try {
            String lastService = SharedPreferenceHelper.getSelectedService(this);
            Iterator<String> iterator = StaticContext.Services.keys();
            List<String> services = new ArrayList<>();
            while (iterator.hasNext())
                services.add(iterator.next());
            if (lastService.isEmpty())
                lastService = services.get(0);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_row, services.toArray(new String[0]));
            adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            mServicesSpinner.setAdapter(adapter);
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).equals(lastService)) {
                    mServicesSpinner.setSelection(i);
                    break;
                }
            }
        } catch (Exception e) {
            mServicesSpinner.setAdapter(null);
        }

    }

    /**
     * The drawer opens from the end edge, so back closes it there before falling through to the
     * default handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.END)) {
            drawer.closeDrawer(Gravity.END);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the same end-edge drawer that onBackPressed closes.
     */
    void showMenu() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.END);
    }

    /**
     * Builds the dialog from the Message* settings. MessageCancellable is parsed with
     * Boolean.valueOf, so anything but "true" in any case makes it non-cancelable. The action
     * button passes the key "MessageURL" to HttpService.performAction.
     */
    void showNews() {
        try {
            DialogTools.showMessage(this, StaticContext.Settings.getString("MessageText"), StaticContext.Settings.getString("MessageTitle"), StaticContext.Settings.getString("MessageAction"), (dialog, which) -> HttpService.performAction(MainActivity.this, "MessageURL"), Boolean.valueOf(StaticContext.Settings.getString("MessageCancellable")));
        } catch (Exception e) {

        }
    }

    void showPerAppActivity() {
        startActivity(new Intent(this, PerAppActivity.class));
    }

    void showProfile() {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    /**
     * Reads the settings key formed from the selected service name plus "Hint", e.g. "Cisco" reads
     * "CiscoHint". With no selection or no such key, the click does nothing.
     */
    public View.OnClickListener onHint() {
        return v -> {
            try {
                DialogTools.showMessage(MainActivity.this,
                        StaticContext.Settings.getString(mServicesSpinner.getSelectedItem().toString() + "Hint")
                        , "راهنمای اتصال",
                        "بستن", (dialog, which) -> {
                            dialog.dismiss();
                        }, true);
            } catch (Exception e) {

            }
        };
    }

    /**
     * Returning false means NavigationView does not mark the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.nav_profile:
                showProfile();
                break;
            case R.id.nav_per_app_settings:
                showPerAppActivity();
                break;
            case R.id.nav_logout:
                logout();
                break;
            case R.id.nav_homepage:
                HttpService.performAction(MainActivity.this, HttpService.Keys.HOME);
                break;
            case R.id.nav_telegram_channel:
                HttpService.performAction(MainActivity.this, HttpService.Keys.TELEGRAM);
                break;
            case R.id.nav_support_request:
                HttpService.performAction(MainActivity.this, HttpService.Keys.SUPPORT);
                break;
            case R.id.nav_share:
                StaticContext.shareApplication(this);
                break;
        }
        return false;
    }

    /**
     * Marks the user logged out in preferences, then replaces the task with the splash screen.
     */
    void logout() {
        SharedPreferenceHelper.setLoggedOut(this);
        showSplashScreen();
    }

    /**
     * CLEAR_TOP with NEW_TASK plus finish() removes this screen, so back does not return to it.
     */
    private void showSplashScreen() {
        Intent intent = new Intent(MainActivity.this, SplashScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();

    }

    /**
     * Every backend's success path ends here: it starts ConnectedActivity and finishes this
     * screen.
     */
    private void showConnectedActivity() {
        mInitiated = false;
        Intent intent = new Intent(MainActivity.this, ConnectedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Each backend is stopped in its own try block because any reference may be null or unbound. A
     * NullPointerException from one is swallowed so the next backend is still stopped.
     */
    void stopVPN() {
        mInitiated = false;
        try {
            mStrongSwanVPNService.disconnect();
        } catch (Exception e) {
        }

        try {
            mProxyService.killProcesses();
            mProxyService.stopSelf();
        } catch (Exception e) {
        }

        try {
            mDigitalResistanceService.killProcesses();
            mDigitalResistanceService.stopSelf();
            MainActivity.this.stopService(new Intent(MainActivity.this, DigitalResistanceService.class));
        } catch (Exception e) {
        }

        try {
            mCiscoConnector.service.stopVPN(true);
            mCiscoConnector.service.stopSelf();
            mCiscoConnector.stop();
        } catch (Exception e) {
        }

        // The management interface exists only once the bound OpenVPN service has started a
        // connection, hence both null checks.
        try {
            if (mOpenVPNService != null && mOpenVPNService.getManagement() != null)
                mOpenVPNService.getManagement().stopVPN(false);
        } catch (Exception e) {
        }

        // Also marks the stored OpenVPN profile as disconnected and asks the system to stop
        // OpenVPNService with a DISCONNECT_VPN action.
        try {
            de.blinkt.openvpn.core.ProfileManager.setConntectedVpnProfileDisconnected(MainActivity.this);
            Intent intent = new Intent(MainActivity.this, OpenVPNService.class);
            intent.setAction("de.blinkt.openvpn.DISCONNECT_VPN");
            stopService(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Called by ProxyVPNService; only the key is inspected and the message text is not shown.
     */
    @Override
    public void onProxyVPNServiceMessage(String message, String key) {
        if (key.equals("EVENT_SUCCESS")) {
            showConnectedActivity();
        } else if (key.equals("EVENT_ERROR")) {
            hideConnecting();
            DialogTools.showError(MainActivity.this, "Unable to establish VPN connection", true);
        }
    }


    /**
     * Same handling as onProxyVPNServiceMessage, for events from DigitalResistanceService.
     */
    @Override
    public void onResistanceServiceMessage(String message, String key) {

        if (key.equals("EVENT_SUCCESS")) {
            showConnectedActivity();
        } else if (key.equals("EVENT_ERROR")) {
            hideConnecting();
            DialogTools.showError(MainActivity.this, "Unable to establish VPN connection", true);
        }
    }

    /**
     * Returns the service saved in onActivityResult, which the OpenVPN and OpenConnect listeners
     * use to ignore states from a backend that was not chosen.
     */
    private String getLastService() {
        return SharedPreferenceHelper.getSelectedService(this);
    }

    /**
     * Binds every backend each time the screen returns to the foreground, pairing with the unbinds
     * in onPause. A fresh VPNConnector is created each time because onPause unbinds the previous
     * one.
     */
    @Override
    protected void onResume() {
        super.onResume();

        bindService(new Intent(MainActivity.this, ProxyVPNService.class), mProxyServiceConnection,
                Context.BIND_AUTO_CREATE);

        bindService(new Intent(MainActivity.this, DigitalResistanceService.class), mDigitalResistanceConnection,
                Context.BIND_AUTO_CREATE);

        mCiscoConnector = new VPNConnector(this, false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                int status = service.getConnectionState();
                Log.e("Status", String.valueOf(status));
                // Acts only when the chosen service is "cisco": status 5 opens the connected
                // screen, 4 sets mInitiated, and 6 is handled as an error only after 4 was seen in
                // this instance.
                if (getLastService().toLowerCase().equals("cisco")) {
                    if (status == 5) {
                        showConnectedActivity();
                    } else if (status == 4) {
                        mInitiated = true;
                    } else if (status == 6 && mInitiated) {
                        runOnUiThread(() -> {
                            hideConnecting();
                            DialogTools.showError(MainActivity.this, "عدم امکان اتصال به سرور", true);
                            // Runs after the error dialog is shown so every backend is torn down
                            // once the failure is reported.
                            stopVPN();
                        });
                    }
                }
            }
        };
        // Registered here and removed in onPause, so OpenVPN state changes are handled only while
        // the screen is visible.
        VpnStatus.addStateListener(mOpenVPNListener);
        Intent openVPNIntent = new Intent(MainActivity.this, OpenVPNService.class);
        openVPNIntent.setAction("de.blinkt.openvpn.START_SERVICE");
        // The binder returned for this intent is cast to OpenVPNService.LocalBinder in
        // mOpenVPNConnection.
        bindService(openVPNIntent, mOpenVPNConnection, Context.BIND_AUTO_CREATE);

        Intent strongSwanIntent = new Intent(this, VpnStateService.class);
        // Unlike the other backends, the strongSwan binding is not undone in onPause, only in
        // onDestroy.
        bindService(strongSwanIntent, mStrongSwanServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The proxy callbacks are unregistered before unbinding so those services stop calling into a
     * paused activity. Each unbind is wrapped because its binding may never have been established.
     */
    @Override
    protected void onPause() {
        super.onPause();

        try {
            if (mProxyService != null)
                mProxyService.unregisterCallback();
            unbindService(mProxyServiceConnection);
        } catch (Exception e) {

        }

        try {
            if (mDigitalResistanceService != null)
                mDigitalResistanceService.unregisterCallback();
            unbindService(mDigitalResistanceConnection);
        } catch (Exception e) {

        }

        if(mCiscoConnector.service != null)
            Log.d("TAG", String.valueOf(mCiscoConnector.service.getConnectionState()));
        // Releases the connector created in onResume; the next onResume replaces it with a new
        // one.
        mCiscoConnector.unbind();
        try {
            unbindService(mOpenVPNConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            VpnStatus.removeStateListener(mOpenVPNListener);
        } catch (Exception e) {

        }
    }

    /**
     * On bind, an already CONNECTED state goes straight to the connected screen, and the listener
     * is registered either way to follow later state changes.
     */
    private final ServiceConnection mStrongSwanServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mStrongSwanVPNService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mStrongSwanVPNService = ((VpnStateService.LocalBinder) service).getService();
            if (mStrongSwanVPNService != null) {
                if (mStrongSwanVPNService.getState().equals(VpnStateService.State.CONNECTED))
                    showConnectedActivity();
                mStrongSwanVPNService.registerListener(mStrongSwanListener);
            }
        }
    };

    /**
     * On CONNECTED it unregisters itself before moving on, so no further callbacks reach the
     * finishing activity. Any error state other than NO_ERROR dismisses the dialog and stops every
     * backend.
     */
    VpnStateService.VpnStateListener mStrongSwanListener = new VpnStateService.VpnStateListener() {
        @Override
        public void stateChanged() {
            Log.d("Strongswan", String.format("%s:%s", mStrongSwanVPNService.getState().toString(), mStrongSwanVPNService.getErrorState().toString()));
            Log.d("Strongswan", mStrongSwanVPNService.getProfile().getUUID().toString());

            if (mStrongSwanVPNService.getState() == VpnStateService.State.CONNECTED) {
                mStrongSwanVPNService.unregisterListener(mStrongSwanListener);
                showConnectedActivity();
            } else if (!mStrongSwanVPNService.getErrorState().equals(VpnStateService.ErrorState.NO_ERROR)) {
                hideConnecting();
                stopVPN();
            }
        }
    };
}
