/*
 * Carries a status string and a list of feature flags; missing fields decode as empty.
 */
package com.seldaro.ai.auth

import kotlinx.serialization.Serializable

@Serializable
data class FeatureCatalogListPayload(
    val status: String = "",
    val payload: List<FeatureCatalogFlag> = emptyList(),
)
