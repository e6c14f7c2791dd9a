/*
 * Serializable lookup payload pairing a pin code with its country; neither field has a default.
 */
package com.seldaro.core.feature.address.network

import kotlinx.serialization.Serializable

@Serializable
data class FindZipCodeRequest(
    val pinCode: String,
    val country: String
)
