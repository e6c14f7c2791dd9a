/*
 * Stores and loads Wallet records through a new DatabaseCollection on each call, with
 * Wallet.serializer() handling conversion. The suspend lookups do not call suspend collection
 * functions. Instead, they wrap the callback methods retrieveForUser and find in suspendCoroutine,
 * so their behaviour follows those callbacks exactly.
 */
package com.seldaro.storage.table.wallet

import com.seldaro.core.feature.wallet.model.Wallet
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

public class WalletDatabaseTable : DatabaseTable() {

    fun insert(item: Wallet?) {
        item?.let { DatabaseCollection().insert(it, Wallet.serializer()) }
    }

    /**
     * A null list skips the write, but the callback is still invoked.
     */
    fun insert(items: List<Wallet>?, callback: () -> Unit) {
        items?.let { DatabaseCollection().insertAll(it, Wallet.serializer()) }
        callback()
    }

    public suspend fun insertSuspend(item: Wallet): String {
        return DatabaseCollection().insertSuspend(item, Wallet.serializer())
    }

    public suspend fun insertAllSuspend(items: List<Wallet>) {
        DatabaseCollection().insertAllSuspend(items, Wallet.serializer())
    }

    fun retrieveForUser(userId: String, callback: (List<Wallet>) -> Unit) {
        DatabaseCollection()
            .findAllByUserId<Wallet>(userId, Wallet.serializer()) { callback(it) }
    }

    /**
     * Suspends until retrieveForUser's callback fires and then resumes with its list. If the
     * callback never fires, the caller stays suspended. If it fires twice, the second resume
     * throws IllegalStateException.
     */
    public suspend fun retrieveForUserSuspend(userId: String): List<Wallet> =
        suspendCoroutine { continuation -> retrieveForUser(userId) { items -> continuation.resume(items) } }

    fun find(id: String, callback: (Wallet?) -> Unit) {
        DatabaseCollection().findOne(id, Wallet.serializer()) { callback(it) }
    }

    /**
     * Same wrapping as retrieveForUserSuspend. A missing wallet resumes the caller with null.
     */
    public suspend fun findSuspend(id: String): Wallet? =
        suspendCoroutine { continuation -> find(id) { wallet -> continuation.resume(wallet) } }

}
