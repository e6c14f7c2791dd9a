/*
 * Serializable response with status, message and event strings, plus a MatchResult payload that
 * decodes to null when the field is missing.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.MatchResult
import kotlinx.serialization.Serializable

@Serializable
data class AutoMatchResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: MatchResult? = null
)
