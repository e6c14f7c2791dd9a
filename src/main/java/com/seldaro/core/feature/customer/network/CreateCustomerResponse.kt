/*
 * Serializable reply to customer creation; every field has a default, so missing keys decode to
 * empty strings or a null payload.
 */
package com.seldaro.core.feature.customer.network

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.serialization.Serializable

@Serializable
data class CreateCustomerResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Customer? = null
)
