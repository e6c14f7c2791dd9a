/*
 * Holds string constants that name the product category operations, plus the inventory category
 * API path, in a companion object of a class that cannot be instantiated.
 */
package com.seldaro.core.feature.productCategory.event

class ProductCategoryEvent private constructor() {
    companion object {
        const val create = "CREATE_PRODUCT_CATEGORY"
        const val retrieve = "RETRIEVE_PRODUCT_CATEGORY"
        const val update = "UPDATE_PRODUCT_CATEGORY"
        const val delete = "DELETE_PRODUCT_CATEGORY"
        const val update_IMAGE = "UPDATE_PRODUCT__CATEGORY_IMAGE"
        /**
         * Ends with a slash, so a segment appended after it needs no separator.
         */
        const val api = "/api/inventory/category/"
    }
}
