/*
 * Serializable runtime status record; every property has a default, so decoding tolerates missing
 * keys, with state becoming absent.
 */
package com.seldaro.ai.training

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only devOverride and verifiedAt use snake_case keys; other keys match the property names.
 */
@Serializable
data class RuntimeInfo(
    val state: String = "absent",
    val profile: String? = null,
    val uv: String? = null,
    val python: String? = null,
    val trainer: String? = null,
    val protocol: Int? = null,
    val spec: SpecVersionInfo? = null,
    val packages: Map<String, String> = emptyMap(),
    @SerialName("dev_override") val devOverride: Boolean = false,
    @SerialName("verified_at") val verifiedAt: String? = null,
)
