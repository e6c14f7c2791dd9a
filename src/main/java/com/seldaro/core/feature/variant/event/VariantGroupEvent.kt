/*
 * Holds string event names for variant group create, retrieve, update and delete, plus the variant
 * group API path.
 */
package com.seldaro.core.feature.variant.event

class VariantGroupEvent private constructor() {

    companion object {
        const val create = "CREATE_VARIANT_GROUP"
        const val retrieve = "RETRIEVE_VARIANT_GROUP"
        const val update = "UPDATE_VARIANT_GROUP"
        const val delete = "DELETE_VARIANT_GROUP"

        const val api = "/api/inventory/variantGroup/"
    }
}
