/*
 * Holds product and inventory identifier strings as a kotlinx-serializable request body.
 */
package com.seldaro.core.feature.inventory.barCode.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBarcodeRequest(

    val productId: String = "",
    val inventoryId: String = ""
)
