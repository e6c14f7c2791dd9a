/*
 * Holds string constants for fulfillment: an API path prefix, plus event names for create,
 * retrieve, update and delete and for the pick, pack, ship and deliver steps.
 */
package com.seldaro.core.feature.fulfillment.event

/**
 * The private constructor blocks instances, so the constants are read only through the companion
 * object.
 */
class FulfillmentEvent private constructor() {
    companion object {
        const val api = "/api/fulfillment/"
        const val create = "CREATE_FULFILLMENT"
        const val retrieve = "RETRIEVE_FULFILLMENT"
        const val update = "UPDATE_FULFILLMENT"
        const val delete = "DELETE_FULFILLMENT"
        const val pick = "PICK_ITEMS"
        const val pack = "PACK_ITEMS"
        const val ship = "SHIP_ORDER"
        const val deliver = "DELIVER_ORDER"
    }
}
