/*
 * Deletes a request draft from the queue and the in-memory JSON draft list, saves the filtered
 * list, and returns the UI to My requests with a notice.
 */
package com.example.onehealth

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import com.example.onehealth.core.sync.RequestQueue
import org.json.JSONArray

internal suspend fun deleteDraftAndReset(
    context: Context,
    id: String,
    prefs: SharedPreferences,
    screenStates: SaveableStateHolder,
    draftsState: MutableState<String>,
    editingRequestDraftState: MutableState<String>,
    noticeState: MutableState<String>,
    screenState: MutableState<String>
) {
    RequestQueue(context).deleteDraft(id)
    val current = JSONArray(draftsState.value)
    val next = JSONArray()
    // Rebuilds the array, keeping drafts whose clientId differs from id; non-object entries are
    // dropped, and every match for id goes.
    for (index in 0 until current.length()) {
        val draft = current.optJSONObject(index) ?: continue
        if (draft.optString("clientId") != id) next.put(draft)
    }
    draftsState.value = next.toString()
    // Saves the same string, so prefs and state match.
    prefs.edit().putString("drafts", draftsState.value).apply()
    editingRequestDraftState.value = ""
    screenStates.removeState("Request blood")
    noticeState.value = "Draft deleted."
    screenState.value = "My requests"
}
