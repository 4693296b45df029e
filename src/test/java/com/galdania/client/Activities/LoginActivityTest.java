/*
 * Tests LoginActivity's form against a MockWebServer that stands in for the primary authentication
 * URL. The checks cover validation before any request is sent, the stored credentials and the next
 * screen after a good answer, and the error messages for a wrong answer or a bad status. Each
 * queued response answers one login press, in order.
 */
package com.galdania.client.Activities;

import static com.galdania.client.TestSupport.answer;
import static com.galdania.client.TestSupport.app;
import static com.galdania.client.TestSupport.dialogMessage;
import static com.galdania.client.TestSupport.idleUntil;
import static com.galdania.client.TestSupport.nextActivity;
import static com.galdania.client.Utils.SharedPreferenceHelper.getSharedPreferenceString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.galdania.client.HttpService;
import com.galdania.client.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private final MockWebServer server = new MockWebServer();
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        // Set before the activity is built, so its login posts to the mock server; url() also
        // starts that server.
        HttpService.API_URL = server.url("/auth").toString();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void login(String username, String password) {
        ((EditText) activity.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.txtPassword)).setText(password);
        // Fills both fields and presses the button; the answer is handled asynchronously, so
        // callers idle afterwards.
        activity.findViewById(R.id.btnLogin).performClick();
    }

    private boolean shows(String message) {
        // Polls until the latest dialog shows exactly this message.
        return idleUntil(() -> message.equals(dialogMessage()));
    }

    @Test
    public void emptyFieldShowsErrorAndSendsNothing() {
        // An empty password fails validation before any request is sent.
        login("user", "");
        assertTrue(shows("لطفا نام کاربری و کلمه عبور را به صورت صحیح وارد کنید"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void okStoresCredentialsAndOpensMain() throws Exception {
        server.enqueue(new MockResponse().setBody(answer("OK").toString()));
        // The username is typed with a capital letter; the request body and the stored values
        // below carry it in lower case.
        login("User", "pass");
        assertTrue(idleUntil(activity::isFinishing));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(server.takeRequest().getBody().readUtf8().contains("username=user&password=pass"));
        // The username is stored under both keys, the password only under PASSWORD.
        for (String key : new String[] {"USERNAME", "_USERNAME"})
            assertEquals("user", getSharedPreferenceString(app(), key, null));
        assertEquals("pass", getSharedPreferenceString(app(), "PASSWORD", null));
        assertEquals(null, getSharedPreferenceString(app(), "_PASSWORD", null));
    }

    @Test
    public void wrongAnswerAndBadStatusShowErrors() throws Exception {
        server.enqueue(new MockResponse().setBody(answer("Wrong").toString()));
        login("user", "pass");
        assertTrue(shows("نام کاربری یا کلمه عبور اشتباه است"));
        // Status 500 is an error even though the body carries an OK answer, and it shows a
        // different message from a wrong answer.
        server.enqueue(new MockResponse().setResponseCode(500).setBody(answer("OK").toString()));
        login("user", "pass");
        assertTrue(shows("داده های سرور نامعتبر میباشد"));
        // Neither failed login stores a username.
        assertEquals(null, getSharedPreferenceString(app(), "USERNAME", null));
    }
}
