/*
 * Groups string constants for restock alert routes: one shared base path plus action names; the
 * private constructor blocks instantiation.
 */
package com.seldaro.core.feature.inventory.restock.event

class RestockAlertEvent private constructor() {
    companion object {
        const val api = "/api/inventory/restock/"
        const val create = "create"
        const val retrieve = "retrieve"
        const val update = "update"
        const val delete = "delete"
        const val checkAlerts = "check"
    }
}
