/*
 * Groups a base API path for units of measure with string codes naming create, delete, update,
 * image-update and retrieve actions.
 */
package com.seldaro.core.feature.inventory.uom.event

/**
 * The private constructor blocks instantiation, so only the companion's constants are used.
 */
class UOMEvent private constructor() {
    companion object {
        const val api            = "/api/inventory/uom/"

        const val create         = "CREATE_PRODUCT_UOM"
        const val delete         = "DELETE_PRODUCT_UOM"
        const val update_IMAGE   = "UPDATE_PRODUCT_UOM_IMAGE"
        const val update         = "UPDATE_PRODUCT_UOM"
        const val retrieve       = "RETRIEVE_PRODUCT_UOM"
    }
}
