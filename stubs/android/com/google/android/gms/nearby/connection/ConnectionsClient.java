/*
 * Stand-in for Nearby Connections' ConnectionsClient (see ../Nearby.java): one endpoint in an in-process network.
 * Advertisers and discoverers of the same service id see each other (found and lost); a requested connection is
 * initiated on both sides and is made once both accept (rejected if either rejects); payloads go to connected
 * endpoints, bytes as they are and files as a copy, followed by a SUCCESS transfer update. Callbacks run on the main
 * looper, as the library's do.
 */
package com.google.android.gms.nearby.connection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConnectionsClient {
    private static final List<ConnectionsClient> NETWORK = new ArrayList<>();
    private static int nextId = 1;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private final String id;
    private String advertisedService;
    private String advertisedName;
    private ConnectionLifecycleCallback advertisingCallback;
    private String discoveredService;
    private EndpointDiscoveryCallback discoveryCallback;
    /** Endpoints initiated or connected, by their id. */
    private final Map<String, Link> links = new HashMap<>();

    private static final class Link {
        final ConnectionLifecycleCallback lifecycle;
        final String name;
        PayloadCallback payloads;
        boolean connected;

        Link(ConnectionLifecycleCallback lifecycle, String name) {
            this.lifecycle = lifecycle;
            this.name = name;
        }
    }

    public ConnectionsClient(Context context) {
        this.context = context.getApplicationContext();
        synchronized (NETWORK) {
            // Ids here run in order, so the first client is E001 and the second E002; the library
            // gives out random endpoint ids instead.
            id = String.format("E%03d", nextId++);
            NETWORK.add(this);
        }
    }

    /**
     * Calling this a second time here only replaces the service id, name and callback, where the
     * library fails the call with STATUS_ALREADY_ADVERTISING.
     */
    public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback, AdvertisingOptions options) {
        synchronized (NETWORK) {
            advertisedService = serviceId;
            advertisedName = name;
            advertisingCallback = callback;
            for (ConnectionsClient other : NETWORK) if (other != this && serviceId.equals(other.discoveredService)) other.found(this);
        }
        return Tasks.forResult(null);
    }

    /**
     * A second discovery call likewise overwrites the first here, where the library answers
     * STATUS_ALREADY_DISCOVERING.
     */
    public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
        synchronized (NETWORK) {
            discoveredService = serviceId;
            discoveryCallback = callback;
            for (ConnectionsClient other : NETWORK) if (other != this && serviceId.equals(other.advertisedService)) found(other);
        }
        return Tasks.forResult(null);
    }

    public void stopAdvertising() {
        synchronized (NETWORK) {
            String service = advertisedService;
            advertisedService = null;
            advertisingCallback = null;
            if (service == null) return;
            for (ConnectionsClient other : NETWORK) {
                EndpointDiscoveryCallback callback = other.discoveryCallback;
                if (other != this && service.equals(other.discoveredService)) MAIN.post(() -> callback.onEndpointLost(id));
            }
        }
    }

    public void stopDiscovery() {
        synchronized (NETWORK) {
            discoveredService = null;
            discoveryCallback = null;
        }
    }

    public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
        synchronized (NETWORK) {
            ConnectionsClient other = find(endpointId);
            // This stub fails its Tasks with IllegalStateException, while the library fails them
            // with an ApiException whose status is a ConnectionsStatusCodes value.
            if (other == null || other.advertisingCallback == null) return Tasks.forException(new IllegalStateException("Endpoint unknown: " + endpointId));
            if (links.containsKey(endpointId)) return Tasks.forException(new IllegalStateException("Already connecting or connected to " + endpointId));
            links.put(endpointId, new Link(callback, other.advertisedName));
            other.links.put(id, new Link(other.advertisingCallback, name));
            initiated(other.id);
            other.initiated(id);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
        synchronized (NETWORK) {
            Link link = links.get(endpointId);
            ConnectionsClient other = find(endpointId);
            if (link == null || other == null) return Tasks.forException(new IllegalStateException("No connection to accept from " + endpointId));
            link.payloads = callback;
            Link back = other.links.get(id);
            if (back != null && back.payloads != null) {
                link.connected = true;
                back.connected = true;
                result(endpointId, ConnectionsStatusCodes.STATUS_OK);
                other.result(id, ConnectionsStatusCodes.STATUS_OK);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> rejectConnection(String endpointId) {
        synchronized (NETWORK) {
            ConnectionsClient other = find(endpointId);
            Link mine = links.remove(endpointId);
            if (mine != null) MAIN.post(() -> mine.lifecycle.onConnectionResult(endpointId, new ConnectionResolution(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED)));
            if (other != null && other.links.containsKey(id)) {
                ConnectionLifecycleCallback callback = other.links.remove(id).lifecycle;
                MAIN.post(() -> callback.onConnectionResult(id, new ConnectionResolution(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED)));
            }
        }
        return Tasks.forResult(null);
    }

    /**
     * This stub drops only the links, whereas the library's stopAllEndpoints also stops
     * advertising and discovery.
     */
    public void stopAllEndpoints() {
        synchronized (NETWORK) {
            for (String endpointId : new ArrayList<>(links.keySet())) {
                links.remove(endpointId);
                ConnectionsClient other = find(endpointId);
                Link back = other == null ? null : other.links.remove(id);
                if (back != null) MAIN.post(() -> back.lifecycle.onDisconnected(id));
            }
        }
    }

    public Task<Void> sendPayload(List<String> endpointIds, Payload payload) {
        synchronized (NETWORK) {
            for (String endpointId : endpointIds) {
                Link link = links.get(endpointId);
                ConnectionsClient other = find(endpointId);
                Link back = other == null ? null : other.links.get(id);
                if (link == null || !link.connected || back == null) return Tasks.forException(new IllegalStateException("Not connected to " + endpointId));
                Payload delivered;
                try {
                    delivered = payload.getType() == Payload.Type.FILE ? Payload.received(payload.getId(), copy(payload.asFile().asJavaFile(), other.context)) : payload;
                } catch (IOException error) {
                    return Tasks.forException(error);
                }
                PayloadCallback callback = back.payloads;
                // Only the receiver's callback hears of the transfer here, while the library also
                // sends transfer updates to the sender's PayloadCallback.
                MAIN.post(() -> {
                    callback.onPayloadReceived(id, delivered);
                    callback.onPayloadTransferUpdate(id, new PayloadTransferUpdate(payload.getId(), PayloadTransferUpdate.Status.SUCCESS));
                });
            }
        }
        return Tasks.forResult(null);
    }

    private static File copy(File source, Context receiver) throws IOException {
        File target = File.createTempFile("nearby-", ".payload", receiver.getCacheDir());
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    private ConnectionsClient find(String endpointId) {
        for (ConnectionsClient client : NETWORK) if (client.id.equals(endpointId)) return client;
        return null;
    }

    private void found(ConnectionsClient advertiser) {
        EndpointDiscoveryCallback callback = discoveryCallback;
        DiscoveredEndpointInfo info = new DiscoveredEndpointInfo(advertiser.advertisedName);
        MAIN.post(() -> callback.onEndpointFound(advertiser.id, info));
    }

    private void initiated(String endpointId) {
        Link link = links.get(endpointId);
        ConnectionInfo info = new ConnectionInfo(link.name);
        MAIN.post(() -> link.lifecycle.onConnectionInitiated(endpointId, info));
    }

    private void result(String endpointId, int statusCode) {
        ConnectionLifecycleCallback callback = links.containsKey(endpointId) ? links.get(endpointId).lifecycle : null;
        if (callback == null) return;
        MAIN.post(() -> callback.onConnectionResult(endpointId, new ConnectionResolution(statusCode)));
    }
}
