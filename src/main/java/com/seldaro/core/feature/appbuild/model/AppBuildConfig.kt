/*
 * Holds the settings for one app build of a business's store (identity, brand images and colours,
 * target platforms, app type, links, version, publish and soft-delete flags) as one
 * kotlinx-serializable value with no behaviour of its own.
 */
package com.seldaro.core.feature.appbuild.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so the class can be built with no arguments, and
 * kotlinx.serialization fills any key missing from decoded input with these defaults; colours are
 * hex strings, and the soft-delete flag is an Int starting at 0.
 */
@Serializable
data class AppBuildConfig(
    val businessId: String = "",
    val storeId: String = "",

    // ── App Identity ──────────────────────────────────────────────────────
    val appName: String = "",
    val tagline: String = "",
    val bundleId: String = "",          // e.g. com.acme.shop
    val packageName: String = "",       // Android package name

    // ── Brand Assets ──────────────────────────────────────────────────────
    val appIconUrl: String = "",
    val splashImageUrl: String = "",    // Splash/launch screen image
    val splashBgColor: String = "#FFFFFF",
    val primaryColor: String = "#6200EE",
    val secondaryColor: String = "#03DAC6",

    // ── Target & Distribution ─────────────────────────────────────────────
    val targetPlatforms: List<AppPlatform> = listOf(AppPlatform.ANDROID, AppPlatform.IOS),
    val appType: AppBuildAppType = AppBuildAppType.CUSTOMER,
    val domainUrl: String = "",
    val deepLinkScheme: String = "",    // e.g. myapp://

    // ── Versioning ────────────────────────────────────────────────────────
    val versionName: String = "1.0.0",
    val versionCode: Int = 1,
    val isPublished: Boolean = false,

    // ── Soft Delete ───────────────────────────────────────────────────────
    val isDeleted: Int = 0,
) : BaseDataClass()
