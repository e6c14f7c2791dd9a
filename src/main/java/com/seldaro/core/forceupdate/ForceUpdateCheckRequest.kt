/*
 * Serializable body carrying the client platform and its current version string.
 */
package com.seldaro.core.forceupdate

import kotlinx.serialization.Serializable

@Serializable
data class ForceUpdateCheckRequest(
    val platform: String,
    val currentVersion: String,
)
