/*
 * Serializable backorder settings for one store product; every field has a default of empty, false
 * or zero, so absent JSON keys decode without error.
 */
package com.seldaro.core.feature.preorder.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateBackorderConfigRequest(
    val businessId: String = "",
    val storeId: String = "",
    val productId: String = "",
    val isEnabled: Boolean = false,
    val maxBackorderQty: Int = 0,
    val estimatedRestockDate: String = "",
    val notifyOnRestock: Boolean = false,
    val productName: String = ""
)
