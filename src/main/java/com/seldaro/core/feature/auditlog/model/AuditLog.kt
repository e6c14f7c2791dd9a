package com.seldaro.core.feature.auditlog.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/** One recorded audit entry: who did which action to which entity, and when. */
@Serializable
data class AuditLog(
    val businessId: String = "",
    val userId: String = "",
    val userName: String = "",
    val action: String = "",
    val entityType: String = "",
    val entityId: String = "",
    val entityName: String = "",
    val changes: String = "",
    val ipAddress: String = "",
    val userAgent: String = "",
    val metadata: String = "",
) : BaseDataClass()
