/*
 * Serializable record of one compute volume; because every property has a default,
 * kotlinx.serialization can decode input that omits any of these keys.
 */
package com.seldaro.compute.feature.volume.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

@Serializable
data class ComputeVolume(
    val volumeId: String = "",
    val businessId: String = "",
    val userId: String = "",
    val name: String = "",
    val description: String = "",
    val sizeBytes: Long = 0L,
    val lastAccessedAt: String = "",
    val isDeleted: Int = 0,
) : BaseDataClass()
