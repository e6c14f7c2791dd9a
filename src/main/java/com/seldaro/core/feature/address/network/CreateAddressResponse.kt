/*
 * Serializable reply to address creation; defaults let a body missing any key decode, with payload
 * left null.
 */
package com.seldaro.core.feature.address.network

import com.seldaro.core.feature.address.model.Address
import kotlinx.serialization.Serializable

@Serializable
data class CreateAddressResponse(
    val status: String = "",
    val message: String = "",
    val payload: Address? = null
)
