// Stand-in for jsocks' IdentAuthenticator: admits clients whose address lies in one of its ranges.
package com.runjva.sourceforge.jsocks.server;

import com.runjva.sourceforge.jsocks.protocol.InetRange;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class IdentAuthenticator implements ServerAuthenticator {
    private final List<InetRange> mRanges = new ArrayList<>();

    // users == null admits any user; a user list would need an ident lookup, which this stand-in lacks.
    public void add(InetRange range, Hashtable<?, ?> users) {
        if (users == null) mRanges.add(range);
    }

    @Override
    public boolean admits(InetAddress client) {
        for (InetRange range : mRanges) {
            if (range.contains(client)) return true;
        }
        return false;
    }
}
