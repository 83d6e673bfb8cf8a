/*
 * Fetches the branches near the saved location that offer the chosen service, stores them as JSON
 * text in branches and sets a user-facing message, holding busy true while it runs.
 */
package com.example.onehealth.facilities

import androidx.compose.runtime.MutableState
import com.example.onehealth.core.location.CareLocation
import java.util.concurrent.CancellationException
import org.json.JSONArray

internal suspend fun loadNearbyBranches(repository: ServiceRepository, busy: MutableState<Boolean>, position: MutableState<CareLocation?>, service: MutableState<String>, branches: MutableState<String>, message: MutableState<String>) {
    busy.value = true
    try {
        // Without a saved location, error throws, the general catch shows this text as the
        // message, and nothing is fetched.
        val p = position.value ?: error("Save your location first.")
        val response = repository.nearby(service.value, p.lat, p.lng)
        branches.value = response.getJSONArray("items").toString()
        // The stored text is parsed again only to count the items, so an empty list gives the
        // no-coverage message.
        message.value = if (JSONArray(branches.value).length() == 0) "No available verified branch covers this location." else "Choose a branch below."
    }
    catch (error: CancellationException) { throw error }
    catch (error: Exception) { message.value = error.message ?: "" }
    finally { busy.value = false }
}
