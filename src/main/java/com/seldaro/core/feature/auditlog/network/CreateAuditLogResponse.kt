/*
 * Holds the reply to creating an audit log, decoded from JSON with kotlinx.serialization.
 */
package com.seldaro.core.feature.auditlog.network

import com.seldaro.core.feature.auditlog.model.AuditLog
import kotlinx.serialization.Serializable

/**
 * The defaults let absent fields decode as empty strings, and an absent payload as null.
 */
@Serializable
data class CreateAuditLogResponse(
    val status: String = "",
    val message: String = "",
    val event : String = "",
    val payload: AuditLog? = null
)
