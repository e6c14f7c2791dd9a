/*
 * Holds the fields for a new host compute listing as one serializable value: hardware specs,
 * hourly credit price, region and labels.
 */
package com.seldaro.compute.feature.host.model

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any field; gpuCount falls back
 * to 1, other numbers to zero.
 */
@Serializable
data class CreateListingRequest(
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
    val region: String = "",
    val labels: List<String> = emptyList(),
)
