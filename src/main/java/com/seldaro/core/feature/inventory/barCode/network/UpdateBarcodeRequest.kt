/*
 * Holds a barcode value with the ids of the business, store, user, product and inventory entry it
 * applies to; every field defaults to an empty string.
 */
package com.seldaro.core.feature.inventory.barCode.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateBarcodeRequest(
    val id: String = "",
    val businessId: String = "",
    val storeId: String = "",
    val userId: String = "",
    val productId: String = "",
    val inventoryId: String = "",
    val barCode: String = ""
)
