package com.seldaro.core.feature.experiment.network

import kotlinx.serialization.Serializable

/**
 * Internal network DTOs for feature experiment requests.
 * None of these types leak into the public API surface.
 */

@Serializable
internal data class ExperimentActionRequest(
    val id: String,
    val businessId: String
)
