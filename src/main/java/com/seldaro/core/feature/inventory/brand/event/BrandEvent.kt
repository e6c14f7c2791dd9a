/*
 * Names the product-brand create, update, image-update, delete and retrieve actions as string
 * constants, along with the brand API path.
 */
package com.seldaro.core.feature.inventory.brand.event

class BrandEvent private constructor() {
    companion object{
        const val create = "CREATE_PRODUCT_BRAND"
        const val update = "UPDATE_PRODUCT_BRAND"
        const val update_IMAGE = "UPDATE_PRODUCT_BRAND_IMAGE"
        const val delete = "DELETE_PRODUCT_BRAND"
        const val retrieve = "RETRIEVE_PRODUCT_BRAND"
        const val api = "/api/inventory/brand/"
    }
}
