package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun refreshUserCareRequests(repository: ServiceRepository, requests: MutableState<String>, message: MutableState<String>) {
    try {
        reloadRequests(repository, requests, message)
        // Reached only when the reload did not throw.
        message.value = "Status refreshed"
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of appearing as an error message.
        throw error
    } catch (error: Exception) {
        message.value = error.message ?: ""
    }
}
