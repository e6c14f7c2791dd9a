/*
 * Holds string constants for the warehouse API: a base path ending in a slash, and one segment per
 * action.
 */
package com.seldaro.core.feature.inventory.warehouse.event

class WarehouseEvent private constructor() {
    companion object {
        const val api = "/api/warehouse/"

        const val create = "create"

        const val list = "list"

        const val retrieve = "get"

        const val search = "search"

        const val update = "update"

        const val delete = "delete"
    }
}
