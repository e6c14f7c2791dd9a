/*
 * Saves and reads ProductCategory records by passing each request, with
 * ProductCategory.serializer(), to a new DatabaseCollection. Each operation has a callback form
 * and a suspend form. Inserts take one item or a list, retrieve gets every record for a business
 * id, and find gets one record by id. No state is kept between calls.
 */
package com.seldaro.storage.table.inventory.product_category

import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class ProductCategoryDatabaseTable : DatabaseTable() {

    fun insert(item: ProductCategory?) {
        // A null item is dropped without a write or an error. The suspend insert, by contrast,
        // passes null on to the collection.
        if (item != null) {
            DatabaseCollection().insert(item, ProductCategory.serializer())
        }
    }

    fun insert(items: List<ProductCategory>?, callback: () -> Unit) {
        items?.also {
            DatabaseCollection().insertAll(it, ProductCategory.serializer())
        }

        // Runs after the insertAll call returns, and also when items is null, so the caller is
        // notified even if nothing was written.
        callback.invoke()
    }

    suspend fun insertSuspend(item: ProductCategory?): String {
        return DatabaseCollection().insertSuspend(item, ProductCategory.serializer())
    }


    suspend fun insertAllSuspend(items: List<ProductCategory>?) {
        DatabaseCollection().insertAllSuspend(items, ProductCategory.serializer())
    }

    fun retrieve(id: String, callback: (List<ProductCategory>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(id, ProductCategory.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveSuspend(id: String?): List<ProductCategory> {
        return DatabaseCollection().findAllByBusinessIdSuspend(id, ProductCategory.serializer())
    }

    fun find(id: String, callback: (ProductCategory?) -> Unit) {
        DatabaseCollection().findOne(id, ProductCategory.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun findSuspend(id: String?): ProductCategory? {
        return DatabaseCollection().findOneSuspend(id, ProductCategory.serializer())
    }

}
