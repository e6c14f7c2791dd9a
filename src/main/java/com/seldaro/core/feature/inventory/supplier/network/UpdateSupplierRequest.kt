/*
 * Holds one supplier's editable fields as a serializable network request for an update; each text
 * field defaults to an empty string, so a caller can build it with only the values it has.
 */
package com.seldaro.core.feature.inventory.supplier.network

import kotlinx.serialization.Serializable

/**
 * Only leadTimeDays and isActive are nullable, so "not given" stays separate from zero or false.
 */
@Serializable
data class UpdateSupplierRequest(
    val id: String = "",
    val businessId: String = "",
    val name: String = "",
    val contactName: String = "",
    val email: String = "",
    val mobile: String = "",
    val dialCode: String = "",
    val address: String = "",
    val gstNumber: String = "",
    val paymentTerms: String = "",
    val leadTimeDays: Int? = null,
    val isActive: Boolean? = null,
    val phone: String = "",
    val city: String = "",
    val state: String = "",
    val country: String = "",
    val postalCode: String = "",
    val taxId: String = "",
    val notes: String = "",
    val status: String = ""
)
