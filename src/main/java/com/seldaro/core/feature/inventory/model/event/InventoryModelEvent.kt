/*
 * Groups string constants for product model operations; the private constructor blocks instances,
 * leaving only the companion values.
 */
package com.seldaro.core.feature.inventory.model.event

class InventoryModelEvent private constructor() {

    companion object {
        /**
         * Path prefix, ending in a slash.
         */
        const val api : String = "api/inventory/model/"

        const val create: String = "CREATE_PRODUCT_MODEL"
        const val retrieve: String = "RETRIEVE_PRODUCT_MODEL"
        const val update: String = "UPDATE_PRODUCT_MODEL"
        const val delete: String = "DELETE_PRODUCT_MODEL"
    }

}
