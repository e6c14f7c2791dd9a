/*
 * Immutable, serializable record of one model's size, memory and OS requirements, compute units,
 * capabilities, hash and download URL.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these property names as the serialized keys, so renaming one changes
 * the encoded format.
 */
@Serializable
data class ModelEntry(
    val id: String,
    val version: String,
    val sizeBytes: Long,
    val minRamGB: Double,
    val minMacOS: String,
    val computeUnits: List<String>,
    val capabilities: List<String>,
    val sha256: String,
    val downloadUrl: String,
)
