// Stand-in for the OpenVPN engine: connection state and its listeners.
package de.blinkt.openvpn.core;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_AUTH_FAILED, LEVEL_NOTCONNECTED
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final List<StateListener> sListeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        sListeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        sListeners.remove(listener);
    }

    public static void updateStateString(String state, String msg, int resId, ConnectionStatus level) {
        mLastLevel = level;
        // Listeners run later on the main thread here, whereas the real VpnStatus calls them at
        // once on the caller's thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (StateListener l : sListeners) l.updateState(state, msg, resId, level);
        });
    }
}
