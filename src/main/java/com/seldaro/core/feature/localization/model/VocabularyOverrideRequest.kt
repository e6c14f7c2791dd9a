/*
 * Serializable request holding a business ID, locale and string-to-string term map; fields missing
 * from input decode to their defaults.
 */
package com.seldaro.core.feature.localization.model

import kotlinx.serialization.Serializable

@Serializable
data class VocabularyOverrideRequest(
    val businessId: String = "",
    val locale: String = "en",
    val terms: Map<String, String> = emptyMap(),
)
