/*
 * Groups compile-time string constants for product sizes: an API path prefix and five event names.
 */
package com.seldaro.core.feature.inventory.size.event

/**
 * The private constructor stops instantiation, so the class only namespaces these constants.
 */
class SizeEvent private constructor() {
    companion object {
        const val api: String = "/api/inventory/size/"
        const val create: String = "CREATE_PRODUCT_SIZE"
        const val retrieve: String = "RETRIEVE_PRODUCT_SIZE"
        const val update: String = "UPDATE_PRODUCT_SIZE"
        const val delete: String = "DELETE_PRODUCT_SIZE"
        const val update_IMAGE: String = "UPDATE_PRODUCT_SIZE_IMAGE"
    }
}
