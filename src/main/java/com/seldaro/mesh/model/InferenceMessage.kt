package com.seldaro.mesh.model

import kotlinx.serialization.Serializable

/**
 * Role/content pair of a chat message.
 */
@Serializable
data class InferenceMessage(
    val role: String,
    val content: String = "",
)
