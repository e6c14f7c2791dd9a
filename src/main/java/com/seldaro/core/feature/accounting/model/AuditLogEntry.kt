package com.seldaro.core.feature.accounting.model

import com.seldaro.core.extension.BaseDataClass
import kotlinx.serialization.Serializable

/** Immutable audit log entry; hash and prevHash link entries into a hash chain. */
@Serializable
data class AuditLogEntry(
    val businessId: String = "",
    val entityType: String = "",
    val entityId: String = "",
    val action: AuditAction = AuditAction.CREATE,
    val userId: String = "",
    val ipAddress: String = "",
    val userAgent: String = "",
    val beforeState: String? = null,
    val afterState: String? = null,
    val hash: String = "",
    val prevHash: String = "",
    val metadata: Map<String, String> = emptyMap(),
) : BaseDataClass()
