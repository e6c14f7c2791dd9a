/*
 * Holds a business configuration update as a kotlinx-serializable payload: three required IDs,
 * plus optional currency and three colour strings.
 */
package com.seldaro.core.feature.businessConfig.network

import com.seldaro.core.feature.currency.model.Currency
import kotlinx.serialization.Serializable

/**
 * Fields left at their null default are left out of encoded JSON unless the Json instance enables
 * encodeDefaults.
 */
@Serializable
data class UpdateBusinessConfigRequest(
    val id: String,
    val userId: String,
    val businessId: String,
    val currency: Currency? = null,
    val primaryColor: String? = null,
    val secondaryColor: String? = null,
    val tertiaryColor: String? = null
)
