/*
 * Carries the serializable request body for creating an app build configuration; only businessId
 * and appName have no default.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppBuildAppType
import com.seldaro.core.feature.appbuild.model.AppPlatform
import kotlinx.serialization.Serializable

/**
 * Every other field defaults, to an empty string or a hex colour such as #FFFFFF, so callers may
 * omit it. When omitted, targetPlatforms covers both Android and iOS, and appType is CUSTOMER.
 */
@Serializable
data class CreateAppBuildConfigRequest(
    val businessId: String,
    val storeId: String             = "",
    val appName: String,
    val tagline: String             = "",
    val bundleId: String            = "",
    val packageName: String         = "",
    val appIconUrl: String          = "",
    val splashImageUrl: String      = "",
    val splashBgColor: String       = "#FFFFFF",
    val primaryColor: String        = "#6200EE",
    val secondaryColor: String      = "#03DAC6",
    val targetPlatforms: List<AppPlatform> = listOf(AppPlatform.ANDROID, AppPlatform.IOS),
    val appType: AppBuildAppType    = AppBuildAppType.CUSTOMER,
    val domainUrl: String           = "",
    val deepLinkScheme: String      = "",
)
