package com.seldaro.core.update

import kotlinx.serialization.Serializable

/**
 * A force-update signal: the minimum required version, the running version, where to get the
 * update and the message to show.
 */
@Serializable
data class ForceUpdate(
    val minVersion: String,
    val currentVersion: String,
    val storeUrl: String,
    val message: String = "A new version is required to continue.",
)
