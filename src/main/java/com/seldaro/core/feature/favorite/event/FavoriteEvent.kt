/*
 * String constants naming the Favorite collection, its API path and four operation codes.
 */
package com.seldaro.core.feature.favorite.event

/**
 * The private constructor blocks instances, so the constants are read through the companion.
 */
class FavoriteEvent private constructor() {
    companion object {
        const val collectionName = "Favorite"
        const val api = "/api/favorite/"

        const val COUNT = "COUNT"
        const val CREATE = "CREATE"
        const val DELETE = "DELETE"
        const val RETRIEVE = "RETRIEVE"
    }
}
