/*
 * Serializable reply pairing a status string with an optional Localization, null when absent.
 */
package com.seldaro.core.feature.auth.network

import com.seldaro.core.feature.locale.Localization
import kotlinx.serialization.Serializable

@Serializable
data class LanguageResponse(
    val status: String = "",
    val payload: Localization? = null
)
