/*
 * Serializable request naming one volume; a missing id decodes to empty.
 */
package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

@Serializable
data class VolumeActionRequest(
    val volumeId: String = ""
)
