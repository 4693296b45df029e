// Stand-in for the OpenVPN engine: parses a client config.
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    private final Map<String, String[]> mOptions = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader br = new BufferedReader(reader);
        String line, block = null;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (block != null) {
                // Inline block contents such as a CA certificate are skipped, whereas the OpenVPN
                // for Android parser keeps them in the profile.
                if (line.equals("</" + block + ">")) block = null;
            } else if (line.matches("<[\\w-]+>")) {
                block = line.substring(1, line.length() - 1);
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                String[] args = line.split("\\s+");
                // Only the first line of each option is kept, and arguments are split on
                // whitespace with no quote handling; the real parser honours quotes and turns
                // every remote line into a connection.
                mOptions.putIfAbsent(args[0], args);
            }
        }
        if (block != null) throw new ConfigParseError("Unclosed <" + block + "> block");
    }

    public VpnProfile convertProfile() throws ConfigParseError {
        VpnProfile p = new VpnProfile();
        p.mServerName = opt("remote", 1, null);
        if (p.mServerName == null) throw new ConfigParseError("No remote in config");
        p.mServerPort = opt("remote", 2, opt("port", 1, "1194"));
        p.mUseUdp = opt("remote", 3, opt("proto", 1, "udp")).startsWith("udp");
        p.mAuthUserPass = mOptions.containsKey("auth-user-pass");
        return p;
    }

    private String opt(String name, int index, String def) {
        String[] args = mOptions.get(name);
        return args != null && args.length > index ? args[index] : def;
    }
}
