/*
 * Declares creating and retrieving audit log entries, each with a request object and a callback
 * that may receive null.
 */
package com.seldaro.commerce.feature.auditlog.network

import com.seldaro.core.feature.auditlog.network.CreateAuditLogRequest
import com.seldaro.core.feature.auditlog.network.CreateAuditLogResponse
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogRequest
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogResponse

/** Network contract for the audit-log service. */
interface IAuditLogNetwork {
    fun create(request: CreateAuditLogRequest, onResult: (CreateAuditLogResponse?) -> Unit)
    /**
     * Retrieval has its own response type, separate from the create reply.
     */
    fun retrieve(request: RetrieveAuditLogRequest, onResult: (RetrieveAuditLogResponse?) -> Unit)
}
