/*
 * Holds the catalog endpoint paths and action names as compile-time string constants; the private
 * constructor means they are reached only through the companion object, never through an instance.
 */
package com.seldaro.core.feature.catalog.event

/**
 * Events of catalog module
 */
class CatalogEvent private constructor() {
    companion object {
        // End-points
        const val api = "/api/catalog/"
        const val publicByToken = "/api/public/catalog/"

        // Actions
        const val create = "CREATE"
        const val retrieve = "RETRIEVE"
        const val update = "UPDATE"
        const val delete = "DELETE"
        const val share = "SHARE"
        const val unshare = "UNSHARE"
    }
}
