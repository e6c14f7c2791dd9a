/*
 * Carries one e-invoice request as a kotlinx-serializable data class; every field has a default,
 * so decoding a payload that omits fields still succeeds.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Without overrides, documentType is "INV" and reverseCharge is "N"; totalValue and totalTax are
 * stored as passed, not computed from items.
 */
@Serializable
data class EinvoiceRequest(
    val businessId: String = "",
    val voucherId: String = "",
    val gstin: String = "",
    val documentType: String = "INV",
    val documentNumber: String = "",
    val documentDate: String = "",
    val placeOfSupply: String = "",
    val reverseCharge: String = "N",
    val items: List<EinvoiceItem> = emptyList(),
    val totalValue: Double = 0.0,
    val totalTax: Double = 0.0,
) : BaseDataClass()
