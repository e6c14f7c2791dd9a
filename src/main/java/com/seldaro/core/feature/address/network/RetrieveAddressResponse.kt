/*
 * Serializable response with status, message and address list; absent fields fall back to SUCCESS,
 * empty message and no addresses.
 */
package com.seldaro.core.feature.address.network

import com.seldaro.core.feature.address.model.Address
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAddressResponse(
    val status: String = "SUCCESS",
    val message: String = "",
    val payload: List<Address> = emptyList()
)
