/*
 * Holds a barcode update reply as status and message strings plus a BarCode payload, which stays
 * null when the reply carries none.
 */
package com.seldaro.core.feature.inventory.barCode.network

import com.seldaro.core.feature.inventory.barCode.model.BarCode
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBarcodeResponse(
    val status: String = "",
    val message: String = "",
    val payload: BarCode? = null
)
