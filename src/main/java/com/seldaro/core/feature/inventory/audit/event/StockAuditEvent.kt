/*
 * Groups string constants for the inventory audit API: its base path, action names and endpoint
 * segments.
 */
package com.seldaro.core.feature.inventory.audit.event

class StockAuditEvent private constructor() {
    companion object {
        const val api = "/api/inventory/audit/"

        // Actions
        const val create = "CREATE"
        const val retrieve = "RETRIEVE"
        const val update = "CREATE"
        const val delete = "DELETE"

        // endpoints
        const val complete = "complete"
        const val recordCount = "record-count"
        const val apply = "apply"
        const val report = "report"
    }
}
