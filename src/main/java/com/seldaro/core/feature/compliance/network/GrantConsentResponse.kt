/*
 * Serializable reply to a consent grant with status and message strings and a ConsentRecord
 * payload that defaults to null when the field is missing.
 */
package com.seldaro.core.feature.compliance.network

import com.seldaro.core.feature.compliance.model.ConsentRecord
import kotlinx.serialization.Serializable

@Serializable
data class GrantConsentResponse(
    val status: String = "",
    val message: String = "",
    val payload: ConsentRecord? = null
)
