// Stand-in for the OpenVPN engine: the profile the app hands to it.
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName, mUsername, mPassword, mServerName, mServerPort;
    public boolean mUseUdp, mAuthUserPass;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
