/*
 * Saves and reads ProductSubCategory records by giving each request, with
 * ProductSubCategory.serializer(), to a new DatabaseCollection. Inserts and
 * retrieve-by-business-id follow the same callback and suspend pattern. find differs: it filters
 * on the category_id field and returns a list, so it gets every sub-category under one category
 * rather than one record.
 */
package com.seldaro.storage.table.inventory.product_sub_category

import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class ProductSubCategoryDatabaseTable : DatabaseTable() {

    fun insert(item: ProductSubCategory?) {
        if (item != null) {
            DatabaseCollection().insert(item, ProductSubCategory.serializer())
        }
    }

    fun insert(items: List<ProductSubCategory>?, callback: () -> Unit) {
        items?.also {
            DatabaseCollection().insertAll(it, ProductSubCategory.serializer())
        }

        // Called whether or not items was null, once insertAll has returned.
        callback.invoke()
    }

    suspend fun insertSuspend(item: ProductSubCategory?): String {
        return DatabaseCollection().insertSuspend(item, ProductSubCategory.serializer())
    }

    suspend fun insertAllSuspend(items: List<ProductSubCategory>?) {
        DatabaseCollection().insertAllSuspend(items, ProductSubCategory.serializer())
    }

    fun retrieve(id: String, callback: (List<ProductSubCategory>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(id, ProductSubCategory.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveSuspend(id: String?): List<ProductSubCategory> {
        return DatabaseCollection().findAllByBusinessIdSuspend(id, ProductSubCategory.serializer())
    }

    /**
     * id is matched against category_id, not against the sub-category's own id. A category with no
     * children gives an empty list.
     */
    fun find(id: String, callback: (List<ProductSubCategory>) -> Unit) {
        DatabaseCollection().findAll(
            mapOf("category_id" to id),
            ProductSubCategory.serializer()
        ) {
            callback.invoke(it)
        }
    }

    /**
     * A null id is placed in the filter map as is, and the collection decides what that matches.
     */
    suspend fun findSuspend(id: String?): List<ProductSubCategory> {
        return DatabaseCollection().findAllSuspend(
            mapOf("category_id" to id),
            ProductSubCategory.serializer()
        )
    }

}
