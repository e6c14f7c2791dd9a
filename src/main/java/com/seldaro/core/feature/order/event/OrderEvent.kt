/*
 * Holds constant order strings, an API path prefix plus event names; the private constructor
 * prevents instances.
 */
package com.seldaro.core.feature.order.event

class OrderEvent private constructor() {
    companion object {
        const val api = "/api/order/"
        const val create = "CREATE_ORDER"
        const val retrieve = "RETRIEVE_ORDER"
        const val update = "UPDATE_ORDER"
        const val delete = "DELETE_ORDER"
        const val retrieveItems = "RETRIEVE_ORDER_ITEMS"
    }
}
