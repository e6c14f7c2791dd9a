/*
 * Serializable reply of status, message and optional volume; absent fields decode to defaults.
 */
package com.seldaro.compute.feature.volume.model

import kotlinx.serialization.Serializable

@Serializable
data class VolumeResponse(
    val status:  String = "",
    val message: String = "",
    val payload: ComputeVolume? = null
)
