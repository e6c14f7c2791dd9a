/*
 * Serializable envelope for one AppBuildConfig, where a missing payload decodes as null and a
 * missing status or message as an empty string.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppBuildConfig
import kotlinx.serialization.Serializable

@Serializable
data class AppBuildConfigResponse(
    val status: String = "",
    val message: String = "",
    val payload: AppBuildConfig? = null,
)
