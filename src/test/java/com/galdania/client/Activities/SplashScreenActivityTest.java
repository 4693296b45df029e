/*
 * Drives the splash screen's sign-in against two MockWebServer instances that take the places of
 * the primary and backup auth URLs, with credentials stored beforehand. Each case queues an answer
 * or a dropped connection, builds the activity, and idles the looper until an activity is started
 * or a dialog is shown. OK must open MainActivity and save the answer for offline use, Wrong must
 * open LoginActivity, Expired must show a renewal dialog, and two failed connections must lead to
 * one request to the backup and then a connection-error dialog.
 */
package com.galdania.client.Activities;

import static com.galdania.client.TestSupport.answer;
import static com.galdania.client.TestSupport.dialogMessage;
import static com.galdania.client.TestSupport.idleUntil;
import static com.galdania.client.TestSupport.nextActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.galdania.client.HttpService;
import com.galdania.client.TestSupport;
import com.galdania.client.Utils.SharedPreferenceHelper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test gets two fresh servers, and tearDown
     * shuts both down.
     */
    private final MockWebServer primary = new MockWebServer(), backup = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // HttpService's URLs are static, so they are overwritten before any activity is built;
        // that way every sign-in request reaches these servers.
        HttpService.API_URL = primary.url("/auth").toString();
        HttpService.API_URL_BACKUP = backup.url("/auth").toString();
        // The splash screen signs in with stored credentials; the OK case checks that they are
        // sent as username=user&password=pass.
        SharedPreferenceHelper.setLoggedIn(TestSupport.app(), "user", "pass");
    }

    @After
    public void tearDown() throws Exception {
        primary.shutdown();
        backup.shutdown();
    }

    /**
     * Returns the started intent, or null when a dialog came first or five seconds passed. The
     * array lets the lambda keep nextActivity's result, because getNextStartedActivity removes the
     * intent it returns, so a second call would not see it.
     */
    private Intent start(String status) throws Exception {
        primary.enqueue(new MockResponse().setBody(answer(status).toString()));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = nextActivity()) != null || dialogMessage() != null);
        return next[0];
    }

    @Test
    public void okOpensMainAndStoresTheAnswer() throws Exception {
        assertEquals(MainActivity.class.getName(), start("OK").getComponent().getClassName());
        assertTrue(primary.takeRequest().getBody().readUtf8().contains("username=user&password=pass"));
        assertTrue(SharedPreferenceHelper.getOffline(TestSupport.app()).contains("\"OK\""));
    }

    @Test
    public void wrongOpensLoginAndExpiredShowsRenew() throws Exception {
        assertEquals(LoginActivity.class.getName(), start("Wrong").getComponent().getClassName());
        // The LoginActivity intent was already taken off the list by the first start, so null here
        // means the Expired answer showed a dialog instead of starting a screen.
        assertEquals(null, start("Expired"));
        // The dialog text is compared verbatim with the app's string.
        assertEquals("اعتبار اشتراک شما به پایان رسیده است", dialogMessage());
    }

    @Test
    public void primaryFailingTriesBackupAndBackupFailingAsks() throws Exception {
        // DISCONNECT_AT_START drops each connection before any response, so the sign-in fails with
        // an I/O error on the primary and then on the backup.
        primary.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        backup.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(idleUntil(() -> dialogMessage() != null));
        // Exactly one request reached the backup, so the fallback tried it once before asking the
        // user.
        assertEquals(1, backup.getRequestCount());
        assertEquals("عدم برقراری ارتباط با سرور", dialogMessage());
    }
}
