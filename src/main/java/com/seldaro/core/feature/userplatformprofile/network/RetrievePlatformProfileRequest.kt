/*
 * Serializable request carrying one app id, which defaults to empty when absent.
 */
package com.seldaro.core.feature.userplatformprofile.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrievePlatformProfileRequest(
    val appId: String = ""
)
