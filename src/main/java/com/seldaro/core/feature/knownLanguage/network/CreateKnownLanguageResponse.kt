/*
 * Serializable reply carrying a status, a message and an optional language.
 */
package com.seldaro.core.feature.knownLanguage.network

import com.seldaro.core.feature.knownLanguage.model.KnownLanguage
import kotlinx.serialization.Serializable

@Serializable
data class CreateKnownLanguageResponse(
    val status: String = "",
    val message: String = "",
    val payload: KnownLanguage? = null
)
