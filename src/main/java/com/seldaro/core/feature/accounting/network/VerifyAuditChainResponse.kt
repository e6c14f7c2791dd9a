/*
 * Serializable reply to an audit chain check, carrying status, message and event text alongside
 * the verdict.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class VerifyAuditChainResponse(
    val status: String,
    val message: String,
    val event: String,
    val isValid: Boolean = true,
    val brokenAt: String? = null,
    val expectedHash: String? = null,
    val actualHash: String? = null
)
