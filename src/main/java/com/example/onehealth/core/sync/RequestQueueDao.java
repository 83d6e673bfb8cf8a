/*
 * Room queries that move queued requests through statuses: a DRAFT row becomes PENDING through
 * bind, claim leases it as SENDING, and finish records the outcome; DEAD_LETTER rows go back to
 * PENDING through retry. ready and claim share one eligibility test, so a worker lists candidates
 * with ready and proceeds only where claim changed one row; int results count affected rows.
 */
package com.example.onehealth.core.sync;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface RequestQueueDao {
    /**
     * ABORT makes inserting an existing clientRequestId fail with a constraint error instead of
     * overwriting that row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insert(QueuedRequest r);

    /**
     * Returns the newest draft for this owner and kind, or null when none exists.
     */
    @Query("SELECT * FROM request_queue WHERE owner = :owner AND kind = :kind AND status = 'DRAFT' ORDER BY createdAt DESC LIMIT 1")
    QueuedRequest editable(String owner, String kind);

    @Query("UPDATE request_queue SET payload = :payload, updatedAt = :updatedAt WHERE clientRequestId = :clientRequestId AND status IN ('DRAFT','FAILED','SENDING')")
    int replacePayload(String clientRequestId, String payload, long updatedAt);

    @Query("UPDATE request_queue SET payload = :payload, updatedAt = :updatedAt WHERE clientRequestId = :clientRequestId AND status = 'DRAFT'")
    int replaceDraftPayload(String clientRequestId, String payload, long updatedAt);

    @Query("DELETE FROM request_queue WHERE clientRequestId = :clientRequestId AND status = 'DRAFT'")
    int deleteDraft(String clientRequestId);

    @Query("UPDATE request_queue SET owner = :owner, serverUrl = :serverUrl, endpoint = :endpoint, status = 'PENDING', error = '' WHERE clientRequestId = :clientRequestId AND status = 'DRAFT'")
    int bind(String clientRequestId, String owner, String serverUrl, String endpoint);

    @Query("SELECT * FROM request_queue WHERE owner = :owner ORDER BY createdAt DESC")
    List<QueuedRequest> list(String owner);

    @Query("SELECT * FROM request_queue WHERE kind = 'DONOR' AND owner = ''")
    List<QueuedRequest> unconnectedDonorWork();

    /**
     * A SENDING row qualifies again once its lease has passed, so work left by a stopped sender is
     * picked up; at most 25 rows, oldest first.
     */
    @Query("SELECT * FROM request_queue WHERE owner = :owner AND ((status IN ('PENDING','RETRYABLE') AND leaseUntil <= :now) OR (status = 'SENDING' AND leaseUntil <= :now)) ORDER BY createdAt ASC LIMIT 25")
    List<QueuedRequest> ready(String owner, long now);

    @Query("SELECT * FROM request_queue WHERE owner = :owner AND kind = :kind AND status IN ('DRAFT','PENDING','SENDING','RETRYABLE','DEAD_LETTER') ORDER BY createdAt DESC LIMIT 1")
    QueuedRequest outstanding(String owner, String kind);

    /**
     * Repeats the ready test so only one racing caller updates the row; claimed at now 1000 with
     * leaseUntil 31000, it stays out of ready until now reaches 31000.
     */
    @Query("UPDATE request_queue SET status = 'SENDING', attempts = attempts + 1, leaseUntil = :leaseUntil, updatedAt = :now, error = '' WHERE clientRequestId = :clientRequestId AND ((status IN ('PENDING','RETRYABLE') AND leaseUntil <= :now) OR (status = 'SENDING' AND leaseUntil <= :now))")
    int claim(String clientRequestId, long now, long leaseUntil);

    @Query("UPDATE request_queue SET status = :status, receipt = :receipt, error = :error, leaseUntil = 0, updatedAt = :now WHERE clientRequestId = :clientRequestId")
    void finish(String clientRequestId, String status, String receipt, String error, long now);

    /**
     * leaseUntil is set to now so the row passes the ready test at once.
     */
    @Query("UPDATE request_queue SET status = 'PENDING', attempts = 0, leaseUntil = :now, updatedAt = :now, error = '' WHERE clientRequestId = :clientRequestId AND status = 'DEAD_LETTER'")
    void retry(String clientRequestId, long now);

    @Query("DELETE FROM request_queue WHERE owner = :owner AND status IN ('FAILED','DEAD_LETTER')")
    int deleteFailed(String owner);

    @Query("SELECT * FROM request_queue WHERE clientRequestId = :clientRequestId")
    QueuedRequest get(String clientRequestId);
}
