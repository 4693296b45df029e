// Stand-in for jsocks' ServerAuthenticator: decides which clients the SOCKS server serves.
package com.runjva.sourceforge.jsocks.server;

import java.net.InetAddress;

public interface ServerAuthenticator {
    boolean admits(InetAddress client);
}
