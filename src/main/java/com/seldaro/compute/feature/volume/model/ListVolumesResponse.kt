/*
 * Serializable listing reply with status, message and a ComputeVolume list, each defaulting to
 * empty.
 */
package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

@Serializable
data class ListVolumesResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ComputeVolume> = emptyList()
)
