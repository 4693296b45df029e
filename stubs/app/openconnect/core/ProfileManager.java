// Stand-in for the OpenConnect engine: keeps profiles in memory.
package app.openconnect.core;

import java.util.HashMap;
import java.util.Map;

import app.openconnect.VpnProfile;

public class ProfileManager {
    private static final Map<String, VpnProfile> sProfiles = new HashMap<>();

    public static VpnProfile create(String address) {
        VpnProfile profile = new VpnProfile(address);
        sProfiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return sProfiles.get(uuid);
    }
}
