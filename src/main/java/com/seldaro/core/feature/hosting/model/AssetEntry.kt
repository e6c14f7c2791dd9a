/*
 * Describes one asset by hash, byte size, content type and encoding.
 */
package com.seldaro.core.feature.hosting.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so kotlinx.serialization decodes input that omits any of them.
 */
@Serializable
data class AssetEntry(
    val sha256: String = "",
    val size: Long = 0,
    val contentType: String = "application/octet-stream",
    val encoding: String = "identity",
)
