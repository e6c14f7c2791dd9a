/*
 * Carries a status, a message and at most one AppRelease; a missing payload key decodes as null.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppRelease
import kotlinx.serialization.Serializable

@Serializable
data class AppReleaseResponse(
    val status: String = "",
    val message: String = "",
    val payload: AppRelease? = null
)
