/*
 * Describes a host's machine offered on the marketplace as a serializable value; every field has a
 * default, so a listing decodes even when fields are absent.
 */
package com.seldaro.compute.feature.host.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Defaults leave gpuCount at 1 and availability at AVAILABLE, while other numbers start at zero.
 */
@Serializable
data class MarketplaceListing(
    val listingId: String = "",
    val hostId: String = "",
    val title: String = "",
    val description: String = "",
    val gpuModel: String = "",
    val gpuMemoryGb: Int = 0,
    val gpuCount: Int = 1,
    val cpuCores: Int = 0,
    val memoryGb: Int = 0,
    val diskGb: Int = 0,
    val networkGbps: Double = 0.0,
    val pricePerHourCredits: Long = 0,
    val availability: String = "AVAILABLE",
    val region: String = "",
    val labels: List<String> = emptyList(),
    val isDeleted: Int = 0
) : BaseDataClass()
