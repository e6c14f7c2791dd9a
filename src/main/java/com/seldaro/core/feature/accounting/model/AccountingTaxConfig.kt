/*
 * Holds one tax setting (type, jurisdiction, rate, inclusiveness, codes, threshold and effective
 * period) as an immutable, serializable value.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional when
 * decoding. Only effectiveTo is nullable, and it defaults to null.
 */
@Serializable
data class AccountingTaxConfig(
    val taxType: com.seldaro.core.feature.accounting.model.TaxType = com.seldaro.core.feature.accounting.model.TaxType.GST,
    val jurisdiction: String = "IN",
    val rate: Double = 0.0,
    val isInclusive: Boolean = false,
    val hsnSacCode: String = "",
    val tdsSection: String = "",
    val threshold: Double = 0.0,
    val effectiveFrom: String = "",
    val effectiveTo: String? = null,
    val metadata: Map<String, String> = emptyMap(),
) : BaseDataClass()
