/*
 * Describes a new audit log entry for kotlinx.serialization; callers must supply the business,
 * user, action and entity type.
 */
package com.seldaro.core.feature.auditlog.network

import kotlinx.serialization.Serializable

/**
 * Unset optional fields hold empty strings, never null.
 */
@Serializable
data class CreateAuditLogRequest (
    val businessId: String,
    val userId: String,
    val userName: String = "",
    val action: String,
    val entityType: String,
    val entityId: String = "",
    val entityName: String = "",
    val changes: String = "",
    val ipAddress: String = "",
    val userAgent: String = "",
    val metadata: String = ""
)
