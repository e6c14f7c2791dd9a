/*
 * Serializable record of one currency pair's exchange rate, carrying mid, bid and ask values plus
 * date, source and rate type.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * An instance built without arguments has an empty counter currency and zero rates, but still
 * defaults to base "INR", source "RBI" and type "SPOT".
 */
@Serializable
data class FxRate(
    val baseCurrency: String = "INR",
    val counterCurrency: String = "",
    val rate: Double = 0.0,
    val rateDate: String = "",
    val source: String = "RBI",
    val rateType: String = "SPOT",
    val bidRate: Double = 0.0,
    val askRate: Double = 0.0,
    val isActive: Boolean = true

): BaseDataClass()
