/*
 * Response envelope; every field has a default, so decoding tolerates absent keys, and a missing
 * payload leaves it null.
 */
package com.seldaro.core.feature.employee.network

import com.seldaro.core.feature.customer.model.Customer
import kotlinx.serialization.Serializable

@Serializable
data class FindEmployeeResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: Customer? = null
)
