/*
 * Tests storage tables on the shared app database under Robolectric: task storage and lookup, and
 * tenant scoping by SeldaroClientConfig.appId for sync events and cart items. It also covers
 * snake_case query keys, map encoding and documents with a null _id. Tests that set appId reset it
 * to an empty string in finally so later tests do not read under a tenant.
 */
package com.seldaro.storage.collection

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.productSubCategory.model.ProductSubCategory
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.core.feature.task.model.SubTask
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.database.AppDatabase
import com.seldaro.storage.feature.sync.table.SyncTable
import com.seldaro.storage.table.cart.CartDatabaseTable
import com.seldaro.storage.table.inventory.product_sub_category.ProductSubCategoryDatabaseTable
import com.seldaro.storage.table.task.TaskDatabaseTable
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseCollectionTest {

    @Before
    fun open() {
        // Every test runs against the database opened under this file name.
        AppDatabase.shared().createDb("collection-test.db")
    }

    /**
     * Each subtask's id and title are the given string, and the task's id is set after
     * construction.
     */
    private fun task(id: String, title: String, by: String, to: String, vararg subtasks: String) =
        SeldaroTask(title = title, assignedBy = by, assignedTo = to, subtasks = subtasks.map { SubTask(id = it, title = it) })
            .apply { this.id = id }

    @Test
    fun taskIsInsertedQueriedUpdatedAndDeleted() = runBlocking {
        val table = TaskDatabaseTable()
        table.insertSuspend(task("t1", "Stock count", "owner", "clerk", "a", "b"))
        table.insertSuspend(task("t2", "Unrelated", "x", "y"))

        // The lookup key matches assignedTo here and assignedBy below, so one retrieve finds tasks
        // given by or to a person.
        val found = table.retrieveSuspend("clerk")
        assertEquals(listOf("t1"), found.map { it.id })
        assertEquals(listOf("a", "b"), found.single().subtasks.map { it.id })
        assertEquals(listOf("t1"), table.retrieveSuspend("owner").map { it.id })

        // Inserting an existing id replaces the task: the title changes and the subtasks become
        // only "c", with no merge into a and b.
        table.insertSuspend(task("t1", "Stock count v2", "owner", "clerk", "c"))
        val updated = table.retrieveSuspend("clerk").single()
        assertEquals("Stock count v2", updated.title)
        assertEquals(listOf("c"), updated.subtasks.map { it.id })

        table.deleteSuspend("t1")
        assertTrue(table.retrieveSuspend("clerk").isEmpty())
        // Deleting t1 leaves the unrelated t2 in place.
        assertEquals(listOf("t2"), table.retrieveSuspend("y").map { it.id })
    }

    @Test
    fun syncEventsAreReadForTheActiveTenantAndStatusOnly() = runBlocking {
        val table = SyncTable()
        table.insertSuspend(SyncEvent(eventId = "e1").apply { id = "e1" }, appId = "shop1")
        table.insertSuspend(SyncEvent(eventId = "e2").apply { id = "e2" }, appId = "shop2")
        // An event stored with an empty appId is read by shop1 as well, while shop2's event and
        // the DONE event are not among its pending ones.
        table.insertSuspend(SyncEvent(eventId = "e3").apply { id = "e3" }, appId = "")
        table.insertSuspend(SyncEvent(eventId = "e4", status = "DONE").apply { id = "e4" }, appId = "shop1")
        // The tenant is chosen after the inserts, which name their appId explicitly; it only
        // decides what the reads return.
        SeldaroClientConfig.appId = "shop1"
        try {
            assertEquals(setOf("e1", "e3"), table.retrieveByStatus("PENDING").map { it.eventId }.toSet())
            table.updateStatusSuspend("e1", "DONE", null, retryCount = 2)
            assertEquals(listOf("e3"), table.retrieveByStatus("PENDING").map { it.eventId })
            // The status update also stores the given retry count, here 2.
            assertEquals(2, table.retrieveByStatus("DONE").single { it.eventId == "e1" }.retryCount)
        } finally {
            SeldaroClientConfig.appId = ""
        }
    }

    @Test
    fun snakeCaseQueryKeysNameTheCamelCaseFields() = runBlocking {
        val table = ProductSubCategoryDatabaseTable()
        table.insertSuspend(ProductSubCategory(businessId = "b1", categoryId = "shoes").apply { id = "s1" })
        table.insertSuspend(ProductSubCategory(businessId = "b1", categoryId = "hats").apply { id = "s2" })
        // As the test name says, the tables query with snake_case keys, and these lookups only
        // pass if those keys reach categoryId and businessId.
        assertEquals(listOf("s1"), table.findSuspend("shoes").map { it.id })
        assertEquals(setOf("s1", "s2"), table.retrieveSuspend("b1").map { it.id }.toSet())
    }

    @Serializable
    data class PriceList(val businessId: String = "", val prices: Map<String, Int> = emptyMap())

    @Test
    fun mapFieldIsEncodedAsANestedMap() {
        val encoded = DatabaseCollectionHelper().encodeToMap(PriceList.serializer(), PriceList("b1", mapOf("tea" to 3, "milk" to 2)))
        /**
         * The map field stays a nested map of Int values in the encoded result.
         */
        assertEquals(mapOf("tea" to 3, "milk" to 2), encoded["prices"])
    }

    @Serializable
    data class LegacyKeyed(@SerialName("_id") val mongoId: String? = null, val id: String = "", val businessId: String = "")

    @Test
    fun documentsWithNullMongoIdAreKeptUnderTheirId() = runBlocking {
        val collection = DatabaseCollection()
        collection.insertSuspend(LegacyKeyed(id = "k1", businessId = "legacy"), LegacyKeyed.serializer())
        collection.insertSuspend(LegacyKeyed(id = "k2", businessId = "legacy"), LegacyKeyed.serializer())
        val found = collection.findAllSuspend(mapOf("businessId" to "legacy"), LegacyKeyed.serializer())
        /**
         * Two documents whose _id is null are both kept and found under their own id.
         */
        assertEquals(setOf("k1", "k2"), found.map { it.id }.toSet())
    }

    @Test
    fun cartDeleteAllKeepsTheOtherTenantsItems() = runBlocking {
        val table = CartDatabaseTable()
        try {
            SeldaroClientConfig.appId = "shop2"
            table.insertSuspend(CartItem(userId = "cartUser", productId = "p2").apply { id = "c2" })
            SeldaroClientConfig.appId = "shop1"
            table.insertSuspend(CartItem(userId = "cartUser", productId = "p1").apply { id = "c1" })
            // c2 was stored under shop2 and c1 under shop1, so deleteAll while shop1 is active
            // must remove only c1.
            table.deleteAll()
            assertTrue(table.retrieveForUserSuspend("cartUser").isEmpty())
            SeldaroClientConfig.appId = "shop2"
            assertEquals(listOf("c2"), table.retrieveForUserSuspend("cartUser").map { it.id })
        } finally {
            SeldaroClientConfig.appId = ""
        }
    }
}
