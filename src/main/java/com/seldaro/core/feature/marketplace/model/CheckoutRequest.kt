/*
 * Holds a serializable checkout payload whose fields all default, so absent keys still decode.
 */
package com.seldaro.core.feature.marketplace.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckoutRequest(
    val shippingAddressId: String = "",
    val paymentMethod: String = "",
    val notes: String = ""
)
