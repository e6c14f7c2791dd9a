/*
 * Serializable request body pairing a name with an id; neither has a default, so both must be
 * supplied.
 */
package com.seldaro.core.feature.knownLanguage.network

import kotlinx.serialization.Serializable

@Serializable
data class UpdateKnownLanguageRequest(
    val name: String,
    val id: String,
)
