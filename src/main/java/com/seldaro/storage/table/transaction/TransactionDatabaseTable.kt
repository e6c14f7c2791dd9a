/*
 * Stores and loads Transaction records through DatabaseCollection, passing
 * Transaction.serializer() on every call so records are written and read back as Transaction.
 * Every method creates a fresh DatabaseCollection, and this class keeps no fields of its own. Each
 * operation comes in two forms: one hands its result to a callback and one is a suspend function
 * that returns it.
 */
package com.seldaro.storage.table.transaction

import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class TransactionDatabaseTable : DatabaseTable() {
    /**
     * A null item is skipped without any error.
     */
    fun insert(item: Transaction?) {
        item?.let {
            DatabaseCollection().insert(item, Transaction.serializer())
        }
    }

    /**
     * The callback runs after the insertAll call, and it also runs when items is null, so callers
     * are told the call finished even when nothing was written.
     */
    fun insert(items: List<Transaction>?, callback: () -> Unit) {
        items?.let {
            DatabaseCollection().insertAll(it, Transaction.serializer())
        }
        callback()
    }

    /**
     * Returns the String that the collection's insertSuspend produces for this item.
     */
    public suspend fun insertSuspend(item: Transaction): String {
        return DatabaseCollection().insertSuspend(item, Transaction.serializer())
    }

    public suspend fun insertAllSuspend(items: List<Transaction>) {
        DatabaseCollection().insertAllSuspend(items, Transaction.serializer())
    }

    /**
     * Matches records by business id and passes the resulting list straight to the callback.
     */
    fun retrieve(businessId: String, callback: (List<Transaction>) -> Unit) {
        DatabaseCollection()
            .findAllByBusinessId<Transaction>(businessId, Transaction.serializer()) { callback(it) }
    }

    public suspend fun retrieveSuspend(businessId: String): List<Transaction> {
        return DatabaseCollection()
            .findAllByBusinessIdSuspend(businessId, Transaction.serializer())
    }

    fun retrieveForUser(userId: String, callback: (List<Transaction>) -> Unit) {
        DatabaseCollection()
            .findAllByUserId<Transaction>(userId, Transaction.serializer()) { callback(it) }
    }

    public suspend fun retrieveForUserSuspend(userId: String): List<Transaction> {
        return DatabaseCollection().findAllByUserIdSuspend(userId, Transaction.serializer())
    }

    /**
     * The callback gets null when findOne yields no Transaction for this id.
     */
    fun find(id: String, callback: (Transaction?) -> Unit) {
        DatabaseCollection()
            .findOne(id, Transaction.serializer()) { callback(it) }
    }

    public suspend fun findSuspend(id: String): Transaction? {
        return DatabaseCollection()
            .findOneSuspend(id, Transaction.serializer())
    }

}
