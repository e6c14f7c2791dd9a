/*
 * Models the reply to creating an app theme; every field has a default, so JSON missing any key
 * still decodes, and payload is then null.
 */
package com.seldaro.core.feature.appTheme.network

import com.seldaro.core.feature.appTheme.model.AppTheme
import kotlinx.serialization.Serializable

@Serializable
data class CreateAppThemeResponse(
    val status: String = "",
    val message: String = "",
    val payload: AppTheme? = null
)
