package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Hyperparameters a resumed attempt runs with instead of the spec's. */
@Serializable
data class ResumeOverrides(
    @SerialName("per_device_batch_size") val perDeviceBatchSize: Int? = null,
    @SerialName("gradient_accumulation_steps") val gradientAccumulationSteps: Int? = null,
) {
    /** True when nothing is overridden. */
    val isEmpty: Boolean get() = perDeviceBatchSize == null && gradientAccumulationSteps == null
}
