/*
 * Request body for creating a store's tax configuration; only businessId, storeId and taxType are
 * required, and the rest default to empty, zero or false.
 */
package com.seldaro.core.feature.tax.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateTaxConfigRequest(
    val businessId: String,
    val storeId: String,
    val taxType: String,
    val taxIdNumber: String = "",
    val defaultTaxRate: Double = 0.0,
    val isTaxInclusive: Boolean = false,
    val taxComponents: List<TaxComponentRequest> = emptyList(),
)
