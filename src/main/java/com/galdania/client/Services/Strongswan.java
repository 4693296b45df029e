/*
 * Stores a single IKEv2 EAP profile in strongSwan's profile database, replacing every profile
 * already there, and returns a Bundle describing it for the caller.
 */
package com.galdania.client.Services;

import android.content.Context;
import android.os.Bundle;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

import java.util.List;

public class Strongswan {
    /**
     * Action and extra names the strongSwan service uses to start a stored profile by id, or to
     * disconnect.
     */
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";
    private static final String PROFILE_NAME = "PROFILE_NAME";
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";

    public static Bundle createProfile(Context context, String username, String password, String gatewayIP) {
        VpnProfile profile = new VpnProfile();
        profile.setUsername(username);
        profile.setPassword(password);
        profile.setFlags(7);
        profile.setGateway(gatewayIP);
        profile.setName("GaldaNia");
        profile.setDnsServers("1.1.1.1");
        profile.setVpnType(VpnType.IKEV2_EAP);
        final VpnProfileDataSource vpnProfileDataSource = new VpnProfileDataSource(context);
        vpnProfileDataSource.open();
        try {
            List<VpnProfile> oldProfiles = vpnProfileDataSource.getAllVpnProfiles();
            // Every stored profile is deleted first, so the new one is the only profile left.
            for (VpnProfile oldProfile : oldProfiles) vpnProfileDataSource.deleteVpnProfile(oldProfile);
            vpnProfileDataSource.insertProfile(profile);
        } finally {
            vpnProfileDataSource.close();
        }
        Bundle profileInfo = new Bundle();
        profileInfo.putString("_uuid", profile.getUUID().toString());
        profileInfo.putString("username", profile.getUsername());
        profileInfo.putString("password", profile.getPassword());
        // Derived from whether the profile's VPN type has the user/password feature, not stored
        // separately.
        profileInfo.putBoolean(PROFILE_REQUIRES_PASSWORD, profile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
        profileInfo.putString(PROFILE_NAME, profile.getName());
        return profileInfo;
    }
}
