/*
 * Reloads the detail by passing the repository and every state holder unchanged to loadDetail;
 * this function sets no state itself.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun refreshDetail(
  teamRepo: EmergencyTeamRepository,
  detailId: MutableState<String>,
  busy: MutableState<Boolean>,
  detail: MutableState<JSONObject>,
  hospitals: MutableState<JSONArray>,
  message: MutableState<String>
) {
  loadDetail(teamRepo, detailId, busy, detail, hospitals, message)
}
