package com.seldaro.commerce

import com.seldaro.commerce.feature.order.sync.OrderSyncHandler
import com.seldaro.commerce.feature.sale.sync.SaleSyncHandler
import com.seldaro.commerce.feature.transaction.sync.TransactionSyncHandler
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.feature.sync.Sync
import com.seldaro.storage.feature.sync.handler.SyncHandler

/**
 * Registers this module's offline-replay handlers with the storage-owned sync manager.
 */
object CommerceSync {

    /**
     * Every event type this object registered — a type whose handler construction threw
     * is omitted, not falsely claimed.
     */
    private val registered = mutableSetOf<String>()

    /**
     * Returns a copy, so callers cannot alter the registered set.
     */
    fun getRegisteredEventTypes(): Set<String> = registered.toSet()

    fun init() {
        val manager = Sync.manager
        // += merges, so a second init keeps earlier types and duplicates collapse.
        registered += registerEach(
            listOf(
                "ORDER_CREATED" to { OrderSyncHandler() },
                "SALE_CREATED" to { SaleSyncHandler() },
                "PAYMENT_PROCESSED" to { TransactionSyncHandler() },
            ),
        ) { eventType, handler -> manager.registerHandler(eventType, handler) }
    }

    /**
     * Registers each factory's handler in isolation: a throw from one construction/
     * registration skips THAT type only — never aborting the others. Returns the event
     * types actually registered.
     */
    internal fun registerEach(
        factories: List<Pair<String, () -> SyncHandler>>,
        register: (String, SyncHandler) -> Unit,
    ): Set<String> {
        val registeredHere = mutableSetOf<String>()
        for ((eventType, factory) in factories) {
            try {
                // factory() runs inside the try, so a throwing constructor is skipped like a
                // failed register. The type is recorded only after register returns.
                register(eventType, factory())
                registeredHere += eventType
            } catch (e: Exception) {
                SeldaroLogger.e(
                    "CommerceSync",
                    "No offline-replay handler registered for $eventType — queued events " +
                        "of that type will never replay. Remaining handlers are unaffected.",
                    e,
                )
            }
        }
        return registeredHere
    }
}
