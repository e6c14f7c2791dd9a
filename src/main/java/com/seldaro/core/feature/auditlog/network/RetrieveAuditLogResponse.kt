/*
 * Models one paged reply carrying AuditLog entries.
 */
package com.seldaro.core.feature.auditlog.network

import com.seldaro.core.feature.auditlog.model.AuditLog
import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode replies missing any field; limit falls back to 50.
 */
@Serializable
data class RetrieveAuditLogResponse(
    val status: String = "",
    val message: String = "",
    val event: String = "",
    val payload: List<AuditLog> = emptyList(),
    val page: Int = 0,
    val limit: Int = 50,
    val total: Long = 0,
    val hasMore: Boolean = false
)
