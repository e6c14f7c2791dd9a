/*
 * Single-label envelope shaped like the list response; payload stays null when the decoded body
 * omits it.
 */
package com.seldaro.core.feature.shipping.carrier.network

import com.seldaro.core.feature.shipping.carrier.model.ShippingLabel
import kotlinx.serialization.Serializable

@Serializable
data class LabelResponse(
    val status: String = "",
    val message: String = "",
    val payload: ShippingLabel? = null,
)
