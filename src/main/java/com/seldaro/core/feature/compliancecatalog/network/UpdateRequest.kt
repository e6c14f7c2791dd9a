/*
 * Serializable request body with optional status and retention, each defaulting to null.
 */
package com.seldaro.core.feature.compliancecatalog.network

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateRequest(
    val status: String? = null,
    val retention: String? = null
)
