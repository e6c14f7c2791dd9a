/*
 * String constants for the color API path and its create, update, image-update, delete and
 * retrieve event keys.
 */
package com.seldaro.core.feature.inventory.color.event

/**
 * The private constructor prevents instances, so values are read only through the companion.
 */
class ProductColorEvent private constructor() {
    companion object {
        const val api = "/api/inventory/color/"
        const val create = "CREATE_PRODUCT_COLOR"
        const val update = "UPDATE_PRODUCT_COLOR"
        const val update_IMAGE: String = "UPDATE_PRODUCT_COLOR_IMAGE"
        const val delete = "DELETE_PRODUCT_COLOR"
        const val retrieve: String = "RETRIEVE_PRODUCT_COLOR"
    }
}
