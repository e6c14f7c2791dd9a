/*
 * Serializable search suggestion record; every field has a default, so payloads missing keys still
 * decode.
 */
package com.seldaro.core.feature.search.model

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionItem(
    val text: String = "",
    val type: String = "PRODUCT",
    val entityId: String = "",
    val imageUrl: String = "",
    val matchScore: Double = 0.0
)
