// Stand-in for the OpenConnect engine: runs a profile and reports its state.
package app.openconnect.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.openconnect.VpnProfile;

public class OpenVpnService extends Service {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VPNConnector> mConnectors = new CopyOnWriteArrayList<>();
    private int mState = 6; // 4 connecting, 5 connected, 6 disconnected

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile p = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        setState(4);
        // Reports connected as soon as the profile has a server address and never contacts that
        // server, unlike the OpenConnect engine, which connects to the server first.
        setState(p != null && !TextUtils.isEmpty(p.mServerAddress) ? 5 : 6);
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return mState;
    }

    public void stopVPN() {
        setState(6);
    }

    public void stopVPN(boolean replaceConnection) {
        stopVPN();
    }

    void addConnector(VPNConnector connector) {
        mConnectors.add(connector);
    }

    void removeConnector(VPNConnector connector) {
        mConnectors.remove(connector);
    }

    private void setState(int state) {
        mHandler.post(() -> {
            mState = state;
            for (VPNConnector c : mConnectors) c.onUpdate(this);
        });
    }
}
