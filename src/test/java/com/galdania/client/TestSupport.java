package com.galdania.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galdania.client.Services.DigitalResistanceService;
import com.galdania.client.Services.ProxyVPNService;
import com.galdania.client.Utils.SharedPreferenceHelper;

import de.blinkt.openvpn.core.OpenVPNService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.logic.VpnStateService;

/** What the tests share: the host's part (looper, bound services, dialogs) and the server's answers. */
public class TestSupport {
    public static ProxyVPNService proxy;
    public static DigitalResistanceService resistance;
    public static app.openconnect.core.OpenVpnService cisco;
    public static OpenVPNService openVpn;
    public static VpnStateService strongSwan;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds or five seconds pass; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    /** The account server's answer: account.json's Settings and Services and a User with this status. */
    public static JSONObject answer(String status) throws Exception {
        JSONObject answer = new JSONObject(Files.readString(Path.of("stubs/accountserver/account.json")));
        answer.put("User", new JSONObject().put("Status", status).put("ExpiryDate", "2099-01-01").put("FirstLogin", "2024-01-01"));
        return answer;
    }

    /** The state a sign-in with this status leaves: stored credentials and the answer in StaticContext. */
    public static JSONObject signIn(String status) throws Exception {
        JSONObject answer = answer(status);
        StaticContext.Settings = answer.getJSONObject("Settings");
        StaticContext.Services = answer.getJSONObject("Services");
        StaticContext.User = answer.getJSONObject("User");
        SharedPreferenceHelper.setLoggedIn(app(), "user", "pass");
        return answer;
    }

    /** Builds the service and hands its real binder to whoever binds it, as Android would. */
    public static <T extends Service> T bindable(Class<T> service, String action) {
        T instance = Robolectric.buildService(service).create().get();
        Intent intent = new Intent(app(), service).setAction(action);
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), service), instance.onBind(intent));
        return instance;
    }

    /** Builds every backend the screens bind, each bindable with its real binder. */
    public static void bindBackends() {
        proxy = bindable(ProxyVPNService.class, null);
        resistance = bindable(DigitalResistanceService.class, null);
        cisco = bindable(app.openconnect.core.OpenVpnService.class, null);
        openVpn = bindable(OpenVPNService.class, "de.blinkt.openvpn.START_SERVICE");
        strongSwan = bindable(VpnStateService.class, null);
    }

    /** Grants the VPN permission the activity asked for, as the system would. */
    public static void grant(Activity activity) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    }

    public static Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The message of the dialog on screen, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }
}
