package com.seldaro.ai.llama

import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.renderChatPrompt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/** The model chat template the engines render via the shared [renderChatPrompt]. */
private const val CHATML_FAMILY = "chatml"

/**
 * Cross-platform local-LLM surface, implemented per platform.
 */
interface LlamaEngine {
    val isLoaded: StateFlow<Boolean>
    val loadedModelId: StateFlow<String?>

    /** False on actuals without the native library bound. */
    val isSupported: Boolean

    /**
     * True when [load] needs a real filesystem path; false when it accepts
     * an opaque id resolved by the engine itself.
     */
    val requiresLocalFile: Boolean get() = true

    /** Reason of the most recent load failure. */
    val lastError: StateFlow<String?>

    /**
     * Partial offload result for the most recent load on GPU-capable
     * engines: `(offloaded, total)` layers, `offloaded == 0` = pure CPU
     * fallback. Null while unloaded / unknown. Engines without offload
     * info keep the default flow, which always holds null.
     */
    val offloadedLayers: StateFlow<Pair<Int, Int>?>
        get() = UNKNOWN_OFFLOAD

    /**
     * Which backend path the current load took.
     * Null while unloaded / unknown.
     */
    val backendLabel: String? get() = null

    suspend fun load(
        modelId: String,
        modelFilePath: String,
        config: LlamaConfig = LlamaConfig(),
    )

    suspend fun unload()

    /** Token stream for a raw prompt (caller applies the chat template). */
    fun generate(prompt: String, params: GenerationParams = GenerationParams()): Flow<LlamaToken>

    /**
     * Multi-turn chat over [messages]. The default renders them as a ChatML
     * prompt, runs [generate] and streams the non-empty token texts;
     * per-request LoRA scales are rejected.
     */
    fun chat(messages: List<ChatMessage>, params: ChatParams = ChatParams()): Flow<String> {
        // Any non-null value, even an empty one, takes the rejecting branch.
        when (params.loraScales) {
            null -> Unit
            // Adapters are applied at load here, so per-request scales fail.
            else -> return kotlinx.coroutines.flow.flow {
                // The throw sits inside the flow builder, so it reaches the collector when
                // collection starts rather than the caller of chat. A flow that is never collected
                // never fails.
                throw UnsupportedOperationException(
                    "Per-request LoRA scales need the llama-server sidecar; " +
                        "this engine applies adapters at load.",
                )
            }
        }
        // A null maxTokens takes the default from a fresh GenerationParams. Caller stops follow
        // the ChatML fences, and duplicates are removed, so passing a fence again is harmless.
        val generationParams = GenerationParams(
            maxTokens = params.maxTokens ?: GenerationParams().maxTokens,
            temperature = params.temperature,
            // Stop at the ChatML closing fence or the next turn's opening fence.
            stopSequences = (CHATML_STOP_SEQUENCES + params.stop).distinct(),
        )
        // The terminal done token and empty texts are dropped, so collectors see only text and
        // never the finishReason. The stream ends when generate completes.
        return generate(renderChatPrompt(CHATML_FAMILY, messages), generationParams)
            .filter { !it.done && it.text.isNotEmpty() }
            .map { it.text }
    }

    private companion object {
        val CHATML_STOP_SEQUENCES = listOf("<|im_end|>", "<|im_start|>")
    }
}

/** Constant null default for engines that never report offload info. */
private val UNKNOWN_OFFLOAD: StateFlow<Pair<Int, Int>?> = MutableStateFlow(null).asStateFlow()
