/*
 * Room entity for one row of the local request_queue table, keyed by a client-chosen id; new rows
 * default to empty strings, a "{}" payload and DRAFT status, and the owner plus status index
 * serves per-owner status lookups.
 */
package com.example.onehealth.core.sync;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

@Entity(tableName = "request_queue", indices = @Index(value = {"owner", "status"}))
public class QueuedRequest {
    @PrimaryKey @NonNull public String clientRequestId = "";
    @NonNull public String owner = "";
    @NonNull public String serverUrl = "";
    @NonNull public String endpoint = "";
    @NonNull public String kind = "";
    @NonNull public String payload = "{}";
    @NonNull public String status = "DRAFT";
    @NonNull public String receipt = "";
    @NonNull public String error = "";
    public int attempts;
    public long createdAt;
    public long updatedAt;
    public long leaseUntil;
}
