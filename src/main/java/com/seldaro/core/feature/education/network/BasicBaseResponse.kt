package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Envelope with no payload; absent keys decode to these defaults.
 */
@Serializable
data class BasicBaseResponse(
    val status: String = "",
    val message: String? = null,
)
