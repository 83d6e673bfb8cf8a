// Stand-in for Nearby Connections (see ../Nearby.java): the topology a phone asks for (one in-process network serves every strategy).
package com.google.android.gms.nearby.connection;

public final class Strategy {
    public static final Strategy P2P_CLUSTER = new Strategy();

    private Strategy() {
    }
}
