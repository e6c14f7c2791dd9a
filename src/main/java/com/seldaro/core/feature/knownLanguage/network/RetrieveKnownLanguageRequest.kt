/*
 * Serializable request body with one required business identifier and no default.
 */
package com.seldaro.core.feature.knownLanguage.network

import kotlinx.serialization.Serializable

@Serializable
data class RetrieveKnownLanguageRequest(
    val businessId: String,
)
