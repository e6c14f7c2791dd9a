/*
 * Serializable data class holding one customer's identifiers, contact details and barcode, with
 * optional group and store fields and timestamps filled in when not supplied.
 */
package com.seldaro.core.feature.customer.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * Each default is evaluated separately when an instance is built, so createdAt and updatedAt come
 * from two calls and may differ slightly.
 */
@Serializable
data class UpdateCustomerRequest(
    val id: String,
    val customerGroupId: String? = null,
    val userId: String,
    val businessId: String,
    val storeId: String = "",
    val name: String,
    val dialCode: String,
    val mobile: String,
    val emailId: String,
    val barCode: String,
    val deviceId: String,
    val createdAt: String = getCurrentDateTimeInISO(),
    val updatedAt: String = getCurrentDateTimeInISO(),
)
