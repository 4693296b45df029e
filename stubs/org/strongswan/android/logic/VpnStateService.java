// Stand-in for strongSwan's VpnStateService: no IKEv2 engine; it decides from the stored profile and reports.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public enum ErrorState { NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile State mState = State.DISABLED;
    private volatile ErrorState mError = ErrorState.NO_ERROR;
    private volatile VpnProfile mProfile;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) { mListeners.add(listener); }
    public void unregisterListener(VpnStateListener listener) { mListeners.remove(listener); }
    public State getState() { return mState; }
    public ErrorState getErrorState() { return mError; }
    public VpnProfile getProfile() { return mProfile; }

    /**
     * No IKEv2 exchange runs here: a stored profile with a gateway and the credentials its type
     * needs is reported connected at once, whereas strongSwan's service hands the profile to its
     * charon VPN service, whose progress then sets the state.
     */
    public void connect(Bundle profileInfo, boolean fromScratch) {
        VpnProfileDataSource source = new VpnProfileDataSource(this).open();
        VpnProfile p = source.getVpnProfile(profileInfo.getString("_uuid", ""));
        source.close();
        if (p != null) mProfile = p;
        setState(State.CONNECTING, ErrorState.NO_ERROR);
        if (p == null) {
            setState(State.DISABLED, ErrorState.GENERIC_ERROR);
        } else if (TextUtils.isEmpty(p.getGateway())) {
            setState(State.DISABLED, ErrorState.LOOKUP_FAILED);
        } else if (p.getVpnType() != null && p.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS)
                && (TextUtils.isEmpty(p.getUsername()) || TextUtils.isEmpty(p.getPassword()))) {
            setState(State.DISABLED, ErrorState.AUTH_FAILED);
        } else {
            setState(State.CONNECTED, ErrorState.NO_ERROR);
        }
    }

    public void disconnect() {
        setState(State.DISABLED, ErrorState.NO_ERROR);
    }

    // Listeners hear of changes only.
    private void setState(State state, ErrorState error) {
        if (state == mState && error == mError) return;
        mError = error;
        mState = state;
        mHandler.post(() -> {
            for (VpnStateListener listener : mListeners) listener.stateChanged();
        });
    }
}
