/*
 * Wraps a native llama.cpp model handle as a LlamaEngine and publishes the loaded flag, model id
 * and last error through StateFlows. Load, unload and every active generate collection share one
 * mutex, so a handle is never freed or replaced while a stream reads it. When the bridge reports
 * unsupported, load throws and lastError starts with the fixed unavailable message.
 */
package com.seldaro.ai.llama

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val UNAVAILABLE_MESSAGE =
    "On-device local inference isn't available on this device — pick a different " +
        "provider or install the Seldaro AI desktop app for full offline models."

/**
 * Android `LlamaEngine` impl backed by llama.cpp through `NativeLlamaBridge`.
 *
 * Loading, unloading and generation all run on Dispatchers.IO; load and
 * unload are serialized through a mutex.
 */
class AndroidLlamaEngine : LlamaEngine {

    override val isSupported: Boolean = NativeLlamaBridge.isAvailable

    /**
     * Zero means no model is loaded; it is written only while the mutex is held.
     */
    @Volatile private var handle: Long = 0

    private val _isLoaded = MutableStateFlow(false)
    override val isLoaded: StateFlow<Boolean> = _isLoaded.asStateFlow()

    private val _loadedModelId = MutableStateFlow<String?>(null)
    override val loadedModelId: StateFlow<String?> = _loadedModelId.asStateFlow()

    private val _lastError = MutableStateFlow<String?>(
        if (isSupported) null else UNAVAILABLE_MESSAGE
    )
    override val lastError: StateFlow<String?> = _lastError.asStateFlow()

    private val mutex = Mutex()

    override suspend fun load(modelId: String, modelFilePath: String, config: LlamaConfig) {
        if (!isSupported) throw UnsupportedOperationException(UNAVAILABLE_MESSAGE)

        withContext(Dispatchers.IO) {
            mutex.withLock {
                // The previous model is freed before the new load, so a failed load leaves nothing
                // loaded rather than the old model.
                handle.takeIf { it != 0L }?.let {
                    NativeLlamaBridge.nativeFree(it)
                    handle = 0
                    _isLoaded.value = false
                    _loadedModelId.value = null
                }

                // Without an explicit thread count, use the core count clamped to 2..6.
                val threads = config.threads
                    ?: Runtime.getRuntime().availableProcessors().coerceIn(2, 6)

                // No layers are offloaded explicitly.
                val h = NativeLlamaBridge.nativeLoad(
                    path       = modelFilePath,
                    nCtx       = config.contextTokens,
                    nGpuLayers = 0,
                    nThreads   = threads,
                    nBatch     = config.batchSize,
                )
                // A zero handle means the native load failed; lastError is set for observers and
                // an IllegalStateException reaches the caller.
                if (h == 0L) {
                    _lastError.value = "Failed to load model — the device may be low on memory."
                    error("llama.cpp failed to load $modelId")
                }

                handle = h
                _loadedModelId.value = modelId
                _isLoaded.value = true
                _lastError.value = null
            }
        }
    }

    /**
     * The flow is cold, so the mutex is taken only when collection starts; a concurrent load or
     * unload suspends until this stream ends or is cancelled.
     */
    override fun generate(prompt: String, params: GenerationParams): Flow<LlamaToken> = flow {
        // The mutex is held for the whole stream so load and unload cannot free the model
        // while it is in use.
        mutex.withLock {
            val h = handle
            // The handle is read under the lock, so it cannot change between this check and the
            // native calls below.
            if (!isSupported || h == 0L) error("LlamaEngine not loaded")

            val ok = NativeLlamaBridge.nativeStartGeneration(
                handle       = h,
                prompt       = prompt,
                maxTokens    = params.maxTokens,
                temperature  = params.temperature,
                topK         = params.topK,
                topP         = params.topP,
            )
            if (!ok) error("Failed to start generation")

            // Native generation is stopped on completion, error or cancellation.
            try {
                val accumulated = StringBuilder()
                while (true) {
                    // A null piece marks the end of native output.
                    val piece = NativeLlamaBridge.nativeNextPiece(h) ?: break
                    if (piece.isNotEmpty()) {
                        accumulated.append(piece)
                    }
                    // Empty markers are dropped because indexOf of an empty string is 0 and would
                    // stop at once; the earliest match in all text so far wins.
                    val stopAt = params.stopSequences.filter { it.isNotEmpty() }
                        .map { accumulated.indexOf(it) }.filter { it >= 0 }.minOrNull()
                    if (stopAt != null) {
                        // The part of this piece before the stop marker still reaches the caller.
                        val head = piece.take((stopAt - (accumulated.length - piece.length)).coerceAtLeast(0))
                        // With "ab" accumulated before piece "cSTOPd", stopAt is 3, so the head
                        // takes 3 - (8 - 6) = 1 character, "c"; a marker that began in an earlier
                        // piece gives a negative count and an empty head.
                        if (head.isNotEmpty()) emit(LlamaToken(text = head, done = false))
                        break
                    }
                    if (piece.isNotEmpty()) emit(LlamaToken(text = piece, done = false))
                }
                // A stop-sequence match and the end of native output both finish with this done
                // token and finishReason "stop".
                emit(LlamaToken(text = "", done = true, finishReason = "stop"))
            } finally {
                NativeLlamaBridge.nativeStopGeneration(h)
            }
        }
    }.flowOn(Dispatchers.IO)

    /**
     * With nothing loaded this only resets the flags; lastError is left unchanged.
     */
    override suspend fun unload() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                handle.takeIf { it != 0L }?.let { NativeLlamaBridge.nativeFree(it) }
                handle = 0
                _isLoaded.value = false
                _loadedModelId.value = null
            }
        }
    }
}
