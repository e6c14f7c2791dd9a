/*
 * Serializable request for a build config's releases within one business, optionally filtered by
 * platform.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppPlatform
import kotlinx.serialization.Serializable

/**
 * Callers may leave platform null and omit limit, which then defaults to 20.
 */
@Serializable
data class GetReleasesRequest(
    val buildConfigId: String,
    val businessId: String,
    val platform: AppPlatform? = null,
    val limit: Int = 20
)
