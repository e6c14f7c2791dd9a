/*
 * A kotlinx-serializable body carrying four strings: a business, a session, a pair and the
 * unmatchedBy value.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class UnmatchRequest(
    val businessId: String,
    val sessionId: String,
    val pairId: String,
    val unmatchedBy: String
)
