package com.example.onehealth.requests

import androidx.compose.runtime.MutableState
import com.example.onehealth.facilities.ServiceRepository
import java.util.concurrent.CancellationException
import org.json.JSONObject

suspend fun acceptBloodMatch(
    repo: ServiceRepository,
    matchId: String,
    match: JSONObject,
    onChanged: () -> Unit,
    progressBusy: MutableState<Boolean>,
    progressError: MutableState<String>
) {
    progressBusy.value = true
    progressError.value = ""
    try {
        // Sends the match's version, which is 0 when the field is absent.
        repo.call(
            "/api/care/blood-matches/$matchId/accept",
            JSONObject().put("version", match.optInt("version"))
        )
        onChanged()
    } catch (err: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing the error message.
        throw err
    } catch (_: Exception) {
        progressError.value = "Could not accept this match."
    } finally {
        // Cleared on every exit, cancellation included.
        progressBusy.value = false
    }
}
