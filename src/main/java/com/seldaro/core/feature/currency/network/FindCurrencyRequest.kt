package com.seldaro.core.feature.currency.network

import kotlinx.serialization.Serializable

/**
 * Network Models for Currency Feature
 */

@Serializable
data class FindCurrencyRequest(
    val id: String = "",
)
