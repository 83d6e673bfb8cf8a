/*
 * Removes a failed request from the queue by its client id, then refreshes the saved list.
 */
package com.example.onehealth.requests

import androidx.compose.runtime.MutableState
import com.example.onehealth.core.sync.QueuedRequest
import com.example.onehealth.core.sync.RequestQueue

suspend fun deleteFailedRequest(
    queue: RequestQueue,
    request: QueuedRequest,
    queuedRequests: MutableState<List<QueuedRequest>>
) {
    queue.deleteFailed(request.clientRequestId)
    // Reload after deleting, so the shared state no longer shows the request.
    refreshSaved(queue, queuedRequests)
}
