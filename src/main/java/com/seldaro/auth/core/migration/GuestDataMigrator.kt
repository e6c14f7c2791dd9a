package com.seldaro.auth.core.migration

import com.seldaro.core.extension.preserveBase
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.table.address.AddressDatabaseTable
import com.seldaro.storage.table.cart.CartDatabaseTable
import java.util.concurrent.CancellationException

/**
 * Handles migration of guest-owned records to a real user account after login.
 *
 * When a guest logs in to a real account, the records under the guest's user ID
 * (cart items, addresses) must be re-keyed to the real user ID.
 *
 * Migration strategy:
 * - **Cart**: Merge guest cart items with existing real-user cart items by productId.
 *   For duplicates, sum quantities. For new products, move them over as-is.
 * - **Addresses**: Move all guest addresses to the real user ID.
 *
 * The migrator is designed to be idempotent — running it multiple times with
 * the same input produces the same result (after the first successful run,
 * there will be no guest records left to migrate).
 */
class GuestDataMigrator {

    companion object {
        private const val TAG = "GuestDataMigrator"
    }

    /**
     * Migrate all guest data to the real user account.
     *
     * This should be called after the guest successfully logs in with
     * their real credentials.
     *
     * @param guestId The guest session ID whose data needs to be migrated.
     * @param realUserId The real user ID that will own the migrated data.
     */
    suspend fun migrate(guestId: String, realUserId: String) {
        SeldaroLogger.d(TAG, "Starting guest data migration: $guestId -> $realUserId")

        var failure: Exception? = null

        // 1. Migrate cart items
        try {
            migrateCart(guestId, realUserId)
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine stops instead of moving on to addresses.
            // Any other failure is logged and kept, so a cart error still lets the address step
            // run and is then rethrown to the caller.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "Cart migration failed: ${e.message}", e)
            failure = e
        }

        // 2. Migrate addresses
        try {
            migrateAddresses(guestId, realUserId)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "Address migration failed: ${e.message}", e)
            failure = failure ?: e
        }

        failure?.let { throw it }
        SeldaroLogger.d(TAG, "Guest data migration complete")
    }

    /**
     * Migrate cart items from guest to real user.
     *
     * Merge strategy: For each guest cart item, check if the real user
     * already has a cart item for the same product+business+store.
     * If so, sum the quantities. Otherwise, move the item as-is.
     */
    private suspend fun migrateCart(guestId: String, realUserId: String) {
        val cartTable = CartDatabaseTable()

        // Get all guest cart items
        val guestItems = cartTable.retrieveForUserSuspend(guestId)
        // After a successful run no guest rows remain, so a repeat call returns here and changes
        // nothing.
        if (guestItems.isEmpty()) {
            SeldaroLogger.d(TAG, "No guest cart items to migrate")
            return
        }

        // Group by businessId+storeId (carts are per-business+store)
        val guestItemsByCart = guestItems.groupBy { "${it.businessId}|${it.storeId}" }

        for ((cartKey, items) in guestItemsByCart) {
            val parts = cartKey.split("|")
            val businessId = parts[0]
            val storeId = parts[1]

            // Get existing cart items for this real user in the same cart scope
            val existingItems = cartTable.retrieveForUserBusinessStoreSuspend(
                realUserId, businessId, storeId
            )

            // Build a map of existing items by productId for quick lookup
            val existingByProduct = existingItems.associateBy { it.productId }.toMutableMap()

            // Merge guest items into the real user cart
            val itemsToInsert = mutableListOf<CartItem>()
            for (guestItem in items) {
                // remove rather than get, so that after the loop the map holds only real-user
                // items the guest cart lacked, and addAll adds each of them exactly once. Example:
                // real {A:2, B:1} plus guest {A:3, C:1} gives A:5 (real row), C:1 (re-keyed guest
                // row) and B:1 (kept).
                val existing = existingByProduct.remove(guestItem.productId)
                if (existing != null) {
                    // Merge: sum quantities into the existing real-user item
                    val merged = existing.copy(
                        quantity = existing.quantity + guestItem.quantity
                    ).preserveBase(existing)
                    itemsToInsert.add(merged)
                } else {
                    // New product — just re-key to the real user
                    val reKeyed = guestItem.copy(userId = realUserId)
                        .preserveBase(guestItem)
                    itemsToInsert.add(reKeyed)
                }
            }

            // Add remaining existing items (products that were NOT in guest cart)
            itemsToInsert.addAll(existingByProduct.values)

            // Delete old guest and real-user items and insert merged
            cartTable.deleteForUserBusinessStore(guestId, businessId, storeId)
            // The real user's rows are deleted too, because itemsToInsert already holds that
            // user's whole cart for this business and store. Inserting without this delete would
            // duplicate every kept or merged item.
            cartTable.deleteForUserBusinessStore(realUserId, businessId, storeId)
            cartTable.insertAllSuspend(itemsToInsert)

            SeldaroLogger.d(TAG, "Migrated ${items.size} guest cart items for business=$businessId store=$storeId")
        }
    }

    /**
     * Migrate addresses from guest to real user.
     */
    private suspend fun migrateAddresses(guestId: String, realUserId: String) {
        val addressTable = AddressDatabaseTable()

        // Get all guest addresses
        val guestAddresses = addressTable.retrieveForUserSuspend(guestId)
        if (guestAddresses.isEmpty()) {
            SeldaroLogger.d(TAG, "No guest addresses to migrate")
            return
        }

        // Re-key all guest addresses to the real user
        val migrated = guestAddresses.map { address ->
            address.copy(userId = realUserId).preserveBase(address)
        }

        // Delete old guest addresses and insert migrated ones
        addressTable.deleteForUser(guestId)
        addressTable.insertAllSuspend(migrated)

        SeldaroLogger.d(TAG, "Migrated ${migrated.size} guest addresses")
    }
}
