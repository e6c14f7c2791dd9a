/*
 * Holds the tag feature's API path and event-name strings as compile-time constants.
 */
package com.seldaro.core.feature.inventory.tag.event

/**
 * The private constructor blocks instances, so the values are read through the companion.
 */
class TagEvent private constructor() {

    companion object {
        const val api = "/api/inventory/tag/"
        const val create = "CREATE_PRODUCT_TAG"
        const val retrieve = "RETRIEVE_PRODUCT_TAG"
        const val update = "UPDATE_PRODUCT_TAG"
        const val update_IMAGE = "UPDATE_PRODUCT_TAG_IMAGE"
        const val delete = "DELETE_PRODUCT_TAG"
    }


}
