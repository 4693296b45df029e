// Stand-in for the OpenVPN engine: runs a profile and reports its state.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class OpenVPNService extends Service {
    public static final String DISCONNECT_VPN = "de.blinkt.openvpn.DISCONNECT_VPN";
    public static final String EXTRA_UUID = "de.blinkt.openvpn.UUID";
    private VpnProfile mProfile;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public OpenVPNService getManagement() {
        return this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile p = ProfileManager.get(intent.getStringExtra(EXTRA_UUID));
        if (DISCONNECT_VPN.equals(intent.getAction())) {
            stopVPN(false);
        } else if (p == null || TextUtils.isEmpty(p.mServerName)) {
            VpnStatus.updateStateString("EXITING", "No server", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        } else if (p.mAuthUserPass && (TextUtils.isEmpty(p.mUsername) || TextUtils.isEmpty(p.mPassword))) {
            VpnStatus.updateStateString("AUTH_FAILED", "No username or password", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
        } else {
            mProfile = p;
            // No tunnel is built here, and the profile is reported connected at once, whereas the
            // real service starts an OpenVPN process and reports each state as it connects.
            VpnStatus.updateStateString("CONNECTED", p.mServerName, 0, ConnectionStatus.LEVEL_CONNECTED);
        }
        return START_NOT_STICKY;
    }

    public void stopVPN(boolean replaceConnection) {
        mProfile = null;
        VpnStatus.updateStateString("NOPROCESS", "Stopped", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    @Override
    public void onDestroy() {
        if (mProfile != null) stopVPN(false);
        super.onDestroy();
    }
}
