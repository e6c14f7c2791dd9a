/*
 * Serializable reply to a customer lookup; every field has a default, so keys missing from the
 * JSON still decode, and payload stays null when absent.
 */
package com.seldaro.core.feature.customer.network

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.serialization.Serializable

@Serializable
data class FindCustomerResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Customer? = null,
)
