/*
 * Same envelope, carrying a reconciliation session as its payload. Decoding fails if any of the
 * three strings is missing, while a missing payload just becomes null.
 */
package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.ReconciliationSession
import kotlinx.serialization.Serializable

@Serializable
data class ReconciliationSessionResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: ReconciliationSession? = null
)
