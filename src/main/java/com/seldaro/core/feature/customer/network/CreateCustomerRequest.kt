/*
 * Serializable request body for creating a customer, carrying identifiers, contact details and
 * device ID, with creation and update timestamps defaulting to now.
 */
package com.seldaro.core.feature.customer.network

import com.seldaro.core.util.getCurrentDateTimeInISO
import kotlinx.serialization.Serializable

/**
 * When omitted, createdAt and updatedAt each call getCurrentDateTimeInISO separately, so the two
 * defaults can differ slightly.
 */
@Serializable
data class CreateCustomerRequest(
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
