// Stand-in for strongSwan's VpnType (kinds of IKEv2 profile and what each needs).
package org.strongswan.android.data;

public enum VpnType {
    IKEV2_EAP(VpnTypeFeature.USER_PASS), IKEV2_CERT(VpnTypeFeature.CERTIFICATE);

    public enum VpnTypeFeature { USER_PASS, CERTIFICATE }

    private final VpnTypeFeature mFeature;

    VpnType(VpnTypeFeature feature) {
        mFeature = feature;
    }

    public boolean has(VpnTypeFeature feature) {
        return mFeature == feature;
    }
}
