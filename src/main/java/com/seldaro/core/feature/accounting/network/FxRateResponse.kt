/*
 * Models a serialized server reply with status strings and an optional FxRate payload, null when
 * absent.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.FxRate
import kotlinx.serialization.Serializable

@Serializable
data class FxRateResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: FxRate? = null,
)
