/*
 * Request body naming the business, store, user, product and inventory that a barcode value
 * belongs to.
 */
package com.seldaro.core.feature.inventory.barCode.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to an empty string, so a caller may set only some of them.
 */
@Serializable
data class CreateBarcodeRequest(
    @SerialName("businessId")
    val businessId: String = "",
    @SerialName("storeId")
    val storeId: String = "",
    @SerialName("userId")
    val userId: String = "",
    @SerialName("productId")
    val productId: String = "",
    @SerialName("inventoryId")
    val inventoryId: String = "",
    @SerialName("barCode")
    val barCode: String = ""
)
