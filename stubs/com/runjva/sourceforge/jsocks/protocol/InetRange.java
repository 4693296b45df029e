// Stand-in for jsocks' InetRange: a set of addresses, or "." for every address.
package com.runjva.sourceforge.jsocks.protocol;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class InetRange {
    private final Set<InetAddress> mAddresses = new HashSet<>();
    private boolean mAll;

    public void add(String s) throws UnknownHostException {
        if (s.equals(".")) mAll = true;
        else mAddresses.addAll(Arrays.asList(InetAddress.getAllByName(s)));
    }

    public boolean contains(InetAddress address) {
        return mAll || mAddresses.contains(address);
    }
}
