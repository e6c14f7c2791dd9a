/*
 * Saves and reads ProductColor records through a new DatabaseCollection per call, always with
 * ProductColor.serializer(). Every callback method has a suspend twin. retrieve lists all records
 * for a business id, and find gets a single record by id. Nothing is stored on the table, so calls
 * need no set order.
 */
package com.seldaro.storage.table.inventory.product_color

import com.seldaro.core.feature.inventory.color.model.ProductColor
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class ProductColorDatabaseTable : DatabaseTable() {

    fun insert(item: ProductColor?) {
        // A null item is skipped, so nothing reaches the collection.
        item?.also {
            DatabaseCollection().insert(it, ProductColor.serializer())
        }
    }

    /**
     * This overload has no callback, so the caller gets no signal after a list insert. A null list
     * writes nothing.
     */
    fun insert(items: List<ProductColor>?) {
        items?.also {
            DatabaseCollection().insertAll(it, ProductColor.serializer())
        }
    }

    fun insert(items: List<ProductColor>?, callback: () -> Unit) {
        items?.also {
            DatabaseCollection().insertAll(it, ProductColor.serializer())
        }
        // Invoked after the insertAll call returns, and equally when items is null.
        callback.invoke()
    }

    suspend fun insertSuspend(item: ProductColor?): String {
        // The nullable item goes straight through, and the String result is whatever the
        // collection's insertSuspend returns.
        return DatabaseCollection().insertSuspend(item, ProductColor.serializer())
    }

    suspend fun insertAllSuspend(items: List<ProductColor>?) {
        DatabaseCollection().insertAllSuspend(items, ProductColor.serializer())
    }

    fun retrieve(id: String, callback: (List<ProductColor>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(id, ProductColor.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveSuspend(id: String?): List<ProductColor> {
        return DatabaseCollection().findAllByBusinessIdSuspend(id, ProductColor.serializer())
    }

    fun find(id: String, callback: (ProductColor?) -> Unit) {
        DatabaseCollection().findOne(id, ProductColor.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun findSuspend(id: String?): ProductColor? {
        return DatabaseCollection().findOneSuspend(id, ProductColor.serializer())
    }
}
