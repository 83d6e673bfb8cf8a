// Stand-in for Nearby Connections (see ../Nearby.java): a found advertiser's name and service id.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
    private final String endpointName;
    private final String serviceId;

    DiscoveredEndpointInfo(String endpointName, String serviceId) {
        this.endpointName = endpointName;
        this.serviceId = serviceId;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public String getServiceId() {
        return serviceId;
    }
}
