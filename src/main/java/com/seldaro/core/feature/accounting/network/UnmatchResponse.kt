/*
 * A kotlinx-serializable reply holding three strings and an optional MatchResult payload, which
 * decodes as null when that field is absent.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.MatchResult
import kotlinx.serialization.Serializable

@Serializable
data class UnmatchResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: MatchResult? = null
)
