/*
 * Decoded reply with status, message and a KnownLanguage list; every field has a default, so
 * absent JSON keys decode to empty values.
 */
package com.seldaro.core.feature.knownLanguage.network

import com.seldaro.core.feature.knownLanguage.model.KnownLanguage
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveKnownLanguageResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<KnownLanguage> = listOf(),
)
