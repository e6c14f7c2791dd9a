/*
 * Groups string constants for warehouse stock request paths, and the private constructor blocks
 * creating instances.
 */
package com.seldaro.core.feature.inventory.warehouseStock.event

class WarehouseStockEvent private constructor() {
    companion object {
        /**
         * The trailing slash lets a suffix be appended directly, so api + list gives
         * /api/warehouse/stock/list.
         */
        const val api = "/api/warehouse/stock/"

        const val create = "create"
        const val update = "update"
        const val delete = "delete"
        const val list = "list"
        const val listByWarehouse = "list-by-warehouse"
        const val listByProduct = "list-by-product"
        const val retrieve = "get"
    }
}
