/*
 * Checks stored and derived values: the connection time as elapsed HH:mm:ss, the login flags, the
 * parsing of disabled packages, the fail-safe flag for the backup URL, and the days remaining in
 * StaticContext. The date helper formats a moment offset from now, so each case can be set
 * relative to the clock.
 */
package com.galdania.client;

import static com.galdania.client.TestSupport.app;
import static com.galdania.client.Utils.SharedPreferenceHelper.getSharedPreferenceString;
import static com.galdania.client.Utils.SharedPreferenceHelper.setSharedPreferenceString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galdania.client.Utils.PerAppTools;
import com.galdania.client.Utils.SharedPreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Locale.ROOT keeps the digits ASCII whatever the default locale; a negative millisFromNow
     * gives a moment in the past.
     */
    private static String date(String pattern, long millisFromNow) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date(System.currentTimeMillis() + millisFromNow));
    }

    @Test
    public void connectionTimeIsElapsedHoursMinutesSeconds() {
        SharedPreferenceHelper.setConnectionTime(app());
        // Right after setConnectionTime, under ten seconds have passed, so only the last digit may
        // vary.
        assertTrue(SharedPreferenceHelper.getConnectionTime(app()).matches("00:00:0\\d"));
        // 3,723,000 ms is 3,723 s, that is 1 h 2 min 3 s, so a start time stored that far back in
        // this format must read as 01:02:03.
        setSharedPreferenceString(app(), "CONNECTION_TIME", date("yyyy-MM-dd HH:mm:ss", -3723000));
        assertEquals("01:02:03", SharedPreferenceHelper.getConnectionTime(app()));
    }

    @Test
    public void loginFlags() {
        SharedPreferenceHelper.setLoggedIn(app(), "user", "pass");
        SharedPreferenceHelper.setSelectedService(app(), "Cisco");
        assertTrue(SharedPreferenceHelper.isLoggedIn(app()));
        SharedPreferenceHelper.setLoggedOut(app());
        assertFalse(SharedPreferenceHelper.isLoggedIn(app()));
        // After logout, the service chosen before must be gone from LAST_SERVICE; the null default
        // shows the key was removed rather than blanked.
        assertEquals(null, getSharedPreferenceString(app(), "LAST_SERVICE", null));
    }

    @Test
    public void disabledPackagesSkipEmptyEntries() {
        // Splitting ",a,,b," leaves empty entries at the start, middle and end; only "a" and "b"
        // may remain, in order.
        setSharedPreferenceString(app(), "DISABLED_APPS", ",a,,b,");
        assertEquals(Arrays.asList("a", "b"), PerAppTools.getDisabledPackages(app()));
        setSharedPreferenceString(app(), "DISABLED_APPS", "");
        // An empty stored string must give an empty list, not a list holding one empty name.
        assertEquals(Collections.emptyList(), PerAppTools.getDisabledPackages(app()));
    }

    @Test
    public void failSafeOnlyForBackupUrl() {
        HttpService.API_URL = "https://primary.example.com/auth";
        HttpService.API_URL_BACKUP = "https://backup.example.com/auth";
        // Only a request built for the backup URL counts as fail-safe; the same credentials sent
        // to the primary URL do not.
        assertTrue(HttpService.isFailSafe(HttpService.getAuthenticateRequest(HttpService.API_URL_BACKUP, "u", "p")));
        assertFalse(HttpService.isFailSafe(HttpService.getAuthenticateRequest(HttpService.API_URL, "u", "p")));
    }

    @Test
    public void remainingDaysOrNotAvailable() throws Exception {
        // 10 × 86,400,000 ms is ten days ahead; only the date is kept, so the count from today
        // must be 10.
        StaticContext.User = new JSONObject().put("ExpiryDate", date("yyyy-MM-dd", 10 * 86400000L));
        assertEquals("10", StaticContext.getRemainingDays());
        // An unparsable date, a missing key and a null User each give "n/a" instead of throwing.
        StaticContext.User.put("ExpiryDate", "soon");
        assertEquals("n/a", StaticContext.getRemainingDays());
        StaticContext.User = new JSONObject();
        assertEquals("n/a", StaticContext.getRemainingDays());
        StaticContext.User = null;
        assertEquals("n/a", StaticContext.getRemainingDays());
    }
}
