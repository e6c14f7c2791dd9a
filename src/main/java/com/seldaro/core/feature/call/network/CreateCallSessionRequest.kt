/*
 * Serializable request holding one roomId, which has no default and must be present.
 */
package com.seldaro.core.feature.call.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateCallSessionRequest(
    val roomId: String
)
