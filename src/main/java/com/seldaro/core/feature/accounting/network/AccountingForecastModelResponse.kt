/*
 * Serializable reply with status, message and event, whose optional AccountingForecastModel
 * payload decodes as null when the field is absent.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AccountingForecastModel
import kotlinx.serialization.Serializable

@Serializable
data class AccountingForecastModelResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: AccountingForecastModel? = null,
)
