/*
 * Serializable envelope with status, message and a list of AppBuildConfig, where the defaults let
 * missing keys decode as empty values.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppBuildConfig
import kotlinx.serialization.Serializable

@Serializable
data class AppBuildConfigListResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<AppBuildConfig> = emptyList(),
)
