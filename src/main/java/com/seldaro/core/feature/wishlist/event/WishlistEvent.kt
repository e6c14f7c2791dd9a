/*
 * Holds fixed wishlist strings as compile-time constants: an API path, a collection name and
 * action names.
 */
package com.seldaro.core.feature.wishlist.event

/**
 * The private constructor stops code outside the class from creating instances.
 */
class WishlistEvent private constructor() {
    companion object {
        const val api: String = "/api/wishlist/"
        const val collectionName: String = "Wishlist"
        const val ADD_ITEM: String = "ADD_ITEM"
        const val REMOVE_ITEM: String = "REMOVE_ITEM"
        const val CREATE: String = "CREATE"
        const val RETRIEVE: String = "RETRIEVE"
        const val UPDATE: String = "UPDATE"
        const val DELETE: String = "DELETE"
    }
}
