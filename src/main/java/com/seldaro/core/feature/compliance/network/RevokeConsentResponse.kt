/*
 * Serializable reply to a consent revocation; status and message default to empty strings, and
 * payload stays null when the reply omits its ConsentRecord.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.ConsentRecord
import kotlinx.serialization.Serializable

@Serializable
data class RevokeConsentResponse(
    val status: String = "",
    val message: String = "",
    val payload: ConsentRecord? = null
)
