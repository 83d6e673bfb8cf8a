/*
 * Lists the submitted blood forms returned by the repository's "/api/care/blood-records" call. The
 * screen keeps the items as a JSON array string in state and parses it whenever the card
 * recomposes. The reload function fills that state on first composition and on each Refresh tap.
 * On failure, reload keeps the previous rows and shows the exception message.
 */
package com.example.onehealth.blood

import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.facilities.ServiceRepository
import com.example.onehealth.ui.SectionCard

import java.util.concurrent.CancellationException

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.launch

import org.json.JSONArray

@Composable
fun SubmittedBloodScreen() {
    val context = LocalContext.current
    val repo = remember { ServiceRepository(context) }
    val scope = rememberCoroutineScope()
    // Starting at "[]" makes the first render show "No submitted forms." until the load returns.
    val rows = remember { mutableStateOf("[]") }
    val error = remember { mutableStateOf("") }

    // The Unit key runs the load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        reload(repo, rows, error)
    }

    SectionCard("Submitted blood forms", "Saved in your OneHealth account") {
        val arr = JSONArray(rows.value)
        for (i in 0 until arr.length()) {
            val r = arr.getJSONObject(i)
            UiText("${r.getString("type")} · ${r.getString("status")}")
            UiText(r.getString("id"))
        }
        if (arr.length() == 0) UiText("No submitted forms.")
        OutlinedButton(onClick = { scope.launch { reload(repo, rows, error) } }) { UiText("Refresh") }
        if (error.value.isNotBlank()) UiText(error.value)
    }
}

private suspend fun reload(
    repo: ServiceRepository,
    rows: MutableState<String>,
    error: MutableState<String>,
) {
    try {
        val result = repo.call("/api/care/blood-records")
        rows.value = result.getJSONArray("items").toString()
        error.value = ""
    } catch (exc: CancellationException) {
        throw exc
    } catch (exc: Exception) {
        // A null message leaves the error blank, so no error text is shown.
        error.value = exc.message.orEmpty()
    }
}
