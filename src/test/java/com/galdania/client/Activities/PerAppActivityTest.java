/*
 * Checks the per-app screen against two packages installed in Robolectric's package manager: it
 * lists them sorted by label, a row's switch stores that app's package as disabled and clears the
 * "all" switch, and pressing the "all" switch empties the disabled list and turns the rows back
 * on. install registers a package with a label, and row checks the label shown at a position
 * before it returns that row's switch, so each click lands on the expected app.
 */
package com.galdania.client.Activities;

import static com.galdania.client.TestSupport.app;
import static com.galdania.client.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galdania.client.R;
import com.galdania.client.Utils.PerAppTools;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PerAppActivityTest {
    /**
     * Registers the package with Robolectric's shadow package manager; the label is set as
     * nonLocalizedLabel, so the app's name is read without any resource lookup.
     */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /**
     * Asserts the row's name first, so a wrong sort order fails here instead of toggling the wrong
     * app; getChildAt counts only bound children, so position must be one the RecyclerView has
     * laid out.
     */
    private static Switch row(RecyclerView list, int position, String name) {
        assertEquals(name, ((TextView) list.getChildAt(position).findViewById(R.id.txt_name)).getText().toString());
        return list.getChildAt(position).findViewById(R.id.sw_app);
    }

    @Test
    public void listsAppsByNameAndStoresTheSwitchedOffOnes() {
        install("org.example.a", "Zeta Chat");
        install("org.example.b", "Alpha Maps");
        PerAppActivity activity = Robolectric.buildActivity(PerAppActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        Switch all = activity.findViewById(R.id.sw_activate_all);
        // Waits, idling the main looper for up to five seconds, until both rows are bound.
        assertTrue(idleUntil(() -> list.getChildCount() == 2));
        assertTrue(all.isChecked());
        // Alpha Maps was installed second yet sits at position 0, so the list is ordered by label
        // and not by install order.
        row(list, 0, "Alpha Maps");
        row(list, 1, "Zeta Chat").performClick();
        // Switching off "Zeta Chat" must store its package, org.example.a, not its label.
        assertEquals(List.of("org.example.a"), PerAppTools.getDisabledPackages(activity));
        assertFalse(all.isChecked());
        // The switch is marked pressed before the click, as a touch would leave it.
        all.setPressed(true);
        all.performClick();
        assertTrue(PerAppTools.getDisabledPackages(activity).isEmpty());
        // The rows can update only after more looper work, so the test idles until row 1 shows
        // checked.
        assertTrue(idleUntil(() -> row(list, 1, "Zeta Chat").isChecked()));
    }
}
