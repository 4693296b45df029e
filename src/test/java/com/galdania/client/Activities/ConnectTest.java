/*
 * Drives MainActivity's connect flow for each service type under Robolectric, then checks what
 * each backend received and what it wrote. setUp signs in and binds the backend services through
 * TestSupport. connect picks a service, presses connect and grants the VPN permission. start then
 * hands the start intent the app recorded to the bound service, as Android would, and started
 * polls until the expected activity is launched. ShadowBuilder replaces the system's
 * VpnService.Builder: it records excluded apps and returns a pipe end where the system would
 * return the tun descriptor.
 */
package com.galdania.client.Activities;

import static com.galdania.client.TestSupport.app;
import static com.galdania.client.TestSupport.bindBackends;
import static com.galdania.client.TestSupport.cisco;
import static com.galdania.client.TestSupport.dialogMessage;
import static com.galdania.client.TestSupport.grant;
import static com.galdania.client.TestSupport.idleUntil;
import static com.galdania.client.TestSupport.nextActivity;
import static com.galdania.client.TestSupport.openVpn;
import static com.galdania.client.TestSupport.proxy;
import static com.galdania.client.TestSupport.resistance;
import static com.galdania.client.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.widget.Spinner;

import app.openconnect.api.GrantPermissionsActivity;

import com.galdania.client.R;
import com.galdania.client.StaticContext;
import com.galdania.client.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.data.VpnProfileDataSource;

