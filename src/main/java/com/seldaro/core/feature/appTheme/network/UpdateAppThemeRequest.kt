/*
 * Serializable body with one required id; it has no default, so decoding fails without it.
 */
package com.seldaro.core.feature.appTheme.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateAppThemeRequest(
    val id: String
)
