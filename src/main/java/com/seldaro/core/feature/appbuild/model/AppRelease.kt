/*
 * Describes one app build release as a serializable value, covering platform, version numbers,
 * progress status, links, timing and any failure text.
 */
package com.seldaro.core.feature.appbuild.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any field missing from the input, and a bare
 * instance is a queued Android direct-download release with zero version numbers.
 */
@Serializable
data class AppRelease(
    val buildConfigId: String = "",
    val businessId: String = "",
    val platform: AppPlatform = AppPlatform.ANDROID,
    val versionName: String = "",
    val versionCode: Int = 0,
    val buildNumber: Int = 0,
    val status: AppReleaseStatus = AppReleaseStatus.QUEUED,
    val downloadUrl: String = "",
    val storeUrl: String = "",
    val releaseNotes: String = "",
    val startedAt: String = "",
    val completedAt: String = "",
    val distributionChannel: DistributionChannel = DistributionChannel.DIRECT_DOWNLOAD,
    val errorMessage: String = "",
    val triggeredBy: String = "",
) : BaseDataClass()
