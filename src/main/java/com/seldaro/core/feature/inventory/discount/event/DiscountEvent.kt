/*
 * Holds the inventory discount API base path and five product-discount operation names as
 * compile-time strings; the private constructor leaves the companion as their only access point.
 */
package com.seldaro.core.feature.inventory.discount.event

class DiscountEvent private constructor() {
    companion object {
        const val api = "/api/inventory/discount/"
        const val update = "UPDATE_PRODUCT_DISCOUNT"
        const val update_IMAGE = "UPDATE_PRODUCT_DISCOUNT_IMAGE"
        const val delete = "DELETE_PRODUCT_DISCOUNT"
        const val create = "CREATE_PRODUCT_DISCOUNT"
        const val retrieve = "RETRIEVE_PRODUCT_DISCOUNT"
    }
}
