/*
 * Holds constants for product sub-category work: one API path plus five operation event names.
 */
package com.seldaro.core.feature.productSubCategory.event

/**
 * The private constructor blocks instances, so the values are only read through the companion
 * object.
 */
class ProductSubCategoryEvent private constructor() {
    companion object {
        const val api: String = "/api/inventory/sub_category/"
        const val create = "CREATE_PRODUCT_SUB_CATEGORY"
        const val retrieve = "RETRIEVE_PRODUCT_SUB_CATEGORY"
        const val update = "UPDATE_PRODUCT_SUB_CATEGORY"
        const val update_IMAGE = "UPDATE_PRODUCT_SUB_CATEGORY_IMAGE"
        const val delete = "DELETE_PRODUCT_SUB_CATEGORY"
    }
}
