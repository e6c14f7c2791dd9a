/*
 * Serializable request body asking for a build of one config, for one business, on the given
 * platforms.
 */
package com.seldaro.core.feature.appbuild.network

import com.seldaro.core.feature.appbuild.model.AppPlatform
import com.seldaro.core.feature.appbuild.model.DistributionChannel
import kotlinx.serialization.Serializable

@Serializable
data class TriggerBuildRequest(
    val buildConfigId: String,
    val businessId: String,
    val platforms: List<AppPlatform>,
    val releaseNotes: String = "",
    val distributionChannel: DistributionChannel = DistributionChannel.DIRECT_DOWNLOAD
)
