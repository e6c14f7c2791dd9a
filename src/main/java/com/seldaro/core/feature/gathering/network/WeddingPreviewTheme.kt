/*
 * Serializable trio of color strings, each left empty when its key is missing.
 */
package com.seldaro.core.feature.gathering.network

import kotlinx.serialization.Serializable

@Serializable
data class WeddingPreviewTheme(
    val primaryColor: String = "",
    val secondaryColor: String = "",
    val accentColor: String = ""
)
