/*
 * Serializable request body for looking up a customer by mobile number and dial code within a
 * business.
 */
package com.seldaro.core.feature.customer.network

import kotlinx.serialization.Serializable

@Serializable
data class FindCustomerRequest(
    val mobile: String,
    val dialCode: String,
    val businessId: String,
    val storeId: String = "",
)
