/*
 * Decodes a reply envelope of status, message and event strings whose payload is a list of
 * TaxRate; when payload is absent it decodes as an empty list.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.TaxRate
import kotlinx.serialization.Serializable

@Serializable
internal data class TaxRatesResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<TaxRate> = emptyList(),
)
