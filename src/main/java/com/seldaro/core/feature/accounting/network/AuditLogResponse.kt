package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AuditLogEntry
import kotlinx.serialization.Serializable

/**
 * Response wrapper for audit log list endpoints.
 */
@Serializable
data class AuditLogResponse(
    val status: String,
    val message: String,
    val event: String,
    val payload: List<AuditLogEntry> = emptyList(),
    val totalCount: Long = 0L,
    val page: Int = 0,
    val limit: Int = 100
)
