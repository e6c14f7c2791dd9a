/*
 * Groups constant strings for product price operations: an API path prefix plus action names for
 * create, sync, update, delete and retrieve.
 */
package com.seldaro.core.feature.product.event

/**
 * The private constructor blocks instances, so callers read the companion constants.
 */
class ProductPriceEvent private constructor() {
    companion object {
        const val api: String = "/api/inventory/productPrice/"
        const val create: String = "CREATE_PRODUCT_PRICE"
        const val sync: String = "SYNC_PRODUCT_PRICE"
        const val update: String = "UPDATE_PRODUCT_PRICE"
        const val delete: String = "DELETE_PRODUCT_PRICE"
        const val retrieve: String = "RETRIEVE_PRODUCT_PRICE"
    }
}
