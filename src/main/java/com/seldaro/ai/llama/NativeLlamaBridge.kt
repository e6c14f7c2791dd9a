package com.seldaro.ai.llama

import android.util.Log

/**
 * Low-level JNI surface for the `seldaro_llama` native library.
 *
 * If `System.loadLibrary` fails (e.g., the .so isn't packaged), this
 * object reports `isAvailable() = false`.
 */
internal object NativeLlamaBridge {

    /** Whether the .so is actually loadable on this device. */
    @Volatile private var loaded: Boolean = false

    /**
     * Runs once, on first access to the object, so the library load is tried a single time per
     * process.
     */
    init {
        loaded = try {
            // A missing or incompatible .so throws UnsatisfiedLinkError, an Error rather than an
            // Exception, so the catch takes Throwable to keep class init from failing.
            System.loadLibrary("seldaro_llama")
            nativeInit()
            true
        } catch (t: Throwable) {
            Log.w("SeldaroLlama", "native llama library unavailable: ${t.message}")
            false
        }
    }

    /** Initialise the llama.cpp backend. */
    external fun nativeInit(): Boolean

    /**
     * Load a model file and return a native handle for it.
     */
    external fun nativeLoad(
        path: String,
        nCtx: Int,
        nGpuLayers: Int,
        nThreads: Int,
        nBatch: Int,
    ): Long

    /** Begin generating. Tokens are pulled via [nativeNextPiece]. */
    external fun nativeStartGeneration(
        handle: Long,
        prompt: String,
        maxTokens: Int,
        temperature: Float,
        topK: Int,
        topP: Float,
    ): Boolean

    /** Pull the next decoded piece of text. */
    external fun nativeNextPiece(handle: Long): String?

    /** Request the running generation to stop. */
    external fun nativeStopGeneration(handle: Long)

    /** Free the native handle. */
    external fun nativeFree(handle: Long)

    /**
     * Reads the volatile flag set during init, so callers see the result from any thread.
     */
    val isAvailable: Boolean get() = loaded
}
