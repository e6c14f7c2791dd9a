/*
 * Holds a decoded theme-retrieval response; defaults let absent status, message or payload fields
 * decode as empty values.
 */
package com.seldaro.core.feature.appTheme.network

import com.seldaro.core.feature.appTheme.model.AppTheme
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveAppThemeResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<AppTheme> = emptyList()
)
