/*
 * Holds a base API path and four operation names for creating, retrieving, updating and deleting
 * bundles; the private constructor leaves only the companion constants usable.
 */
package com.seldaro.core.feature.bundle.event

class ProductBundleEvent private constructor() {
    companion object {
        const val api = "/api/store/bundle/"
        const val create = "CREATE_BUNDLE"
        const val retrieve = "RETRIEVE_BUNDLE"
        const val update = "UPDATE_BUNDLE"
        const val delete = "DELETE_BUNDLE"
    }
}
