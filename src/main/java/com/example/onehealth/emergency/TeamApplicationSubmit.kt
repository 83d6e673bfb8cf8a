/*
 * Sends a team registration body through the service repository; on success it shows a
 * confirmation and moves the stage to applicationStatus, and on failure it shows the exception
 * message.
 */
package com.example.onehealth.emergency

import androidx.compose.runtime.MutableState
import com.example.onehealth.facilities.ServiceRepository
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONObject

internal suspend fun teamApplicationSubmit(
  memberRepo: ServiceRepository,
  body: JSONObject,
  busy: MutableState<Boolean>,
  message: MutableState<String>,
  stage: MutableState<String>
) {
  busy.value = true
  message.value = ""
  try {
    memberRepo.teamApplication(body)
    message.value = "Registration request submitted for verification."
    stage.value = "applicationStatus"
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    message.value = e.message ?: ""
  } finally {
    busy.value = false
  }
}
