/*
 * Serializable request naming the business whose app theme to fetch; businessId has no default, so
 * JSON without it fails to decode.
 */
package com.seldaro.core.feature.appTheme.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAppThemeRequest(
    val businessId: String
)
