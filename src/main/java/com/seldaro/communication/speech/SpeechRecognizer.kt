package com.seldaro.communication.speech

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer as AndroidSpeechRecognizer
import com.seldaro.core.log.SeldaroLogger

/**
 * On-device speech→text using the platform `android.speech.SpeechRecognizer`.
 * Returns a final transcript via callback.
 *
 * The app context is wired once at startup with [initialize]; otherwise it is looked up via reflection.
 */
class SpeechRecognizer {
    /**
     * Platform recognizer calls must run on the main thread, so every recognizer operation is
     * posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private var recognizer: AndroidSpeechRecognizer? = null

    /** Wire the app context once at startup: `SpeechRecognizer.initialize(applicationContext)`. */
    companion object {
        /**
         * Shared by all instances and also filled by the reflection lookup, so once set, later
         * lookups skip reflection.
         */
        private var appContext: Context? = null
        fun initialize(context: Context) { appContext = context.applicationContext }

        /** Best-effort: the current application via ActivityThread. */
        private fun contextViaReflection(): Context? = try {
            // Any failure here, including a missing class or method, yields null rather than
            // throwing.
            val cls = Class.forName("android.app.ActivityThread")
            cls.getMethod("currentApplication").invoke(null) as? Context
        } catch (_: Throwable) { null }
    }

    /** `true` if the platform recognizer is available on this device. */
    val isAvailable: Boolean
        get() = context()?.let { AndroidSpeechRecognizer.isRecognitionAvailable(it) } ?: false

    /**
     * Starts listening once and invokes [onResult] with the final best transcript, or [onError].
     * [languageTag] is a BCP-47 tag (default `en-US`). The recognizer is driven on the main thread.
     */
    fun start(
        languageTag: String = "en-US",
        onResult: (String) -> Unit,
        onError: (String) -> Unit = {},
    ) {
        // Without a context, onError runs at once on the caller's thread, not the main thread.
        val ctx = context() ?: return run { onError("no_context") }
        main.post {
            try {
                if (!AndroidSpeechRecognizer.isRecognitionAvailable(ctx)) { onError("unavailable"); return@post }
                // Destroys any previous recognizer so that a second start leaves only one
                // recognizer active.
                recognizer?.destroy()
                val r = AndroidSpeechRecognizer.createSpeechRecognizer(ctx)
                recognizer = r
                r.setRecognitionListener(object : RecognitionListener {
                    override fun onResults(results: Bundle) {
                        val text = results.getStringArrayList(AndroidSpeechRecognizer.RESULTS_RECOGNITION)
                            ?.firstOrNull().orEmpty()
                        release(r)
                        // An absent list, an empty list or an empty first entry all report
                        // "no_match"; only the first, best candidate is used.
                        if (text.isNotEmpty()) onResult(text) else onError("no_match")
                    }
                    // The platform's numeric code is passed through as text, e.g. code 7 becomes
                    // "error_7".
                    override fun onError(error: Int) { release(r); onError("error_$error") }
                    override fun onReadyForSpeech(params: Bundle?) {}
                    override fun onBeginningOfSpeech() {}
                    override fun onRmsChanged(rmsdB: Float) {}
                    override fun onBufferReceived(buffer: ByteArray?) {}
                    override fun onEndOfSpeech() {}
                    override fun onPartialResults(partialResults: Bundle?) {}
                    override fun onEvent(eventType: Int, params: Bundle?) {}
                })
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag)
                    // With partial results off, a transcript only ever arrives through onResults.
                    putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
                }
                r.startListening(intent)
            } catch (t: Throwable) {
                SeldaroLogger.e("SpeechRecognizer", "start failed", t)
                // Any failure while setting up is reported through onError, falling back to
                // "error" when the throwable has no message.
                onError(t.message ?: "error")
            }
        }
    }

    /** Stop early (e.g. on screen exit / user tap again). */
    fun stop() {
        main.post {
            try {
                recognizer?.stopListening()
                recognizer?.destroy()
            } catch (_: Throwable) { /* ignore */ } finally {
                // Runs even if stopping or destroying throws, so a later start never sees a stale
                // recognizer.
                recognizer = null
            }
        }
    }

    /** Destroys [r] once its session has ended, if it is still the current recognizer. */
    private fun release(r: AndroidSpeechRecognizer) {
        if (recognizer !== r) return
        recognizer = null
        try { r.destroy() } catch (_: Throwable) { /* ignore */ }
    }

    /** The wired app context, or one found via reflection (cached once found). */
    private fun context(): Context? {
        appContext?.let { return it }
        val context = contextViaReflection()
        if (context != null) appContext = context
        return context
    }
}
