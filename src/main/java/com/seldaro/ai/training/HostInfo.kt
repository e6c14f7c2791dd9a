/*
 * Serializable host description whose fields all default to null, so absent JSON keys decode as
 * null; the key platform_verification fills platformVerification.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HostInfo(
    val name: String? = null,
    val os: String? = null,
    val arch: String? = null,
    val distro: String? = null,
    @SerialName("platform_verification") val platformVerification: String? = null
)
