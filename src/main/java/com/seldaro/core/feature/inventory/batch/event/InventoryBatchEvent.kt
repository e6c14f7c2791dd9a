/*
 * Holds the inventory batch API path and its four method names as string constants.
 */
package com.seldaro.core.feature.inventory.batch.event

/**
 * The private constructor blocks instances, so callers read the companion constants directly.
 */
class InventoryBatchEvent private  constructor(){
    companion object{

        // INVENTORY BATCH API
        const val api="/api/inventory/batch/"
        // INVENTORY BATCH METHODS
        const val retrieve="retrieve"
        const val create="create"
        const val update="update"
        const val delete="delete"
    }
}
