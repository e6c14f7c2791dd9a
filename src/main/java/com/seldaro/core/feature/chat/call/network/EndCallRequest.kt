/*
 * Serializable message that carries a call id together with the caller's id.
 */
package com.seldaro.core.feature.chat.call.network

import kotlinx.serialization.Serializable

@Serializable
data class EndCallRequest(
        val id: String,
        val callerId: String
)
