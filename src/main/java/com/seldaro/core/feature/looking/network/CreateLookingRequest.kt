/*
 * Serializable request body that carries only the name sent when creating a looking.
 */
package com.seldaro.core.feature.looking.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateLookingRequest(
    val name: String,
)
