package com.seldaro.core.feature.address.network

import kotlinx.serialization.Serializable

/** A pin (zip) code lookup result: the place it names and its coordinates as text. */
@Serializable
data class PinCode(
    val pinCode: String = "",
    val state: String = "",
    val city: String = "",
    val area: String = "",
    val latitude: String? = null,
    val longitude: String? = null,
)
