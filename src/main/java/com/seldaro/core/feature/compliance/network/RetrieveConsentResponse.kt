/*
 * Serializable consent lookup reply; absent fields decode to their defaults, so a missing payload
 * becomes an empty list.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.ConsentRecord
import kotlinx.serialization.Serializable

@Serializable
data class RetrieveConsentResponse(
    val status: String = "",
    val message: String = "",
    val payload: List<ConsentRecord> = emptyList()
)
