/*
 * Holds string event names for variant operations and the variant API path; the private
 * constructor blocks instantiation.
 */
package com.seldaro.core.feature.variant.event

class ProductVariantEvent private constructor() {

    companion object {
        const val create = "CREATE_VARIANT"
        const val retrieve = "RETRIEVE_VARIANT"
        const val update = "UPDATE_VARIANT"
        const val delete = "DELETE_VARIANT"
        const val bulkCreate = "BULK_CREATE_VARIANT"

        const val api = "/api/inventory/variant/"
    }
}
