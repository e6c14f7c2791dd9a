package com.seldaro.core.feature.appbuild.model

import kotlinx.serialization.Serializable

/**
 * Defines the available distribution channels for published builds.
 */
@Serializable
enum class DistributionChannel {
    /** Direct download */
    DIRECT_DOWNLOAD,
    /** Google Play Store listing */
    PLAY_STORE,
    /** Apple App Store listing */
    APP_STORE,
    /** Web deployment */
    WEB_DEPLOY
}
