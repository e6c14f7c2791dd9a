/*
 * Holds supplier endpoint path pieces; appending an action to api, for example api + retrieve,
 * yields "/api/inventory/supplier/get".
 */
package com.seldaro.core.feature.inventory.supplier.event

class SupplierEvent private constructor() {
    companion object {
        const val api = "/api/inventory/supplier/"
        const val list = "list"
        const val retrieve = "get"
        const val create = "create"
        const val update = "update"
        const val delete = "delete"
        const val search = "search"
    }
}
