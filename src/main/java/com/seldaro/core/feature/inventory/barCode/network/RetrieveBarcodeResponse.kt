/*
 * Holds a status, a message and a BarCode list; absent fields decode to empty defaults.
 */
package com.seldaro.core.feature.inventory.barCode.network

import com.seldaro.core.feature.inventory.barCode.model.BarCode
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveBarcodeResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<BarCode> = listOf()
)
