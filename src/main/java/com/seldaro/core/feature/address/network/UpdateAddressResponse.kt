/*
 * Serializable reply to an address update; every field has a default, and the Address payload may
 * be null.
 */
package com.seldaro.core.feature.address.network

import com.seldaro.core.feature.address.model.Address
import kotlinx.serialization.Serializable

@Serializable
data class UpdateAddressResponse(
    val status: String = "",
    val message: String = "",
    val payload: Address? = null
)
