/*
 * Serializable parameters for retrieving one page of a business's audit log entries.
 */
package com.seldaro.core.feature.auditlog.network

import kotlinx.serialization.Serializable

/**
 * Only businessId is required; the filters default to empty strings, and paging defaults to page 0
 * with limit 50.
 */
@Serializable
data class RetrieveAuditLogRequest(
    val businessId: String,
    val userId: String = "",
    val action: String = "",
    val entityType: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val page: Int = 0,
    val limit: Int = 50,
)
