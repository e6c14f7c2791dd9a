/*
 * Describes one model entry decoded with kotlinx.serialization, where the JSON key size_bytes maps
 * to sizeBytes.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EngineModelInfo(
    val id: String,
    val name: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val capabilities: List<String>,
)
