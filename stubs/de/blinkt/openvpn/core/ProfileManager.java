// Stand-in for the OpenVPN engine: keeps profiles in memory.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ProfileManager {
    private static final Map<String, VpnProfile> sProfiles = new LinkedHashMap<>();

    public static ProfileManager getInstance(Context context) {
        return new ProfileManager();
    }

    public static VpnProfile get(String uuid) {
        return sProfiles.get(uuid);
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        // No profile is kept for a reconnect at boot.
    }

    public Collection<VpnProfile> getProfiles() {
        return sProfiles.values();
    }

    public void addProfile(VpnProfile profile) {
        sProfiles.put(profile.getUUID().toString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        sProfiles.remove(profile.getUUID().toString());
    }

    public void saveProfile(Context context, VpnProfile profile) {
        addProfile(profile);
    }

    public void saveProfileList(Context context) {
        // Profiles live in memory only.
    }
}
