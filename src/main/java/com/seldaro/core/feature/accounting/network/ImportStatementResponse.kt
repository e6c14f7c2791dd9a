/*
 * Serializable result of a statement import, whose importedCount and errors fall back to 0 and an
 * empty list when the payload omits them.
 */
package com.seldaro.core.feature.accounting.network

import kotlinx.serialization.Serializable

@Serializable
data class ImportStatementResponse(
    val status: String,
    val message: String,
    val event: String,
    val sessionId: String,
    val importedCount: Int = 0,
    val errors: List<String> = emptyList()
)
