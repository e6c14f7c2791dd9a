/*
 * Stores and loads SeldaroUser records through a new DatabaseCollection on each call, using
 * SeldaroUser.serializer() to encode and decode them. Callers can insert with or without a
 * callback, or insert through suspend functions, and can look users up by id with a callback.
 */
package com.seldaro.storage.table.user

import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

public class UserDatabaseTable : DatabaseTable() {

    fun insert(item: SeldaroUser?) {
        item?.let { DatabaseCollection().insert(it, SeldaroUser.serializer()) }
    }

    /**
     * The callback runs whether or not item is null, so a null item still reports completion.
     */
    fun insert(item: SeldaroUser?, callback: () -> Unit) {
        item?.let { DatabaseCollection().insert(it, SeldaroUser.serializer()) }
        callback()
    }

    /**
     * As with single inserts, a null list skips the write but the callback still runs.
     */
    fun insert(items: List<SeldaroUser>?, callback: () -> Unit) {
        items?.let { DatabaseCollection().insertAll(it, SeldaroUser.serializer()) }
        callback()
    }

    public suspend fun insertSuspend(item: SeldaroUser): String {
        return DatabaseCollection().insertSuspend(item, SeldaroUser.serializer())
    }

    public suspend fun insertAllSuspend(items: List<SeldaroUser>) {
        DatabaseCollection().insertAllSuspend(items, SeldaroUser.serializer())
    }

    /**
     * The id is matched as a business id through findAllByBusinessId, so this lookup can return
     * several users.
     */
    fun retrieve(id: String, callback: (List<SeldaroUser>) -> Unit) {
        DatabaseCollection()
            .findAllByBusinessId<SeldaroUser>(id, SeldaroUser.serializer()) { callback(it) }
    }


    fun find(id: String, callback: (SeldaroUser?) -> Unit) {
        DatabaseCollection().findOne(id, SeldaroUser.serializer()) { callback(it) }
    }

}
