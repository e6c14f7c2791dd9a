package com.seldaro.business.feature.vendor.model

import kotlinx.serialization.Serializable

/**
 * A vendor booked for a gathering, as the vendor endpoints return it.
 */
@Serializable
data class Vendor(
    val id: String = "",
    val gatheringId: String = "",
    val name: String = "",
    val category: String = "OTHER",
    val contactName: String = "",
    val contactPhone: String = "",
    val contactEmail: String = "",
    val website: String = "",
    val price: Double = 0.0,
    val currency: String = "INR",
    val notes: String = "",
    val address: String = "",
    val eventIds: List<String> = emptyList(),
    val status: VendorStatus = VendorStatus.SHORTLISTED,
)
