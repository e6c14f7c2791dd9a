/*
 * Stores and queries BarCode records through a DatabaseCollection. Each method builds a fresh
 * collection for its single call and passes BarCode.serializer() so the collection can encode and
 * decode items. Lookups are key-value query maps: by productId, by productId plus inventoryId, or
 * by the barcode field. Every read and write comes in a callback form and a suspend form that send
 * the same query.
 */
package com.seldaro.storage.table.inventory.barcode

import com.seldaro.core.feature.inventory.barCode.model.BarCode
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class InventoryBarcodeDatabaseTable : DatabaseTable() {
    /**
     * A null item is skipped with no call and no error; the list overload below treats a null list
     * the same way.
     */
    fun insert(item: BarCode?) {
        if (item != null) DatabaseCollection().insert(item, BarCode.serializer())
    }

    fun insert(items: List<BarCode>?) {
        if (items != null) DatabaseCollection().insertAll(items, BarCode.serializer())
    }

    suspend fun insertSuspend(item: BarCode): String {
        val collection = DatabaseCollection()
        return collection.insertSuspend(item, BarCode.serializer())
    }

    suspend fun insertAllSuspend(items: List<BarCode>) {
        val collection = DatabaseCollection()
        collection.insertAllSuspend(items, BarCode.serializer())
    }

    fun retrieve(id: String, callback: ((List<BarCode>?) -> Unit)) {
        val query: Map<String, Any> = mapOf("productId" to id)
        val collection = DatabaseCollection()
        collection.findAll(query, BarCode.serializer()) { callback.invoke(it) }
    }

    suspend fun retrieveSuspend(id: String): List<BarCode>? {
        val query: Map<String, Any> = mapOf("productId" to id)
        val collection = DatabaseCollection()
        return collection.findAllSuspend(query, BarCode.serializer())
    }

    /**
     * Both keys must match, so a barcode stored under the same product but a different inventory
     * is left out.
     */
    fun retrieve(id: String, inventory: String, callback: ((List<BarCode>?) -> Unit)) {
        val query: Map<String, Any> = mapOf(
            "productId" to id,
            "inventoryId" to inventory
        )
        val collection = DatabaseCollection()
        collection.findAll(query, BarCode.serializer()) { callback.invoke(it) }
    }

    suspend fun retrieveSuspend(id: String, inventory: String): List<BarCode>? {
        val query: Map<String, Any> = mapOf(
            "productId" to id,
            "inventoryId" to inventory
        )
        val collection = DatabaseCollection()
        return collection.findAllSuspend(query, BarCode.serializer())
    }

    /**
     * Returns bar-code matched which matches given [code].
     */
    fun find(code: String, callback: ((BarCode?) -> Unit)) {
        // When several records share the code, only the first one in the order findAll returns
        // them is passed on, and no match gives null.
        val query: Map<String, Any> = mapOf("barcode" to code)
        val collection = DatabaseCollection()
        collection.findAll(query, BarCode.serializer()) { callback.invoke(it.firstOrNull()) }
    }

    /**
     * Suspend function version of [find]
     */
    suspend fun findSuspend(code: String): BarCode? {
        val query: Map<String, Any> = mapOf("barcode" to code)
        val collection = DatabaseCollection()
        // Same query and first-match rule as find, but the result is returned instead of being
        // sent to a callback.
        return collection.findAllSuspend(query, BarCode.serializer()).firstOrNull()
    }
}
