/*
 * Serializable record of one version entry: its identity, size and SHA-256 digest, plus source,
 * licence, weight-file and timestamp details.
 */
package com.seldaro.ai.engine

import kotlinx.serialization.Serializable

/**
 * Only id, version, sizeBytes and sha256 lack defaults, so decoding requires just those four; any
 * other missing field falls back to its default or null.
 */
@Serializable
data class AndroidVersionInfo(
    val id: String,
    val version: String,
    val sizeBytes: Long,
    val sha256: String,
    val displayName: String = "",
    val task: String = "",
    val sourceId: String = "curated",
    val sourceUrl: String? = null,
    val license: String = "",
    val licenseSource: String = "",
    val quantization: String? = null,
    val integrity: String = "",
    val licenseAcceptedAtEpochMs: Long? = null,
    val catalogRevision: String? = null,
    val weightFile: String = "",
    val weightBytes: Long? = null,
    val downloadedAtEpochMs: Long? = null,
)
