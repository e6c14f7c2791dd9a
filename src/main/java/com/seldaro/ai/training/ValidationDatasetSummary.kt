package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Dataset integrity + leakage validation summary.
 */
@Serializable
data class ValidationDatasetSummary(
    @SerialName("rows_train")
    val rowsTrain: Long? = null,
    @SerialName("rows_eval")
    val rowsEval: Long? = null,
    // Token-length percentiles
    @SerialName("tokens_p50")
    val tokensP50: Long? = null,
    @SerialName("tokens_p95")
    val tokensP95: Long? = null,
    @SerialName("tokens_max")
    val tokensMax: Long? = null,
    // Cut / drop counts
    @SerialName("truncated")
    val truncated: Long? = null,
    @SerialName("dropped_overlength")
    val droppedOverlength: Long? = null,
    // Duplicate records removed
    @SerialName("duplicates_removed")
    val duplicatesRemoved: Long? = null,
    // Train/eval leakage count
    @SerialName("leakage")
    val leakage: Long? = null,
    /** Whether template metadata is present. */
    @SerialName("template_present")
    val templatePresent: Boolean? = null,
)
