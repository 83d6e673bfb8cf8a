// Stand-in for Nearby Connections (see ../Nearby.java): the state of a payload's transfer.
package com.google.android.gms.nearby.connection;

public final class PayloadTransferUpdate {
    private final long payloadId;
    private final int status;

    PayloadTransferUpdate(long payloadId, int status) {
        this.payloadId = payloadId;
        this.status = status;
    }

    public long getPayloadId() {
        return payloadId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * This stub has no IN_PROGRESS, which the library defines as 3.
     */
    public static final class Status {
        public static final int SUCCESS = 1;
        public static final int FAILURE = 2;
        public static final int CANCELED = 4;

        private Status() {
        }
    }
}
