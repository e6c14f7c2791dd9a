package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Accelerator detection result. */
@Serializable
data class AcceleratorInfo(
    val kind: String,
    val name: String? = null,
    @SerialName("compute_capability") val computeCapability: String? = null,
    val driver: String? = null,
    /** Device memory in bytes; null when unreadable. */
    @SerialName("memory_bytes") val memoryBytes: Long? = null,
    /** Explanation when memoryBytes is null. */
    @SerialName("memory_note") val memoryNote: String? = null,
    val checks: Map<String, Boolean> = emptyMap(),
)
