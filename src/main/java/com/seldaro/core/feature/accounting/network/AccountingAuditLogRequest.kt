package com.seldaro.core.feature.accounting.network

import com.seldaro.core.feature.accounting.model.AuditAction
import kotlinx.serialization.Serializable

/** Request body for fetching accounting audit logs. */
@Serializable
data class AccountingAuditLogRequest(
    val businessId: String,
    val entityType: String = "",
    val entityId: String = "",
    val action: AuditAction? = null,
    val userId: String = "",
    val dateFrom: String = "",
    val dateTo: String = "",
    val page: Int = 0,
    val limit: Int = 100
)
