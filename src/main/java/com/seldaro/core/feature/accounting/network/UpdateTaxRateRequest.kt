/*
 * Serializable request body for updating a tax rate by id, holding an overall rate, optional
 * component rates and an effective date range.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.TaxType
import kotlinx.serialization.Serializable

/**
 * Component rates default to null and effectiveTo to an empty string, so callers may leave them
 * out.
 */
@Serializable
data class UpdateTaxRateRequest(
    val id: String,
    val taxType: TaxType,
    val jurisdiction: String,
    val category: String,
    val rate: Double,
    val cgstRate: Double? = null,
    val sgstRate: Double? = null,
    val igstRate: Double? = null,
    val cessRate: Double? = null,
    val effectiveFrom: String,
    val effectiveTo: String = ""
)
