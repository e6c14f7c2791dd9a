/*
 * Serializable forecast record for one business: a method with string parameters, an accuracy
 * score, an optional training time and a list of forecast points.
 */
package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional when
 * decoding, and the class can be built with no arguments.
 */
@Serializable
data class AccountingForecastModel(
    val businessId: String = "",
    val name: String = "",
    val method: String = "LINEAR",
    val parameters: Map<String, String> = emptyMap(),
    val accuracy: Double = 0.0,
    val lastTrainedAt: String? = null,
    val forecastData: List<AccountingForecastDataPoint> = emptyList()
) : BaseDataClass()
