/*
 * Serializable blob entry with a SHA-256 string and upload URL; absent fields decode to defaults.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class MissingBlob(
    val sha256: String = "",
    val uploadUrl: String = "",
)
