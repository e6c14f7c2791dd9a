/*
 * Describes an update to a tax configuration, keyed by id and serialized with
 * kotlinx.serialization.
 */
package com.seldaro.core.feature.tax.network

import kotlinx.serialization.Serializable

/**
 * Every field except id defaults to null, so input being decoded may leave those fields out.
 */
@Serializable
data class UpdateTaxConfigRequest(
    val id: String,
    val taxType: String? = null,
    val taxIdNumber: String? = null,
    val defaultTaxRate: Double? = null,
    val isTaxInclusive: Boolean? = null,
    val taxComponents: List<TaxComponentRequest>? = null,
    val isEnabled: Boolean? = null
)
