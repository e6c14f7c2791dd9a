/*
 * Holds one country's market settings (languages, currency, tax regime code, text direction,
 * active flag) as a kotlinx-serializable record extending BaseDataClass.
 */
package com.seldaro.core.feature.market.model

import com.seldaro.core.extension.BaseDataClass
import com.seldaro.core.extension.uniqueId
import kotlinx.serialization.Serializable

/**
 * Each instance built without an id gets a fresh one from uniqueId(); id is the only mutable
 * field.
 */
@Serializable
data class CountryMarketMap(
    override var id: String = uniqueId(),
    val country: String = "",
    val defaultLanguage: String = "en",
    val supportedLanguages: List<String> = emptyList(),
    val currencyCode: String = "USD",
    val taxRegimeCode: String = "",
    val isRtl: Boolean = false,
    val isActive: Boolean = true
) : BaseDataClass()
