/*
 * Holds a decoded reply to a known-language update; defaults let replies lacking any key still
 * decode.
 */
package com.seldaro.core.feature.knownLanguage.network

import com.seldaro.core.feature.knownLanguage.model.KnownLanguage
import kotlinx.serialization.Serializable

@Serializable
data class UpdateKnownLanguageResponse(
    val status: String = "",
    val message: String = "",
    val payload: KnownLanguage? = null
)
