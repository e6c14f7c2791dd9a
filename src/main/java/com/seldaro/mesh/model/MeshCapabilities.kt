/*
 * Serializable capability record whose snake_case JSON keys map onto camelCase properties.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes as zero, false, null or an empty list
 * instead of failing.
 */
@Serializable
data class MeshCapabilities(
    @SerialName("total_memory_mb") val totalMemoryMb: Long = 0,
    val gpu: String? = null,
    @SerialName("supports_data_channel") val supportsDataChannel: Boolean = false,
    @SerialName("max_context_tokens") val maxContextTokens: Int = 0,
    @SerialName("engine_kinds") val engineKinds: List<String> = emptyList(),
)
