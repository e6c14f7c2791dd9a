/*
 * Serializable body for creating a volume; name and description both default to empty strings.
 */
package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateVolumeRequest(
    val name: String = "",
    val description: String = ""
)
