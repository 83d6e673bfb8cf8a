/*
 * Wraps Android TextToSpeech to speak Burmese or English, switching once to the eSpeak NG engine
 * when the system engine cannot speak Myanmar. Construction starts the default engine, and its
 * asynchronous init callback checks and sets the locale, sets rate and pitch, and reports (ready,
 * myanmarAvailable) through onReadyChanged. When a Myanmar init on the default engine fails, that
 * engine is shut down and eSpeak is created in its place, and eSpeak's own init goes through the
 * same checks. speak and repeatLast do nothing until ready is true.
 */
package com.example.onehealth.accessibility

import android.content.Context
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

class OneHealthSpeaker(
    context: Context,
    private val languageCode: String = "my",
    private val onReadyChanged: (Boolean, Boolean) -> Unit = { _, _ -> }
) {
    private val appContext = context.applicationContext
    private var tts: TextToSpeech? = null
    private var ready = false
    private var myanmarAvailable = false
    private var lastSpokenText: String = ""
    private var activeEnginePackage: String? = null
    // Set before the switch, so the fallback is tried at most once per instance.
    private var attemptedOfflineFallback = false

    init {
        createEngine(null)
    }

    private fun createEngine(enginePackage: String?) {
        activeEnginePackage = enginePackage
        // Captures the package so handleInit can tell the default engine from the fallback.
        val listener = TextToSpeech.OnInitListener { status -> handleInit(status, enginePackage) }
        tts = if (enginePackage.isNullOrBlank()) {
            TextToSpeech(appContext, listener)
        } else {
            TextToSpeech(appContext, listener, enginePackage)
        }
    }

    private fun handleInit(status: Int, enginePackage: String?) {
        val engine = tts
        if (status != TextToSpeech.SUCCESS || engine == null) {
            // Only the default engine may trigger the fallback; a failing eSpeak init falls
            // through and reports (false, false).
            if (languageCode == "my" && enginePackage == null && tryOfflineMyanmarFallback()) return
            ready = false
            myanmarAvailable = false
            onReadyChanged(false, false)
            return
        }

        val preferredLocale = if (languageCode == "my") Locale("my", "MM") else Locale.ENGLISH
        val result = engine.isLanguageAvailable(preferredLocale)
        // Retry with the country-less Myanmar locale before giving up.
        val exactOrBroad = if (languageCode == "my" && result < TextToSpeech.LANG_AVAILABLE) {
            engine.isLanguageAvailable(Locale("my"))
        } else result

        // LANG_AVAILABLE is 0: country and variant matches return higher values, while missing
        // data or unsupported return negative values.
        if (exactOrBroad >= TextToSpeech.LANG_AVAILABLE) {
            val usableLocale = if (languageCode == "my") Locale("my", "MM") else Locale.ENGLISH
            // my-MM is requested even when only the broad my locale matched, and this result alone
            // decides myanmarAvailable.
            val setResult = engine.setLanguage(usableLocale)
            // Always true for English, so the flag means the requested language is usable.
            myanmarAvailable = languageCode != "my" || setResult >= TextToSpeech.LANG_AVAILABLE
            // eSpeak gets a slightly slower rate, 0.88 against 0.92 of normal.
            engine.setSpeechRate(if (activeEnginePackage == "com.reecedunn.espeak") 0.88f else 0.92f)
            engine.setPitch(1.0f)
            ready = languageCode != "my" || myanmarAvailable
            Log.i("OneHealthSpeaker", "Voice ready engine=${activeEngine()} language=$languageCode myanmarAvailable=$myanmarAvailable")
            onReadyChanged(ready, myanmarAvailable)
        } else if (languageCode == "my" && enginePackage == null && tryOfflineMyanmarFallback()) {
            return
        } else {
            // English mode still runs in English without a match; Myanmar with no voice and no
            // fallback reports (false, false).
            ready = languageCode != "my"
            myanmarAvailable = false
            if (ready) {
                engine.setLanguage(Locale.ENGLISH)
                engine.setSpeechRate(0.92f)
                engine.setPitch(1.0f)
            }
            onReadyChanged(ready, myanmarAvailable)
        }
    }

    // Switches once to the installed eSpeak NG engine when the system voice lacks Myanmar.
    private fun tryOfflineMyanmarFallback(): Boolean {
        if (attemptedOfflineFallback || !OfflineMyanmarVoiceSupport.isInstalled(appContext)) return false
        attemptedOfflineFallback = true
        Log.i("OneHealthSpeaker", "System Myanmar voice unavailable; switching to eSpeak NG offline fallback")
        // The old engine is released before it is replaced, and any shutdown error is ignored.
        runCatching { tts?.shutdown() }
        tts = null
        createEngine("com.reecedunn.espeak")
        // Returns at once: readiness is reported later by the new engine's init callback.
        return true
    }

    fun isUsingOfflineMyanmarFallback(): Boolean = ready && languageCode == "my" && activeEnginePackage == "com.reecedunn.espeak"

    fun activeEngine(): String = if (activeEnginePackage == "com.reecedunn.espeak") "eSpeak NG Offline" else "System TTS"

    fun speak(text: String, interrupt: Boolean = false) {
        val engine = tts ?: return
        if (!ready || text.isBlank()) return
        // Only text that passed the checks is remembered for repeatLast.
        lastSpokenText = text
        val queueMode = if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        // QUEUE_ADD appends after current speech; the nanoTime suffix gives each utterance its own
        // id.
        engine.speak(text, queueMode, null, "onehealth-${System.nanoTime()}")
    }

    fun repeatLast(interrupt: Boolean = true): Boolean {
        val engine = tts ?: return false
        val text = lastSpokenText.trim()
        // Returns false before readiness or before anything has been spoken.
        if (!ready || text.isBlank()) return false
        val queueMode = if (interrupt) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD
        engine.speak(text, queueMode, null, "onehealth-repeat-${System.nanoTime()}")
        return true
    }

    // Ignores readiness, so this can be true while repeatLast still returns false.
    fun hasLast(): Boolean = lastSpokenText.isNotBlank()

    fun stop() {
        runCatching { tts?.stop() }
    }

    fun shutdown() {
        // Cleared first so that speak and repeatLast bail out even if stopping fails.
        ready = false
        runCatching { tts?.stop() }
        runCatching { tts?.shutdown() }
        tts = null
    }
}
