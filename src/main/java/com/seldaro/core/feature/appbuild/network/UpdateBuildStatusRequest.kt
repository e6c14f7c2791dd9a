/*
 * Serializable payload reporting a release's build status; the URLs, error message and CI key
 * default to empty strings.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppReleaseStatus
import kotlinx.serialization.Serializable

@Serializable
data class UpdateBuildStatusRequest(
    val releaseId: String,
    val status: AppReleaseStatus,
    val downloadUrl: String = "",
    val storeUrl: String = "",
    val errorMessage: String = "",
    val ciApiKey: String = "",
)
