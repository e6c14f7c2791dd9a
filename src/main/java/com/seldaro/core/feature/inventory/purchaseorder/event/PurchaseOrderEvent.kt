/*
 * Compile-time constants for purchase-order command names and the API base path, reachable only
 * through the companion.
 */
package com.seldaro.core.feature.inventory.purchaseorder.event

class PurchaseOrderEvent private constructor() {
    companion object {
        // Commands
        const val create = "create"
        /**
         * The wire value is "get", not the constant's name.
         */
        const val retrieve = "get"
        const val update = "update"
        const val delete = "delete"
        const val list = "list"
        const val send = "send"
        const val receive = "receive"
        const val cancel = "cancel"

        // API
        const val api = "/api/inventory/purchase-order/"
    }
}
