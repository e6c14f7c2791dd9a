/*
 * Serializable request body for creating a site; only slug must be supplied, and the other two
 * fields fall back to defaults.
 */
package com.seldaro.core.feature.hosting.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateSiteRequest(
    val slug: String,
    val displayName: String = "",
    val ownerBusinessId: String = "",
)
