/*
 * Groups barcode string constants: one API path and event names for create, update, image update,
 * delete and retrieve.
 */
package com.seldaro.core.feature.inventory.barCode.event

/**
 * The private constructor stops instantiation, so only the companion constants are used.
 */
class BarcodeEvent private constructor() {
    companion object {
        const val api = "/api/inventory/Barcode/"
        const val create = "CREATE_PRODUCT_Barcode"
        const val update = "UPDATE_PRODUCT_Barcode"
        const val update_IMAGE = "UPDATE_PRODUCT_Barcode_IMAGE"
        const val delete = "DELETE_PRODUCT_Barcode"
        const val retrieve = "RETRIEVE_PRODUCT_Barcode"
    }
}
