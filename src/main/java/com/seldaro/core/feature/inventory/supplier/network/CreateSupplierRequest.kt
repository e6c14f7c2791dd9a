/*
 * Holds the fields for creating a supplier as a serializable payload, with every field defaulting
 * to an empty string or zero so that callers can fill in any subset.
 */
package com.seldaro.core.feature.inventory.supplier.network

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts input with missing keys and fills each
 * one from its default.
 */
@Serializable
data class CreateSupplierRequest(
    val businessId: String = "",
    val name: String = "",
    val contactName: String = "",
    val email: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val address: String = "",
    val gstNumber: String = "",
    val paymentTerms: String = "",
    val leadTimeDays: Int = 0,
    val phone: String = "",
    val city: String = "",
    val state: String = "",
    val country: String = "",
    val postalCode: String = "",
    val taxId: String = "",
    val notes: String = "",
)
