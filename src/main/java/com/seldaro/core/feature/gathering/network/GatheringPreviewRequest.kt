/*
 * Serializable request body carrying one join code field.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
internal data class GatheringPreviewRequest(
    val joinCode: String = "",
)
