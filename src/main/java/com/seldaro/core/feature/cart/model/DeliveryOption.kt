/*
 * Serializable delivery choice tying user, business, store and banner ids to an address.
 */
package com.seldaro.core.feature.cart.model

import com.seldaro.core.feature.address.model.Address
import kotlinx.serialization.Serializable

/**
 * Defaults on every field let decoding omit any key.
 */
@Serializable
data class DeliveryOption(
    val userId: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val selectedBannerBusinessId: String = "",
    val addressId: String = "",
    val address: Address? = null,
    val isDelivery: Int = 0
)
