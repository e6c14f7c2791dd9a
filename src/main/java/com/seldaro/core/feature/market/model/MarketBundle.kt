/*
 * Every field of this serializable bundle has a default, so kotlinx.serialization can decode a
 * payload that leaves out any key.
 */
package com.seldaro.core.feature.market.model

import com.seldaro.core.feature.subscription.model.PlanPrice
import com.seldaro.core.feature.tax.model.TaxComponent
import kotlinx.serialization.Serializable

/**
 * Bulk bootstrap payload bundling strings, prices, currency rates, tax
 * components and entitlements for one market.
 */
@Serializable
data class MarketBundle(
    val schemaVersion: Int = SCHEMA_VERSION,
    val bundleVersion: String = "",
    val cacheEpoch: Long = 0,
    val market: MarketContext = MarketContext(),
    val strings: Map<String, String> = emptyMap(),
    val prices: List<PlanPrice> = emptyList(),
    val currencyRates: Map<String, Double> = emptyMap(),
    val taxComponents: List<TaxComponent> = emptyList(),
    val entitlements: List<String> = emptyList(),
) {
    companion object {
        /**
         * This is the default for schemaVersion, so a decoded payload that lacks that key reports
         * version 1 rather than zero.
         */
        const val SCHEMA_VERSION = 1
    }
}
