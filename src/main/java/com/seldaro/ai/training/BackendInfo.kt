/*
 * Serializable record of one backend's availability, with optional verified flag, profile and
 * reason.
 */
package com.seldaro.ai.training

import kotlinx.serialization.Serializable

@Serializable
data class BackendInfo(
    val id: String,
    val available: Boolean,
    val verified: Boolean? = null,
    val profile: String? = null,
    val reason: String? = null,
)
