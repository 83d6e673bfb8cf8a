package com.example.onehealth.emergency

import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.example.onehealth.core.i18n.UiText
import com.example.onehealth.core.location.CareLocation
import com.example.onehealth.core.location.SharedLocationService
import com.example.onehealth.emergency.ComposableSingletonsDisasterMeshScreen as Pieces
import java.io.File
import java.util.Locale
import kotlinx.coroutines.launch

internal val MeshNavy = Color(0xFF12304F)
internal val MeshRed = Color(0xFFC62828)
internal val MeshBlue = Color(0xFF1565C0)
internal val MeshTeal = Color(0xFF00897B)

private val meshSignals = listOf("I am safe", "Need medical help", "Need water and food", "Trapped, need rescue")

/**
 * The offline disaster mesh: phones that run OneHealth near each other relay texts, signals, SOS
 * calls with a position, and voice notes, with no network (DisasterMeshManager over Nearby Connections).
 */
@Composable
fun DisasterMeshScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val mesh = remember { DisasterMeshRuntime.get(context) }
    val scope = rememberCoroutineScope()
    val sender = remember { context.getSharedPreferences("onehealth_local", Context.MODE_PRIVATE).getString("name", "").orEmpty().ifBlank { "OneHealth user" } }
    val text = rememberSaveable { mutableStateOf("") }
    val position = remember { mutableStateOf<CareLocation?>(null) }
    val notice = remember { mutableStateOf("") }
    val recorder = remember { mutableStateOf<Pair<MediaRecorder, File>?>(null) }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        // An empty answer (an interrupted request) is not a grant.
        if (granted.isNotEmpty() && granted.values.all { it }) mesh.start(sender)
        else notice.value = "Nearby permissions are needed to start the offline mesh."
    }
    DisposableEffect(Unit) { onDispose { recorder.value?.first?.release() } }

    fun startMesh() {
        val missing = disasterMeshPermissions().filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) mesh.start(sender) else permissions.launch(missing.toTypedArray())
    }

    fun updateGps() = scope.launch {
        runCatching { SharedLocationService.current(context) }
            .onSuccess { position.value = it; notice.value = "" }
            .onFailure { notice.value = it.message.orEmpty() }
    }

    fun toggleRecording() {
        val running = recorder.value
        if (running == null) {
            val file = File(File(context.filesDir, "mesh_voice").apply { mkdirs() }, "voice-${System.currentTimeMillis()}.m4a")
            var created: MediaRecorder? = null
            runCatching {
                @Suppress("DEPRECATION")
                MediaRecorder().also { created = it }.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setOutputFile(file.absolutePath)
                    prepare()
                    start()
                }
            }.onSuccess { recorder.value = it to file }.onFailure { created?.release(); notice.value = "Recording failed: ${it.message.orEmpty()}" }
        } else {
            recorder.value = null
            val stopped = runCatching { running.first.stop() }.isSuccess
            running.first.release()
            if (stopped) mesh.sendVoice(sender, running.second)
            else { running.second.delete(); notice.value = "Recording too short to send." }
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Pieces.backIcon() }
            Column {
                UiText("Offline Disaster Mesh", color = MeshNavy, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                UiText(mesh.status, color = if (mesh.active) MeshTeal else MeshNavy, fontSize = 11.sp)
            }
        }
        Card(colors = CardDefaults.cardColors(containerColor = MeshBlue.copy(alpha = .08f)), content = { Pieces.disclaimerContent() })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (mesh.active) OutlinedButton(mesh::stop, content = Pieces.stopMeshButtonContent)
            else Button(::startMesh, colors = ButtonDefaults.buttonColors(containerColor = MeshTeal), content = Pieces.startMeshButtonContent)
            OutlinedButton({ updateGps() }, content = Pieces.updateGpsButtonContent)
        }
        mesh.peers.values.takeIf { it.isNotEmpty() }?.let { UiText("Nearby: ${it.joinToString()}", color = MeshNavy, fontSize = 11.sp) }
        position.value?.let { UiText("GPS: ${String.format(Locale.US, "%.5f, %.5f", it.lat, it.lng)}", color = MeshBlue, fontSize = 11.sp) }
        if (notice.value.isNotBlank()) UiText(notice.value, color = MeshRed, fontSize = 11.sp)
        Button(
            { mesh.sendSos(sender, "SOS: I need emergency help", position.value?.lat, position.value?.lng) },
            Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MeshRed),
        ) { UiText("Send SOS", fontWeight = FontWeight.Bold) }
        meshSignals.chunked(2).forEach { pair ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pair.forEach { signal ->
                    OutlinedButton({ mesh.sendSignal(sender, signal, position.value?.lat, position.value?.lng) }, Modifier.weight(1f)) {
                        UiText(signal, fontSize = 11.sp)
                    }
                }
            }
        }
        OutlinedTextField(text.value, { text.value = it }, Modifier.fillMaxWidth(), placeholder = Pieces.messagePlaceholder)
        Button(
            { mesh.sendText(sender, text.value, position.value?.lat, position.value?.lng); text.value = "" },
            Modifier.fillMaxWidth(),
            enabled = text.value.isNotBlank(),
            content = Pieces.sendOfflineButtonContent,
        )
        OutlinedButton(
            ::toggleRecording,
            Modifier.fillMaxWidth(),
            content = if (recorder.value == null) Pieces.recordVoiceNoteButtonContent else Pieces.stopAndSendButtonContent,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            UiText("Messages", Modifier.weight(1f), color = MeshNavy, fontWeight = FontWeight.Bold)
            TextButton(mesh::clearHistory, content = Pieces.clearButtonContent)
        }
        if (mesh.messages.isEmpty()) Pieces.emptyMessagesContent()
        mesh.messages.forEach { message -> MeshMessageRow(message) }
    }
}

@Composable
private fun MeshMessageRow(message: MeshMessage) {
    val accent = when (message.type) { "SOS" -> MeshRed; "SIGNAL" -> MeshBlue; else -> MeshTeal }
    Card(colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = .08f))) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                UiText("${message.type} · ${message.sender}", color = accent, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                UiText(message.text, color = MeshNavy, translate = false)
                if (message.lat != null && message.lng != null) {
                    UiText(String.format(Locale.US, "%.5f, %.5f", message.lat, message.lng), color = MeshBlue, fontSize = 10.sp)
                }
            }
            if (message.type == "VOICE" && message.voicePath.isNotBlank()) IconButton({
                val player = MediaPlayer()
                runCatching { player.apply { setDataSource(message.voicePath); setOnCompletionListener { it.release() }; prepare(); start() } }
                    .onFailure { player.release() }
            }) { Pieces.playIcon() }
        }
    }
}
