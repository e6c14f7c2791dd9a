package com.seldaro.ai.policy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One decoded line of the audit NDJSON stream. Every field defaults to an
 * empty string when absent.
 */
@Serializable
data class AuditLogEntry(
    @SerialName("_id") val id: String = "",
    val action: String = "",
    val userName: String = "",
    val userId: String = "",
    val entityType: String = "",
    val entityName: String = "",
    val createdAt: String = "",
    val metadata: String = "",
) {
    /** Actor display: user name, then id, then the system fallback. */
    val actor: String
        get() = userName.ifBlank { userId.ifBlank { "system" } }
}
