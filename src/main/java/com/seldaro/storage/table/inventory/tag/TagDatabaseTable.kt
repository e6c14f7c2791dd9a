/*
 * Gives typed storage access for Tag records by passing Tag.serializer() to a DatabaseCollection
 * so the collection can convert each Tag. Every method builds a fresh DatabaseCollection and
 * delegates to it. Writes and reads come in a callback form and a suspend form.
 */
package com.seldaro.storage.table.inventory.tag

import com.seldaro.core.feature.inventory.tag.model.Tag
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class TagDatabaseTable : DatabaseTable(){
    /**
     * A null item is skipped without touching the collection.
     */
    fun insert(item: Tag?) { item?.let { DatabaseCollection().insert(item, Tag.serializer()) } }
    fun insert(items: List<Tag>?, callback: () -> Unit){
        items?.let { DatabaseCollection().insertAll(items, Tag.serializer()) }
        // Runs once insertAll returns, and also when items is null, so the caller is notified
        // either way.
        callback();
    }
    /**
     * Returns the String that the collection's insertSuspend produces for the stored Tag.
     */
    suspend fun insertSuspend(item: Tag) : String = DatabaseCollection().insertSuspend(item, Tag.serializer())
    suspend fun insertAllSuspend(items: List<Tag>?) = DatabaseCollection().insertAllSuspend(items, Tag.serializer())
    fun retrieve(
        id: String,
        callback: ((List<Tag>) -> Unit)
    ) { DatabaseCollection().findAllByBusinessId(id, Tag.serializer()){ callback(it) } }
    suspend fun retrieveSuspend(id: String) : List<Tag> = DatabaseCollection().findAllByBusinessIdSuspend(id, Tag.serializer())
    fun find(
        id: String,
        callback: ((Tag?) -> Unit)
    ) { DatabaseCollection().findOne(id, Tag.serializer()){ callback(it) } }
    suspend fun findSuspend(id: String) : Tag? = DatabaseCollection().findOneSuspend(id, Tag.serializer())
}
