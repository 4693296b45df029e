/*
 * Starts an OpenVPN connection using a single profile. It removes every stored profile from the
 * ProfileManager, names the given profile, adds it and saves both the profile and the profile
 * list, then launches it through VPNLaunchHelper. A failure during removal is only logged, so the
 * launch still proceeds.
 */
package com.galdania.client.Services;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

public class OpenVPN
{
    public static void Connect(Context context, String name, VpnProfile profile)
    {
        try {
            // The profiles are copied into an array first, so removing them does not change the
            // collection being looped over.
            Object[] vpnProfiles = getPM(context).getProfiles().toArray();
            for (Object vpnProfile : vpnProfiles) {
                getPM(context).removeProfile(context, (VpnProfile) vpnProfile);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        profile.mName = name;
        getPM(context).addProfile(profile);
        getPM(context).saveProfile(context, profile);
        getPM(context).saveProfileList(context);
        VPNLaunchHelper.startOpenVpn(profile, context);
    }

    private static ProfileManager getPM(Context context)
    {
        return ProfileManager.getInstance(context);
    }
}
