/*
 * Holds the payload for updating one app build configuration, serialized with
 * kotlinx.serialization; only id and businessId must be given.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppBuildAppType
import com.seldaro.core.feature.appbuild.model.AppPlatform
import kotlinx.serialization.Serializable

/**
 * Fields left at their defaults (empty strings, no platforms, CUSTOMER) are left out of encoded
 * output unless the serializer format enables encodeDefaults.
 */
@Serializable
data class UpdateAppBuildConfigRequest(
    val id: String,
    val businessId: String,
    val appName: String = "",
    val tagline: String = "",
    val bundleId: String = "",
    val packageName: String = "",
    val appIconUrl: String = "",
    val splashImageUrl: String = "",
    val splashBgColor: String = "",
    val primaryColor: String = "",
    val secondaryColor: String = "",
    val targetPlatforms: List<AppPlatform> = emptyList(),
    val appType: AppBuildAppType = AppBuildAppType.CUSTOMER,
    val domainUrl: String = "",
    val deepLinkScheme: String = "",
)
