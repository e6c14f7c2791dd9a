/*
 * Serializable listing request carrying business and user ids, each defaulting to empty.
 */
package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

@Serializable
data class ListVolumesRequest(
    val businessId: String = "",
    val userId: String = ""
)
