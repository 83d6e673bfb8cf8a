// Stand-in for Nearby Connections (see ../Nearby.java): a connection's outcome, as a Play services Status.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;

public final class ConnectionResolution {
    private final Status status;

    ConnectionResolution(int statusCode) {
        status = new Status(statusCode);
    }

    public Status getStatus() {
        return status;
    }
}
