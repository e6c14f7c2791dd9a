package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

/**
 * Current app version reported by the server; payload stays null when absent.
 */
@Serializable
data class AppVersionResponse(
    val status: String = "",
    val message: String? = null,
    val payload: String? = null,
)
