/*
 * Serializable request body holding only the required language name.
 */
package com.seldaro.core.feature.knownLanguage.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateKnownLanguageRequest(
    val name: String
)
