/*
 * Keeps a running balance per business on top of LedgerTable. recordTransaction takes a
 * per-business mutex, loads every row for that business, and picks the tail with
 * BALANCE_CHAIN_ORDER. It then computes the new balance and writes the row through addEntry. The
 * mutex map and its registry lock live in the companion object, so all repository instances in the
 * process share them. The read methods return cold flows that run their table query on
 * storageDispatcher each time they are collected.
 */
package com.seldaro.storage.feature.ledger.repository

import com.seldaro.core.feature.ledger.model.LedgerEntry
import com.seldaro.storage.database.storageDispatcher
import com.seldaro.storage.feature.ledger.table.LedgerTable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.time.Instant

class LedgerRepository {
    private val table = LedgerTable()
    
    /**
     * Inserts the row with the balances exactly as passed and takes no mutex, so direct callers
     * are outside the per-business serialization that recordTransaction provides.
     */
    suspend fun addEntry(
        id: String,
        sourceType: String,
        sourceId: String,
        businessId: String,
        userId: String,
        customerId: String?,
        amount: String,
        currency: String,
        direction: String,
        balanceBefore: String,
        balanceAfter: String,
        deviceId: String,
        status: String
    ) {
        val entry =
            LedgerEntry(
                currency = currency,
                customerId = customerId,
                sourceType = sourceType,
                sourceId = sourceId,
                businessId = businessId,
                userId = userId,
                deviceId = deviceId,
                amount = amount,
                direction = direction,
                balanceBefore = balanceBefore,
                balanceAfter = balanceAfter,
                status = status,
            )
        entry.id = id
        table.insertSuspend(entry)
    }

    /**
     * Records a transaction and updates the business's current balance.
     * Automatically handles reading current balance and calculating new before/after values.
     *
     * Appends follow [BALANCE_CHAIN_ORDER]: increasing [Instant] from [LedgerEntry.createdAt]
     * (then [LedgerEntry.id] if timestamps are equal). Chain replay picks the last such row as
     * the latest tail. Use [balanceMutexFor] if you ever need your own critical section.
     */
    suspend fun recordTransaction(
        id: String,
        sourceType: String,
        sourceId: String,
        businessId: String,
        userId: String,
        customerId: String?,
        amount: Double,
        currency: String,
        direction: String,
        deviceId: String,
        status: String = "COMPLETED",
    ) {
        val mutex = balanceMutexFor(businessId)
        // The lock spans both the read and the insert. Without it, two concurrent credits of 10
        // against a tail of 100 could both read 100 and both write 110.
        mutex.lock()
        try {
            val existingEntries =
                table.retrieveByBusinessSuspend(businessId = businessId)
            val currentEntry = chainTailOf(existingEntries)
            // With no prior rows, or a tail whose balanceAfter does not parse as a number, the
            // chain restarts from 0.0.
            val previousBalance = currentEntry?.balanceAfter?.toDoubleOrNull() ?: 0.0

            // For example, a previous balance of 50.0 with a DEBIT of 20.0 gives 30.0. Any
            // direction other than CREDIT or DEBIT writes a row whose before and after balances
            // are equal.
            val newBalance =
                when (direction) {
                    "CREDIT" -> previousBalance + amount
                    "DEBIT" -> previousBalance - amount
                    else -> previousBalance
                }

            addEntry(
                id = id,
                sourceType = sourceType,
                sourceId = sourceId,
                businessId = businessId,
                userId = userId,
                customerId = customerId,
                amount = amount.toString(),
                currency = currency,
                direction = direction,
                balanceBefore = previousBalance.toString(),
                balanceAfter = newBalance.toString(),
                deviceId = deviceId,
                status = status,
            )
        } finally {
            // Runs even if the read or the insert throws, so a failed append does not leave the
            // business locked.
            mutex.unlock()
        }
    }

    /**
     * Emits a single list per collection and then completes, so it does not update when new rows
     * are added.
     */
    fun getEntriesByBusiness(businessId: String): Flow<List<LedgerEntry>> =
        flow {
            emit(table.retrieveByBusinessSuspend(businessId = businessId))
        }.flowOn(storageDispatcher)

    /**
     * Emits whatever the source lookup returns, which may be null when no row matches.
     */
    fun getEntryBySource(sourceId: String): Flow<LedgerEntry?> =
        flow {
            emit(table.retrieveBySourceIdSuspend(sourceId = sourceId))
        }.flowOn(storageDispatcher)

    companion object {
        private val mutexRegistryLock = Mutex()
        private val balanceMutexes = mutableMapOf<String, Mutex>()

        /**
         * System-wide ordering for replay: first by chain-append time, then lexicographic [LedgerEntry.id].
         * Kept in a single [Comparator] so correctness does not depend on list order matching DB column
         * order; still every append should remain serialized per [businessId] via [balanceMutexFor].
         */
        internal val BALANCE_CHAIN_ORDER: Comparator<LedgerEntry> =
            compareBy<LedgerEntry>(
                { createdInstantOrDistantPast(it) },
                { it.id },
            )

        // The registry lock makes getOrPut atomic, so concurrent callers for one business receive
        // the same Mutex. Entries are never removed, so the map gains one mutex per distinct
        // businessId.
        internal suspend fun balanceMutexFor(businessId: String): Mutex =
            mutexRegistryLock.withLock {
                balanceMutexes.getOrPut(businessId) { Mutex() }
            }

        // Returns null for an empty list.
        internal fun chainTailOf(entries: List<LedgerEntry>): LedgerEntry? = entries.maxWithOrNull(BALANCE_CHAIN_ORDER)

        // An unparseable createdAt sorts before every real timestamp. Such a row becomes the tail
        // only when no row parses, and the id then decides the order.
        private fun createdInstantOrDistantPast(entry: LedgerEntry): Instant =
            try {
                Instant.parse(entry.createdAt)
            } catch (_: IllegalArgumentException) {
                Instant.DISTANT_PAST
            }

    }
}
