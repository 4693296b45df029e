// The host's part of the start command (`mvn -Pstart test`): runs the app under Robolectric the way
// Android would, against the stand-in account server, and shows each screen it reaches.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import accountserver.AccountServer;
import com.galdania.client.Activities.SplashScreenActivity;
import com.galdania.client.HttpService;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * NATIVE graphics mode makes Robolectric draw views with real rendering, so the saved PNGs show
 * the screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Both URLs point at the same local server, so a fallback to the backup reaches it too;
        // port 0 takes any free port.
        HttpService.API_URL = HttpService.API_URL_BACKUP = AccountServer.start(0);
        Activity activity = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        show(0, activity);
        // Follows at most nine screens after the splash, numbered 1 to 9 in the file names.
        for (int screen = 1; screen < 10; screen++) {
            Intent next = null;
            // Waits up to 50 × 100 ms, about five seconds, per screen, idling the main looper each
            // round so that work posted to it can run and start the next activity.
            for (int i = 0; i < 50 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            // Stops when nothing was started or the intent names no component, since only an
            // activity class can be built.
            if (next == null || next.getComponent() == null)
                break;
            // Builds the next activity with the intent that started it, so its extras and data
            // reach it.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            show(screen, activity);
        }
    }

    /**
     * Prints the visible texts of the window and of any dialog showing, then saves the window as
     * target/screen-<n>-<Activity>.png.
     */
    private static void show(int screen, Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName());
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("-- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        // Width and height are at least 1 because createBitmap rejects zero, which a decor view
        // that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        String file = "target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   " + file);
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped with its whole subtree, whether it is INVISIBLE or
        // GONE.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
