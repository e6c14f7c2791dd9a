/*
 * Gives UOM records typed access to storage by handing each call to a new DatabaseCollection along
 * with UOM.serializer(). Reads and writes come in callback and suspend pairs that reach the
 * matching collection operations.
 */
package com.seldaro.storage.table.inventory.uom

import com.seldaro.core.feature.inventory.uom.model.UOM
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class UOMDatabaseTable : DatabaseTable(){
    /**
     * Null input makes this a no-op.
     */
    fun insert(item: UOM?) { item?.let { DatabaseCollection().insert(item, UOM.serializer()) } }
    fun insert(items: List<UOM>?, callback: () -> Unit){
        items?.let { DatabaseCollection().insertAll(items, UOM.serializer()) }
        // The callback fires whether or not items was null, right after the insertAll call.
        callback()
    }
    suspend fun insertSuspend(item: UOM) : String = DatabaseCollection().insertSuspend(item, UOM.serializer())
    suspend fun insertAllSuspend(items: List<UOM>?) = DatabaseCollection().insertAllSuspend(items, UOM.serializer())
    fun retrieve(
        id: String,
        callback: ((List<UOM>) -> Unit)
    ) { DatabaseCollection().findAllByBusinessId(id, UOM.serializer()){ callback(it) } }
    /**
     * Performs the same lookup as retrieve, but returns the list directly through the collection's
     * suspend variant.
     */
    suspend fun retrieveSuspend(id: String) : List<UOM> = DatabaseCollection().findAllByBusinessIdSuspend(id, UOM.serializer())
    fun find(
        id: String,
        callback: ((UOM?) -> Unit)
    ) { DatabaseCollection().findOne(id, UOM.serializer()){ callback(it) } }
    suspend fun findSuspend(id: String) : UOM? = DatabaseCollection().findOneSuspend(id, UOM.serializer())
}
