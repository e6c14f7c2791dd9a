package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.TaxType
import kotlinx.serialization.Serializable

/**
 * Read-tax-rates request. Optional taxType/category filter;
 * jurisdiction defaults to "IN".
 */
@Serializable
data class GetTaxRatesRequest(
    val taxType: TaxType? = null,
    val jurisdiction: String = "IN",
    val category: String = "",
    val effectiveDate: String = "",
)
