/*
 * Holds a handle-availability reply; absent keys decode as unavailable, with no suggestions and an
 * empty status.
 */
package com.seldaro.core.feature.creator.network

import kotlinx.serialization.Serializable

@Serializable
data class HandleAvailableResponse(
    val status: String = "",
    val message: String? = null,
    val available: Boolean = false,
    val suggestions: List<String> = emptyList(),
)
