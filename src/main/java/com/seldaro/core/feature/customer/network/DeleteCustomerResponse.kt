/*
 * Serializable customer-deletion reply with no payload; missing keys decode as empty strings.
 */
package com.seldaro.core.feature.customer.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteCustomerResponse(
    val status: String = "",
    val message: String = "",
    val event: String = ""
)
