// Stand-in for strongSwan's VpnProfile (the settings of one IKEv2 connection).
package org.strongswan.android.data;

import java.util.UUID;

public class VpnProfile {
    private UUID mUUID = UUID.randomUUID();
    private String mName, mGateway, mUsername, mPassword, mDnsServers;
    private int mFlags;
    private VpnType mVpnType;

    public UUID getUUID() { return mUUID; }
    public void setUUID(UUID uuid) { mUUID = uuid; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getGateway() { return mGateway; }
    public void setGateway(String gateway) { mGateway = gateway; }
    public String getUsername() { return mUsername; }
    public void setUsername(String username) { mUsername = username; }
    public String getPassword() { return mPassword; }
    public void setPassword(String password) { mPassword = password; }
    public String getDnsServers() { return mDnsServers; }
    public void setDnsServers(String dnsServers) { mDnsServers = dnsServers; }
    public int getFlags() { return mFlags; }
    public void setFlags(int flags) { mFlags = flags; }
    public VpnType getVpnType() { return mVpnType; }
    public void setVpnType(VpnType type) { mVpnType = type; }
}
