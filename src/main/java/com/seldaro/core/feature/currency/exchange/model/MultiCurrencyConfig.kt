/*
 * Serializable value holding a business's multi-currency settings, with a factory that, unlike the
 * constructor, requires the business and base currency to be given explicitly.
 */
package com.seldaro.core.feature.currency.exchange.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any field still decodes, getting empty strings, no
 * enabled currencies, auto-update off and daily frequency.
 */
@Serializable
data class MultiCurrencyConfig(
    val businessId: String = "",
    val baseCurrency: String = "",
    val enabledCurrencies: List<String> = emptyList(),
    val autoUpdate: Boolean = false,
    val updateFrequency: String = "daily"
) : BaseDataClass() {

    companion object {
        fun create(
            businessId: String,
            baseCurrency: String,
            enabledCurrencies: List<String> = emptyList(),
            autoUpdate: Boolean = false,
            updateFrequency: String = "daily"
        ): MultiCurrencyConfig {
            return MultiCurrencyConfig(
                businessId = businessId,
                baseCurrency = baseCurrency,
                enabledCurrencies = enabledCurrencies,
                autoUpdate = autoUpdate,
                updateFrequency = updateFrequency
            )
        }
    }
}
