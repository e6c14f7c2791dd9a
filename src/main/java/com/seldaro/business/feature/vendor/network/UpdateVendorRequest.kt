package com.seldaro.business.feature.vendor.network

import kotlinx.serialization.Serializable

/**
 * Only id is required; the vendor's fields are sent as given.
 */
@Serializable
data class UpdateVendorRequest(
    val id: String,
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
)
