/*
 * Holds string constants naming the product inventory operations, plus one inventory API path.
 */
package com.seldaro.core.feature.inventory.inventory.event

/**
 * The private constructor stops instances, so callers read the constants through the companion
 * object.
 */
class InventoryEvent private constructor() {
    companion object {
        const val create = "CREATE_PRODUCT_INVENTORY"
        const val update = "UPDATE_PRODUCT_INVENTORY"
        const val update_IMAGE = "UPDATE_PRODUCT_INVENTORY_IMAGE"
        const val retrieve = "RETRIEVE_PRODUCT_INVENTORY"
        const val delete = "DELETE_PRODUCT_INVENTORY"

        const val api = "/api/inventory/store_inventory/"
    }
}
