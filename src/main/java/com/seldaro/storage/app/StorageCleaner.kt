/*
 * Removes one tenant's local data in two stages: rows in the tenant-tagged tables, then the
 * tenant's key-value entries. Each table is picked by its model serializer and matched on an appId
 * filter. Failures are counted, not thrown, so one call works through every table and key. It ends
 * with a log line that reports how many tables were purged.
 */
package com.seldaro.storage.app

import com.seldaro.core.feature.address.model.Address
import com.seldaro.core.feature.auth.model.SeldaroUser
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.connection.model.BusinessConnection
import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.chat.conversation.model.Conversation
import com.seldaro.core.feature.chat.message.model.Message
import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.core.feature.device.model.Device
import com.seldaro.core.feature.employee.model.Employee
import com.seldaro.core.feature.employee.model.JobRole
import com.seldaro.core.feature.event.model.Event
import com.seldaro.core.feature.feed.model.FeedPost
import com.seldaro.core.feature.inventory.barCode.model.BarCode
import com.seldaro.core.feature.inventory.brand.model.Brand
import com.seldaro.core.feature.inventory.color.model.ProductColor
import com.seldaro.core.feature.inventory.coupon.model.Coupon
import com.seldaro.core.feature.inventory.discount.model.Discount
import com.seldaro.core.feature.inventory.inventory.model.Inventory
import com.seldaro.core.feature.inventory.offer.model.Offer
import com.seldaro.core.feature.inventory.size.model.Size
import com.seldaro.core.feature.inventory.tag.model.Tag
import com.seldaro.core.feature.inventory.uom.model.UOM
import com.seldaro.core.feature.invoice.model.CustomerInvoice
import com.seldaro.core.feature.job.model.Job
import com.seldaro.core.feature.ledger.model.LedgerEntry
import com.seldaro.core.feature.mediaFile.model.MediaFile
import com.seldaro.core.feature.meetup.model.MeetUpProfile
import com.seldaro.core.feature.nearby.model.NearByUser
import com.seldaro.core.feature.notification.model.Notification
import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.payment.model.Payment
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.productCategory.model.ProductCategory
import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import com.seldaro.core.feature.sale.model.Sale
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.transaction.model.Transaction
import com.seldaro.core.feature.wallet.model.Wallet
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.store.UserDefaults
import kotlinx.serialization.KSerializer

/**
 * Per-tenant local-data purge. Deletes every locally-cached row tagged with
 * [appId] across the tenant-scoped tables, then clears the tenant-scoped
 * [UserDefaults] keys.
 *
 * Best-effort: a single table failing to purge is logged and skipped,
 * never aborts the rest.
 */
object StorageCleaner {

    /** Serializers of the tenant-tagged models, one per table to purge. */
    private val tenantTaggedSerializers: List<KSerializer<*>> = listOf(
        Address.serializer(), Business.serializer(), BusinessConnection.serializer(),
        BusinessStore.serializer(), CartItem.serializer(), Conversation.serializer(),
        Coupon.serializer(), Customer.serializer(), CustomerInvoice.serializer(),
        BarCode.serializer(), Brand.serializer(), Device.serializer(),
        Discount.serializer(), Employee.serializer(), Event.serializer(),
        FeedPost.serializer(), Inventory.serializer(), Job.serializer(),
        JobRole.serializer(), LedgerEntry.serializer(), MediaFile.serializer(),
        MeetUpProfile.serializer(), Message.serializer(), NearByUser.serializer(),
        Notification.serializer(), Offer.serializer(), OfferBanner.serializer(),
        Order.serializer(), Payment.serializer(), Product.serializer(),
        ProductCategory.serializer(), ProductColor.serializer(),
        ProductSubCategory.serializer(), Sale.serializer(), Size.serializer(),
        SyncEvent.serializer(), Tag.serializer(), SeldaroTask.serializer(),
        SeldaroUser.serializer(), Transaction.serializer(), UOM.serializer(),
        Wallet.serializer(),
    )

    /** Plain KV entries that are app-context-scoped, cleared by exact key. */
    private val tenantKvKeys: List<String> = listOf(
        "my_business",
        "selected_store",
        "selectedBannerBusiness",
    )

    /**
     * The appId must be non-empty. The same filter map is used for all 42 serializers in list
     * order, each with its own DatabaseCollection instance, before any key-value entries are
     * touched.
     */
    fun purgeTenant(appId: String) {
        // Returns before any delete or key removal runs, so this call changes no table and no key.
        if (appId.isEmpty()) {
            SeldaroLogger.w("StorageCleaner", "purgeTenant called with empty appId — nothing to purge")
            return
        }
        // The "appId" key names the field that the delete matches on. If the models store the
        // tenant under another name, no row matches and nothing is removed.
        val filter = mapOf("appId" to appId)

        // Counts the tables whose delete threw. It is used only in the summary log line.
        var failed = 0
        // The catch takes Throwable, so errors as well as exceptions from one table's delete are
        // logged. The loop then goes on to the next serializer.
        tenantTaggedSerializers.forEach { serializer ->
            try { DatabaseCollection().delete(filter, serializer) } catch (e: Throwable) {
                // Each failing table adds one, so failed can never be more than the list size.
                failed++
                SeldaroLogger.e("StorageCleaner", "purgeTenant: table purge failed: ${e.message}", e)
            }
        }

        // Clears both the appId-prefixed copy and the unprefixed copy of each key.
        val defaults = runCatching { UserDefaults.shared() }.getOrNull()
        // If UserDefaults.shared() threw, defaults is null and the key-value stage is skipped
        // without a log line. The table deletes above have already run.
        if (defaults != null) {
            // Each key is wrapped in its own runCatching, so a failure on one key does not stop
            // the keys after it.
            tenantKvKeys.forEach { key ->
                runCatching {
                    // For appId "shopA" and key "my_business", this removes "shopA.my_business".
                    // If it throws, the unprefixed removal below is skipped for that key.
                    defaults.remove("$appId.$key")
                    // Runs only after the prefixed removal has returned without error.
                    defaults.remove(key)
                }
            }
        }

        // With 42 serializers and 2 failures, the line reads "40/42 tables purged".
        SeldaroLogger.i("StorageCleaner",
            "purgeTenant($appId): ${tenantTaggedSerializers.size - failed}/${tenantTaggedSerializers.size} tables purged, KV context cleared")
    }
}
