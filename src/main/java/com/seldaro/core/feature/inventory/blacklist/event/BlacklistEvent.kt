/*
 * Holds the blacklist API path and uppercase method identifiers, which differ from the batch
 * constants' bare lowercase verbs.
 */
package com.seldaro.core.feature.inventory.blacklist.event

class BlacklistEvent private constructor(){

    companion object{
        // BLACK-LIST API
        const val API="/api/inventory/blacklist/"
        // BLACK-LIST METHODS
        const val create="CREATE_PRODUCT_BLACKLIST"
        const val retrieve="RETRIEVE_PRODUCT_BLACKLIST"
        const val update="UPDATE_PRODUCT_BLACKLIST"
        const val delete="DELETE_PRODUCT_BLACKLIST"
    }
}
