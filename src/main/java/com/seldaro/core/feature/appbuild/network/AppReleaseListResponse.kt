/*
 * Carries a status, a message and a list of AppRelease records; every field has a default, so
 * absent keys decode as empty.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppRelease
import kotlinx.serialization.Serializable

@Serializable
data class AppReleaseListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<AppRelease> = emptyList()
)
