/*
 * Stand-in for Google Play services Nearby Connections (com.google.android.gms:play-services-nearby, which no registry
 * here serves, and whose radio links need devices). Nearby.getConnectionsClient gives each caller its own endpoint in
 * one in-process network (connection/ConnectionsClient.java), where phones that advertise and discover the same service
 * id find each other, connect once both accept, and hand payloads to each other.
 */
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
    private Nearby() {
    }

    public static ConnectionsClient getConnectionsClient(Context context) {
        return new ConnectionsClient(context);
    }
}
