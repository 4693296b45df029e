/*
 * Tests MainActivity under Robolectric: the dialogs shown at start, the service and server
 * spinners, the hint dialog, the drawer, the links and the share chooser, cancelling a connection
 * in progress, and logout. start stores the selected service, binds the backends and builds the
 * activity, in that order, because the activity reads both while starting. nextActivity takes the
 * launched intents in order, so each assertion consumes one launch.
 */
package com.galdania.client.Activities;

import static com.galdania.client.TestSupport.app;
import static com.galdania.client.TestSupport.bindBackends;
import static com.galdania.client.TestSupport.dialogMessage;
import static com.galdania.client.TestSupport.grant;
import static com.galdania.client.TestSupport.nextActivity;
import static com.galdania.client.TestSupport.proxy;
import static com.galdania.client.TestSupport.resistance;
import static com.galdania.client.TestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.galdania.client.R;
import com.galdania.client.StaticContext;
import com.galdania.client.Utils.SharedPreferenceHelper;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() throws Exception {
        signIn("OK");
    }

    private MainActivity start(String service) {
        SharedPreferenceHelper.setSelectedService(app(), service);
        bindBackends();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++)
            items.add(spinner.getItemAtPosition(i));
        return items;
    }

    private static Menu drawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static void assertView(String url) {
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());
    }

    @Test
    public void showsServicesServersHintUpdateAndNews() throws Exception {
        // An AppVersion of 105 is higher than the app's own, so an update dialog appears before
        // the news; with the 104 from TestSupport only the news shows.
        StaticContext.Settings.put("AppVersion", "105");
        MainActivity activity = start("TunnelPlus");
        List<String> shown = new ArrayList<>();
        // Collects the message of every dialog shown so far, in the order it appeared.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            shown.add(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(List.of("نسخه جدید برنامه منتشر شد", "سرورهای جدید اضافه شدند"), shown);
        Spinner services = activity.findViewById(R.id.spn_services), servers = activity.findViewById(R.id.spn_server);
        // Services are listed in the order shown, and the stored selection is restored.
        assertEquals(List.of("OpenVPN TCP", "OpenVPN UDP", "Cisco", "SSL Proxy", "TunnelPlus", "Tele Proxy", "IKEv2"), items(services));
        assertEquals("TunnelPlus", services.getSelectedItem());
        services.setSelection(0);
        // Idling lets the selection callback refill the server spinner for OpenVPN TCP.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Germany", "Netherlands"), items(servers));
        activity.findViewById(R.id.img_info).performClick();
        // The info icon shows the selected service's hint in a dialog.
        assertEquals("اتصال OpenVPN از طریق TCP", dialogMessage());
    }

    /** Lets the drawer's slide finish, as the frames on screen would. */
    private static void settle(DrawerLayout drawer) {
        // One second of looper time lets the drawer's slide run on.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // computeScroll moves the drawer on to the end of its slide, since no frames are drawn
        // here; the last idle then runs any callbacks that were posted.
        drawer.computeScroll();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuOpensDrawerAndBackClosesIt() {
        MainActivity activity = start("Cisco");
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // AppVersion 104: the news only
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        activity.findViewById(R.id.img_menu).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        // Back closes the open drawer, and the activity keeps running.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.END));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cardsAndDrawerOpenLinksAndShare() {
        MainActivity activity = start("Cisco");
        activity.findViewById(R.id.card_support).performClick();
        // Links are taken from Settings under their keys and opened as VIEW intents.
        assertView("https://support.example.com/");
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_telegram_channel));
        assertView("https://t.me/example_channel");
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_share));
        // Share sends a chooser that wraps the SEND intent in EXTRA_INTENT.
        Intent chooser = nextActivity(), send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text contains the home link from Settings.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.example.com/"));
    }

    @Test
    public void cancellingConnectingStopsTheProxies() {
        MainActivity activity = start("Tele Proxy");
        activity.findViewById(R.id.btn_connect).performClick();
        grant(activity);
        // The latest dialog is the one shown while connecting.
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertTrue(connecting.isShowing());
        // Neither proxy has stopped before the cancel.
        assertFalse(shadowOf(proxy).isStoppedBySelf() || shadowOf(resistance).isStoppedBySelf());
        connecting.cancel();
        // Cancelling stops both proxy services once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(proxy).isStoppedBySelf());
        assertTrue(shadowOf(resistance).isStoppedBySelf());
    }

    @Test
    public void logoutClearsLoginAndOpensSplash() {
        MainActivity activity = start("Cisco");
        // Logout clears the login and opens the splash screen.
        activity.onNavigationItemSelected(drawer(activity).findItem(R.id.nav_logout));
        assertFalse(SharedPreferenceHelper.isLoggedIn(app()));
        assertEquals(SplashScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
