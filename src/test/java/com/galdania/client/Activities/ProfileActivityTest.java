/*
 * Checks the profile screen's three date fields against the user that TestSupport.signIn sets up
 * (first login 2024-01-01, expiry 2099-01-01), and that the renew button starts an activity for
 * the recharge URL. A second case swaps in a user that has only a Status, and every field must
 * then show "n/a".
 */
package com.galdania.client.Activities;

import static com.galdania.client.TestSupport.nextActivity;
import static com.galdania.client.TestSupport.signIn;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.galdania.client.R;
import com.galdania.client.StaticContext;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    /**
     * Reads the first-login, expiry and days-left texts in that order, which is the order of the
     * expected lists.
     */
    private static List<String> dates(ProfileActivity activity) {
        return List.of(((TextView) activity.findViewById(R.id.txtFirstLogin)).getText().toString(),
                ((TextView) activity.findViewById(R.id.txtExpireDate)).getText().toString(),
                ((TextView) activity.findViewById(R.id.txtExpireDays)).getText().toString());
    }

    @Test
    public void showsDatesAndRenewOpensRecharge() throws Exception {
        signIn("OK");
        // Days left depend on today's date, so the expectation is computed at run time; for
        // example, ten days before 2099-01-01 it would be "10".
        String days = String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2099, 1, 1)));
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(List.of("2024-01-01", "2099-01-01", days), dates(activity));
        // btn_connect acts as the renew button here; the activity it starts must carry the
        // recharge page as its data.
        activity.findViewById(R.id.btn_connect).performClick();
        assertEquals("https://www.example.com/recharge", nextActivity().getDataString());
    }

    @Test
    public void showsNaWhenDatesAreMissing() throws Exception {
        signIn("OK");
        // signIn also sets Settings and Services; only User is replaced, so the screen still has
        // its settings but no FirstLogin or ExpiryDate.
        StaticContext.User = new JSONObject().put("Status", "OK");
        assertEquals(List.of("n/a", "n/a", "n/a"), dates(Robolectric.buildActivity(ProfileActivity.class).setup().get()));
    }
}
