/*
 * Serializable asset entry; path, sha256, size and contentType must be present when decoding,
 * while encoding defaults to identity.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class ManifestAsset(
    val path: String,
    val sha256: String,
    val size: Long,
    val contentType: String,
    val encoding: String = "identity",
)
