/*
 * Models the serialized reply to an app theme update, with the theme as optional payload.
 */
package com.seldaro.core.feature.appTheme.network

import com.seldaro.core.feature.appTheme.model.AppTheme
import kotlinx.serialization.Serializable

/**
 * Defaults let a reply that lacks any field still decode.
 */
@Serializable
data class UpdateAppThemeResponse(
    val status: String = "",
    val message: String = "",
    val payload: AppTheme? = null
)