/**
 * The Config line installs ShadowBuilder for every test here, so any VpnService.Builder the
 * backends create goes through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConnectTest.ShadowBuilder.class)
public class ConnectTest {
    /** Stands in for the system: String overloads forwarded, a pipe as the tun descriptor. */
    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        /**
         * Static so the tests can read it after the backend has built its tunnel; setUp clears it.
         */
        static final List<String> disallowed = new ArrayList<>();
        @RealObject
        VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws Exception {
            // The real builder only receives InetAddress values; getByName on a numeric address
            // parses it without a lookup.
            return real.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws Exception {
            return real.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws Exception {
            return real.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            // Recorded instead of forwarded, so a test can check which packages the backend kept
            // out of the tunnel.
            disallowed.add(packageName);
            return real;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            // Only the read end of a new pipe is returned; the write end is not kept.
            return ParcelFileDescriptor.createPipe()[0];
        }
    }

    @Before
    public void setUp() throws Exception {
        signIn("OK");
        // Cleared so each test sees only the exclusions made during that test.
        ShadowBuilder.disallowed.clear();
        bindBackends();
    }

    /** MainActivity with this service selected, connect pressed and the VPN permission granted. */
    private MainActivity connect(String service) {
        // setup() runs the activity through create, start and resume, so the spinners are filled
        // before the loop searches them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Spinner services = main.findViewById(R.id.spn_services);
        // An unmatched name leaves the spinner's current selection in place.
        for (int i = 0; i < services.getCount(); i++)
            if (services.getItemAtPosition(i).equals(service))
                services.setSelection(i);
        // Idling lets the spinner's selection callback run before connect is pressed.
        shadowOf(main.getMainLooper()).idle();
        shadowOf(app()).clearStartedServices(); // bindService records its intents too
        main.findViewById(R.id.btn_connect).performClick();
        // Without the grant the connect flow stops at the permission request and no service is
        // started.
        grant(main);
        return main;
    }

    /** Starts the (bound) service with the intent the app sent, as Android would. */
    private static Intent start(Service service) {
        // Takes the oldest recorded start intent and removes it; with none left it is null.
        Intent intent = shadowOf(app()).getNextStartedService();
        // Start id 1 and no flags, as for a first start.
        service.onStartCommand(intent, 0, 1);
        return intent;
    }

    private static Intent started(Class<?> activity) {
        // A one-element array because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            // nextActivity consumes each launch it returns, so launches of other activities are
            // skipped and lost while waiting.
            Intent next = nextActivity();
            if (next != null && new ComponentName(app(), activity).equals(next.getComponent()))
                found[0] = next;
            return found[0] != null;
        });
        // Null when idleUntil gave up, which the callers' assertNotNull turns into a failure.
        return found[0];
    }

    private static String read(String file) throws Exception {
        // The backends write their config files into the app's files directory, where these tests
        // read them back.
        return Files.readString(new File(app().getFilesDir(), file).toPath());
    }

    /** Serves this profile at the OpenVPN TCP server's ProfileUrl. */
    private static MockWebServer serveOpenVpnProfile(String profile) throws Exception {
        MockWebServer web = new MockWebServer();
        // A single response is queued, so only one download of the profile is served.
        web.enqueue(new MockResponse().setBody(profile));
        // The first OpenVPN TCP entry now points at this server; this must happen before connect
        // reads Services.
        StaticContext.Services.getJSONArray("OpenVPN TCP").getJSONObject(0).put("ProfileUrl", web.url("/tcp.ovpn").toString());
        return web;
    }

    @Test
    public void openVpnDownloadsParsesAndConnects() throws Exception {
        // A complete profile: the ca block is closed and auth-user-pass makes the client use the
        // stored credentials.
        MockWebServer web = serveOpenVpnProfile("client\nremote vpn.test 443\nproto tcp\nauth-user-pass\n<ca>\nMIIB\n</ca>\n");
        connect("OpenVPN TCP");
        // The download and parsing run off the main thread, so the test idles until a service
        // start is recorded.
        assertTrue(idleUntil(() -> shadowOf(app()).peekNextStartedService() != null));
        VpnProfile profile = ProfileManager.get(start(openVpn).getStringExtra(OpenVPNService.EXTRA_UUID));
        // "user pass" are the credentials signIn stored, and mUseUdp is false because the profile
        // says proto tcp.
        assertEquals("vpn.test 443 false user pass", profile.mServerName + " " + profile.mServerPort + " "
                + profile.mUseUdp + " " + profile.mUsername + " " + profile.mPassword);
        assertEquals("/tcp.ovpn", web.takeRequest().getPath());
        assertNotNull(started(ConnectedActivity.class));
        web.shutdown();
    }

    @Test
    public void unreadableOpenVpnProfileShowsError() throws Exception {
        // The ca block is never closed, so parsing fails.
        MockWebServer web = serveOpenVpnProfile("client\nremote vpn.test 443\n<ca>\nMIIB\n");
        connect("OpenVPN TCP");
        assertTrue(idleUntil(() -> "امکان خواندن پروفایل نیست".equals(dialogMessage())));
        // After the parse error no backend service is started.
        assertEquals(null, shadowOf(app()).getNextStartedService());
        web.shutdown();
    }

    @Test
    public void ciscoGrantsPermissionThenConnects() {
        connect("Cisco");
        Intent grant = started(GrantPermissionsActivity.class);
        // The same key names the UUID extra on both intents, so the permission screen and the
        // started service refer to one profile.
        String key = app().getPackageName() + ".UUID";
        grant(Robolectric.buildActivity(GrantPermissionsActivity.class, grant).setup().get());
        assertEquals(grant.getStringExtra(key), start(cisco).getStringExtra(key));
        assertNotNull(started(ConnectedActivity.class));
    }

    @Test
    public void ciscoFailingAfterConnectingShowsError() throws Exception {
        // An empty address lets the service start and then fail while connecting.
        StaticContext.Services.getJSONArray("Cisco").getJSONObject(0).put("Address", "");
        connect("Cisco");
        grant(Robolectric.buildActivity(GrantPermissionsActivity.class, started(GrantPermissionsActivity.class)).setup().get());
        start(cisco);
        assertTrue(idleUntil(() -> "عدم امکان اتصال به سرور".equals(dialogMessage())));
    }

    @Test
    public void sslProxyWritesConfigsAndExcludesDisabledApps() throws Exception {
        // Set before connect so the proxy backend finds the package when it builds the tunnel.
        SharedPreferenceHelper.setSharedPreferenceString(app(), "DISABLED_APPS", "org.example.chat");
        connect("SSL Proxy");
        Intent intent = start(proxy);
        // Mode, host and port come from the SSL Proxy entry that TestSupport put into Services.
        assertEquals("CONNECT CONNECT_STUNNEL de.vpn.example.com 8443", intent.getStringExtra("EVENT_KEY") + " "
                + intent.getStringExtra("MODE_KEY") + " " + intent.getStringExtra("REMOTE_SERVER") + " " + intent.getIntExtra("REMOTE_PORT", 0));
        assertTrue(read("stunnel-vpn.conf").contains("connect = de.vpn.example.com:8443"));
        // The DNS config is written as well, with its upstream on port 8053.
        assertTrue(read("pdnsd-vpn.conf").contains("server_port = 8053;"));
        assertTrue(ShadowBuilder.disallowed.contains("org.example.chat"));
    }

    @Test
    public void tunnelPlusRunsZebedeeInsteadOfStunnel() throws Exception {
        connect("TunnelPlus");
        // TunnelPlus selects zebedee mode, so no stunnel config is written, yet the DNS config
        // still is.
        assertEquals("CONNECT_ZEBEDEE", start(proxy).getStringExtra("MODE_KEY"));
        assertFalse(new File(app().getFilesDir(), "stunnel-vpn.conf").exists());
        assertTrue(read("pdnsd-vpn.conf").contains("server_port = 8053;"));
    }

    @Test
    public void invalidProxyServerShowsError() throws Exception {
        // A host name that cannot be valid, so establishing the VPN fails.
        StaticContext.Services.getJSONArray("SSL Proxy").getJSONObject(0).put("Address", "bad host!");
        connect("SSL Proxy");
        // Taken before start, so it is the connecting dialog and not the error dialog shown later.
        Dialog connecting = ShadowDialog.getLatestDialog();
        start(proxy);
        assertEquals("Unable to establish VPN connection", dialogMessage());
        // The failure also dismisses the connecting dialog and leaves no stunnel config behind.
        assertFalse(connecting.isShowing());
        assertFalse(new File(app().getFilesDir(), "stunnel-vpn.conf").exists());
    }

    @Test
    public void teleProxyConnectsAndForwardsSocksThroughStunnel() throws Exception {
        connect("Tele Proxy");
        // The test listens on 9002, the accept port of the stunnel config, so the forwarder's
        // outgoing connection arrives here; the five-second timeout makes accept fail rather than
        // hang.
        try (ServerSocket stunnel = new ServerSocket(9002, 1, InetAddress.getLoopbackAddress())) {
            stunnel.setSoTimeout(5000);
            start(resistance);
            assertTrue(read("stunnel-telegram.conf").contains("accept = 127.0.0.1:9002\nconnect = nl.vpn.example.com:8443"));
            assertNotNull(started(ConnectedActivity.class));
            Socket[] client = new Socket[1];
            // The local listener on port 8000 starts asynchronously, so the test retries until a
            // connection succeeds.
            assertTrue(idleUntil(() -> {
                try {
                    client[0] = new Socket("127.0.0.1", 8000);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }));
            OutputStream out = client[0].getOutputStream();
            // The client writes a request naming example.org, and the assertions below check what
            // the forwarder makes of it.
            out.write(new byte[]{5, 1, 0, 5, 1, 0, 3, 11});
            out.write("example.org".getBytes());
            out.write(new byte[]{1, -69});
            BufferedReader in = new BufferedReader(new InputStreamReader(stunnel.accept().getInputStream()));
            StringBuilder request = new StringBuilder();
            // Reads header lines up to the blank line that ends the request.
            for (String line; !(line = in.readLine()).isEmpty(); )
                request.append(line).append('\n');
            assertTrue(request.toString().startsWith("CONNECT example.org:443 "));
            // The forwarder authenticates with the stored user:pass, encoded in Basic form.
            assertTrue(request.toString().contains("Proxy-Authorization: Basic "
                    + Base64.getEncoder().encodeToString("user:pass".getBytes()) + "\n"));
            client[0].close();
        } finally {
            // In finally, so the forwarder's processes are stopped even when an assertion fails.
            resistance.killProcesses();
        }
    }

    @Test
    public void ikev2KeepsOneProfileAndConnects() {
        MainActivity main = connect("IKEv2");
        // Pressing connect a second time must reuse the stored profile, as the count of one below
        // checks.
        main.findViewById(R.id.btn_connect).performClick();
        grant(main);
        assertEquals(1, new VpnProfileDataSource(app()).open().getAllVpnProfiles().size());
        assertNotNull(started(ConnectedActivity.class));
    }

    @Test
    public void ikev2WithoutPasswordHidesConnecting() {
        // An empty stored password makes the IKEv2 flow give up: the connecting dialog is hidden
        // and the main screen stays open.
        SharedPreferenceHelper.setSharedPreferenceString(app(), "PASSWORD", "");
        MainActivity main = connect("IKEv2");
        assertTrue(idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(main.isFinishing());
    }
}
