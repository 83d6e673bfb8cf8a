/*
 * Reloads the team list by handing the repository, the listScope selector and the result state
 * holders straight to loadList.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONArray

// Recharge la liste équipe selon listScope
internal suspend fun loadListTask(
    teamRepo: EmergencyTeamRepository,
    busy: MutableState<Boolean>,
    listScope: MutableState<String>,
    items: MutableState<JSONArray>,
    message: MutableState<String>,
    stage: MutableState<String>,
) {
    // listScope goes in as a MutableState rather than a plain string, so loadList reads its
    // current value at call time and is able to change it.
    loadList(teamRepo, busy, listScope, items, message, stage)
}
