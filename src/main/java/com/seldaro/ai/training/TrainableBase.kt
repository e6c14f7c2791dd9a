package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Catalog entry for a base that supports fine-tuning.
 */
@Serializable
data class TrainableBase(
    val repo: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("param_count") val paramCount: Long,
    val arch: String,
    val license: String,
    val gated: Boolean,
    @SerialName("hidden_size") val hiddenSize: Int,
    @SerialName("num_layers") val numLayers: Int,
    @SerialName("vocab_size") val vocabSize: Int,
    val chat: Boolean = true,
    val notes: String? = null,
) {
    /**
     * Derived on every access from hiddenSize, numLayers and vocabSize. With no backing field it
     * is left out of serialization, so the JSON carries only the three size fields and the hints
     * can never disagree with them.
     */
    val archHints: ArchHints
        get() = ArchHints(hiddenSize = hiddenSize, numLayers = numLayers, vocabSize = vocabSize)

    /**
     * Estimated peak memory for training this model with [adapter] and [objective],
     * leaving every other estimator input at its default.
     */
    fun minMemoryBytes(adapter: String, objective: String = "sft"): Long =
        MemoryFitEstimator.estimate(
            MemoryFitInput(
                paramCount = paramCount,
                objective = objective,
                adapter = adapter,
                arch = archHints,
            ),
        ).peakBytes

    /** Minimum memory estimates keyed by adapter. */
    fun minMemoryByAdapter(objective: String = "sft"): Map<String, Long> =
        listOf("lora", "qlora", "dora", "full").associateWith { minMemoryBytes(it, objective) }
}
