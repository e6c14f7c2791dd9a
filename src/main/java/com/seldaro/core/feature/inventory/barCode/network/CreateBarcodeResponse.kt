/*
 * Decoded reply holding status and message strings and an optional BarCode payload.
 */
package com.seldaro.core.feature.inventory.barCode.network

import com.seldaro.core.feature.inventory.barCode.model.BarCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the decoded JSON fall back to empty strings and a null payload.
 */
@Serializable
data class CreateBarcodeResponse(
    @SerialName("status")
    val status: String = "",
    @SerialName("message")
    val message: String = "",
    @SerialName("payload")
    val payload: BarCode? = null
)
