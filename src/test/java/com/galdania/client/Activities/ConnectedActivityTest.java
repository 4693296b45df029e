/*
 * Checks ConnectedActivity under Robolectric: the account and connection details it shows, the
 * duration ticker, the disconnect and logout paths, and returning to MainActivity when the
 * selected backend is not connected. Each test stores the selected service before binding the
 * backends and building the activity, so that the activity's first check sees both.
 */
package com.galdania.client.Activities;

import static com.galdania.client.TestSupport.app;
import static com.galdania.client.TestSupport.bindBackends;
import static com.galdania.client.TestSupport.nextActivity;
import static com.galdania.client.TestSupport.proxy;
import static com.galdania.client.TestSupport.resistance;
import static com.galdania.client.TestSupport.signIn;
import static com.galdania.client.TestSupport.strongSwan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.widget.TextView;

import com.galdania.client.R;
import com.galdania.client.StaticContext;
import com.galdania.client.Utils.SharedPreferenceHelper;
import com.google.android.material.navigation.NavigationView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConnectedActivityTest {
    @Before
    public void setUp() throws Exception {
        signIn("OK");
    }

    private ConnectedActivity start(String service) {
        SharedPreferenceHelper.setSelectedService(app(), service);
        bindBackends();
        return Robolectric.buildActivity(ConnectedActivity.class).setup().get();
    }

    private static String text(ConnectedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsConnectionAndTicks() {
        SharedPreferenceHelper.setSelectedCountry(app(), "Germany");
        // The connection time is stored five seconds in the past, in the same pattern the activity
        // parses.
        SharedPreferenceHelper.setSharedPreferenceString(app(), "CONNECTION_TIME",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() - 5000)));
        ConnectedActivity activity = start("IKEv2");
        // Running one second of main-looper time lets the ticker update the duration at least
        // once.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("IKEv2", text(activity, R.id.txtService));
        assertEquals("Germany", text(activity, R.id.txtServer));
        assertEquals("user", text(activity, R.id.txtUsername));
        // The expiry and the username come from the answer that signIn stored.
        assertEquals("2099-01-01", text(activity, R.id.txtExpireDate));
        // Computed from today's date, so the expected value is right on any day the test runs.
        assertEquals(String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2099, 1, 1))), text(activity, R.id.txtExpireDays));
        // A 5 to 7 second window allows for time that passes during setup and the idle.
        assertTrue(text(activity, R.id.txtDuration).matches("00:00:0[5-7]"));
    }

    @Test
    public void disconnectStopsBackendsAndReturnsToMain() {
        ConnectedActivity activity = start("IKEv2");
        // Nothing has been launched before disconnect is pressed.
        assertNull(nextActivity());
        activity.findViewById(R.id.btn_connect).performClick();
        // Disconnect stops both proxy services, and not only the one for the selected service.
        assertTrue(shadowOf(proxy).isStoppedBySelf());
        assertTrue(shadowOf(resistance).isStoppedBySelf());
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void selectedBackendNotConnectedReturnsToMain() {
        // The Tele Proxy backend is bound but not connected, so the activity sends the user back
        // at once.
        start("Tele Proxy");
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void ikev2DroppingReturnsToMainOnlyWhileShown() {
        SharedPreferenceHelper.setSelectedService(app(), "IKEv2");
        bindBackends();
        // The activity is left paused, so the backend's first event arrives while the screen is
        // not shown.
        ActivityController<ConnectedActivity> screen = Robolectric.buildActivity(ConnectedActivity.class).setup().pause();
        strongSwan.connect(new Bundle(), true);
        ShadowLooper.idleMainLooper();
        // While paused the event leads to no navigation.
        assertNull(nextActivity());
        screen.resume();
        strongSwan.connect(new Bundle(), true);
        ShadowLooper.idleMainLooper();
        // Once resumed, the same event opens MainActivity.
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void logoutClearsStateAndOpensSplash() {
        ConnectedActivity activity = start("IKEv2");
        // The drawer's logout item is passed in directly rather than clicked.
        activity.onNavigationItemSelected(((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_logout));
        // Logout clears the shared User object as well as the stored login.
        assertNull(StaticContext.User);
        assertFalse(SharedPreferenceHelper.isLoggedIn(app()));
        assertEquals(SplashScreenActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
