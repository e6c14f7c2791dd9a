/*
 * String constants for audit-log calls: an API path, two action names and a list key; the private
 * constructor blocks outside instantiation.
 */
package com.seldaro.core.feature.auditlog.event

class AuditLogEvent private constructor() {
    companion object {
        const val api = "/api/audit-log/";
        const val create = "CREATE_AUDIT_LOG";
        const val retrieve = "RETRIEVE_AUDIT_LOG";
        const val list = "list";
    }
}
