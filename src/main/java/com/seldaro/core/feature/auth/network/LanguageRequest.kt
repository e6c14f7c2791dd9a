/*
 * Serializable request body holding one language code, which has no default and so is required.
 */
package com.seldaro.core.feature.auth.network

import kotlinx.serialization.Serializable

@Serializable
data class LanguageRequest(
    val code: String
)
