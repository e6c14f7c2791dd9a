/*
 * Holds the base path for warehouse transfer-order requests and the action names for those
 * requests, such as list, ship or cancel.
 */
package com.seldaro.core.feature.inventory.transferOrder.event

class TransferOrderEvent private constructor() {
    companion object {
        const val api = "/api/warehouse/transfer-order/"

        const val list      = "list"
        const val create    = "create"
        /**
         * Named retrieve, but the value it holds is get.
         */
        const val retrieve  = "get"
        const val update    = "update"
        const val delete    = "delete"
        const val ship      = "ship"
        const val receive   = "receive"
        const val cancel    = "cancel"
    }
}
