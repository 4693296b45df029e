// Stand-in for the OpenConnect engine: a profile for one server.
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    public final String mServerAddress;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String serverAddress) {
        mServerAddress = serverAddress;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
