package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * E-Way Bill Request
 */
@Serializable
data class EwayBillRequest(
    val businessId: String = "",
    val voucherId: String = "",
    val gstin: String = "",

    // Document Details
    val documentType: String = "INV",
    val documentNumber: String = "",
    val documentDate: String = "",

    // Origin Details
    val fromGstin: String = "",
    val fromState: String = "",
    val fromPlace: String = "",
    val fromPincode: String = "",

    // Destination Details
    val toGstin: String = "",
    val toState: String = "",
    val toPlace: String = "",
    val toPincode: String = "",

    // Transport Details
    val vehicleNumber: String = "",
    val transporterId: String = "",
    val transporterName: String = "",

    // Item Details
    val items: List<EwayBillItem> = emptyList(),

    // Totals
    val totalValue: Double = 0.0
) : BaseDataClass()
