/*
 * Serializable customer-update reply whose fields all have defaults, so missing keys decode to
 * empty strings or a null customer.
 */
package com.seldaro.core.feature.customer.network

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.serialization.Serializable

@Serializable
data class UpdateCustomerResponse(val status: String = "", val message: String = "", val event: String = "", val payload: Customer? = null)
