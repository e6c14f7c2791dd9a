/*
 * Wraps a status string with an optional message and payload, both null when missing.
 */
package com.seldaro.core.feature.education.network

import kotlinx.serialization.Serializable

@Serializable
data class ClassInfoResponse(
    val status: String = "",
    val message: String? = null,
    val payload: ClassInfoPayload? = null
)
