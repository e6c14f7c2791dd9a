/*
 * Serializable holder keeping all cart item ids in one string value.
 */
package com.seldaro.core.feature.cart.model

import kotlinx.serialization.Serializable

@Serializable
data class CartStoreObject(

    val cartItemIds: String = ""
)
