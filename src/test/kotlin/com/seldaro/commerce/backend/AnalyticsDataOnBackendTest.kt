/*
 * The shop is built on the first test instance and reused by every later one, so its single order
 * of three units is what the sales, margin, turnover and customer figures are derived from. The
 * build goes through the view models as the app uses them: products through ProductViewModel, a
 * cart through CartViewModel and an order through OrderViewModel, each callback turned into a
 * blocking call. Later tests add audit entries, a build config and an FCM config to the same shop.
 * The import and export test makes its own business for the imported rows.
 */
package com.seldaro.commerce.backend

import com.seldaro.business.feature.business.network.BusinessNetwork
import com.seldaro.commerce.feature.analytics.handler.CommerceAnalyticsHandler
import com.seldaro.commerce.feature.analytics.handler.InventoryAnalyticsHandler
import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.DashboardAnalyticsRequest
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsNetwork
import com.seldaro.commerce.feature.analytics.network.InventoryAnalyticsRequest
import com.seldaro.commerce.feature.analytics.viewModel.AnalyticsViewModel
import com.seldaro.commerce.feature.appbuild.network.AppBuildNetwork
import com.seldaro.commerce.feature.appbuild.network.StoreFcmConfigNetwork
import com.seldaro.commerce.feature.auditlog.network.AuditLogNetwork
import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.dataio.network.DataIONetwork
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.core.feature.analytics.tracking.TrackingBatch
import com.seldaro.core.feature.analytics.tracking.TrackingEvent
import com.seldaro.core.feature.analytics.tracking.TrackingNetwork
import com.seldaro.core.feature.appbuild.model.AppPlatform
import com.seldaro.core.feature.appbuild.model.AppReleaseStatus
import com.seldaro.core.feature.appbuild.network.CreateAppBuildConfigRequest
import com.seldaro.core.feature.appbuild.network.DeleteStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.RetrieveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.SaveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.TriggerBuildRequest
import com.seldaro.core.feature.auditlog.network.CreateAuditLogRequest
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogRequest
import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.dataio.network.CreateExportRequest
import com.seldaro.core.feature.dataio.network.CreateImportRequest
import com.seldaro.core.feature.dataio.network.GetJobStatusRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.navigation.NavArgs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Analytics, data import/export, audit log, app builds and FCM config through the SDK's own handlers and networks on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsDataOnBackendTest {
    /**
     * JUnit makes a new instance per test, and each one takes the cached business from the
     * companion.
     */
    private val shop = shop()

    companion object {
        // Holds the business after its first build, so every test instance shares one shop and one
        // order.
        private var shop: Business? = null

        // Creates a business for the app's user and fails the call if the Result is a failure or
        // the payload is null.
        private fun newBusiness(name: String) = runBlocking {
            BusinessNetwork.shared().createAsync(CreateBusinessRequest(userId = CommerceApp.userId, name = name)).getOrThrow().payload!!
        }

        /** A business of its own with one order: 2 × Pen (cost 50, 100 − 20, +18% tax) and 1 × Pad (cost 30, 50 tax included), ten of each in stock. */
        fun shop(): Business = shop ?: run {
            // Runs only on the first call, when the cache is empty, and starts the app before any
            // network call in this class.
            CommerceApp.start()
            val biz = newBusiness("Analytics Shop")
            val products = ProductViewModel(biz)
            // Creates a product with a quantity of 10, passes mrp − discount in three price slots
            // and tax / 2 in two, waits until the product list holds the name, and returns that
            // item.
            fun product(name: String, cost: Double, mrp: Double, discount: Double, tax: Double, included: Int): Product {
                assertTrue(awaitCall<Boolean> {
                    products.createNewProduct(true, name, 10, "", "stationery", "", cost, mrp, discount, mrp - discount, mrp - discount, mrp - discount,
                        tax / 2, tax / 2, 0.0, "INR", "₹", "INR", included, tax, callBack = it)
                })
                return products.allProducts.await { list -> list.any { it.name == name } }.first { it.name == name }
            }
            // Pen sells at 100 − 20 = 80 a unit, with 18% added on top since included is 0.
            val pen = product("Pen", 50.0, 100.0, 20.0, 18.0, 0)
            // Pad sells at 50, with its 5% tax inside the price since included is 1.
            val pad = product("Pad", 30.0, 50.0, 0.0, 5.0, 1)
            val args = NavArgs(userId = CommerceApp.userId, businessId = biz.id)
            val cart = CartViewModel()
            // Adding Pen twice and Pad once gives two units and one unit on the order.
            listOf(pen, pen, pad).forEach { p -> assertTrue(awaitCall<Boolean> { cart.addToCart(p, args, it) }) }
            // Waits for a computed cart total before the order reads the cart.
            cart.totalAmount.await { it > 0 }
            // create reports through a two-argument callback; only the order is passed on, and !!
            // fails if none was made.
            val order = awaitCall<Order?> { done -> OrderViewModel(biz).create(args, cart, cart.cartItems.value) { _, o -> done(o) } }!!
            // Money counts hundredths here, so 23 880 is the 238.80 total, all of it pending.
            assertEquals(Money(23_880), order.pendingAmount)
            // The business is cached only after every step above has passed.
            biz.also { shop = it }
        }
    }

    @Test
    fun salesProfitAndTurnoverComeFromTheOrderLines() {
        val sales = runBlocking { DashboardAnalyticsNetwork.shared().getSalesAnalyticsAsync(DashboardAnalyticsRequest(shop.id)).getOrThrow() }
        // 2 × 80 + 18% tax + 50 = 238.80, of which 28.80 is tax; three units.
        assertEquals(Triple(Money(23_880), Money(2_880), 3), Triple(sales.totalGrossSales, sales.totalTaxCollected, sales.totalUnitsSold))
        val margin = runBlocking { InventoryAnalyticsNetwork.shared().getProfitMarginAsync(InventoryAnalyticsRequest(shop.id)).getOrThrow() }
        // Revenue before tax 160 + 50, against a cost of 2 × 50 + 30.
        assertEquals(Triple(Money(21_000), Money(13_000), Money(8_000)), Triple(margin.totalRevenue, margin.totalCost, margin.totalProfit))
        val handler = InventoryAnalyticsHandler.shared()
        handler.fetchTurnover(shop.id)
        // Waiting for this shop's id keeps a turnover from another business from being read.
        val turnover = handler.repository.turnover.await { it?.businessId == shop.id }!!
        // Three of twenty units in stock sold; both products sell slower than they are stocked.
        assertEquals(Triple(0.15, 2, 210.0), Triple(turnover.averageTurnoverRate, turnover.slowMovingCount, turnover.totalSalesValue))
        // Both products are "stationery", so the one category carries the whole 80.00 profit, 210
        // − 130.
        assertEquals(Money(8_000), turnover.categories.single().grossProfit)
    }

    @Test
    fun revenueTopSellersAndCustomersThroughTheAnalyticsHandler() = runBlocking {
        val analytics = CommerceAnalyticsHandler.shared()
        // One revenue point is expected: the order's 238.8 as a plain number, not Money.
        assertEquals(listOf(238.8), analytics.revenue(shop.id, "THIS_MONTH").map { it.value })
        // Pen comes first with two units against Pad's one.
        assertEquals(listOf("Pen", "Pad"), analytics.topSellers(shop.id, 5).map { it.name })
        // One customer in total, and that one new in this period.
        assertEquals(1L to 1L, analytics.customers(shop.id, "THIS_MONTH")!!.let { it.total to it.newThisPeriod })
        val customers = DashboardAnalyticsNetwork.shared().getCustomerAnalyticsAsync(DashboardAnalyticsRequest(shop.id)).getOrThrow()
        assertEquals(Triple(1, 1, Money(23_880)), Triple(customers.totalCustomers, customers.activeCustomers, customers.avgLifetimeValue))
        // fetchAnalytics fills the analytics flow later, so the test waits for a non-null value.
        val overview = AnalyticsViewModel().apply { fetchAnalytics(shop.id) }.analytics.await { it != null }!!
        // totalSales is a plain Long in hundredths, 23 880 for 238.80.
        assertEquals(23_880L to 1L, overview.totalSales to overview.totalOrders)
        // An unknown business is a 404, which the callback form reports as no data.
        assertTrue(analytics.revenue("no-such-business", "THIS_MONTH").isEmpty())
        // The suspend form reports the same unknown business as a failed Result.
        assertTrue(DashboardAnalyticsNetwork.shared().getSalesAnalyticsAsync(DashboardAnalyticsRequest("no-such-business")).isFailure)
    }

    @Test
    fun importedRowsAreCountedAndExportedAgain() = runBlocking {
        val biz = newBusiness("Import Shop")
        // Four data rows: Tea and Coffee are complete, one row has no name and one is too short,
        // which gives 4 rows, 2 successes and 2 errors.
        val csv = java.io.File.createTempFile("products", ".csv").apply { deleteOnExit(); writeText("name,quantity,sku\nTea,5,T-1\n,2,X\nCoffee,3,C-1\nBad,row\n") }
        val io = DataIONetwork.shared()
        // The CSV is handed over as a file: URI, not uploaded.
        val job = io.createImportAsync(CreateImportRequest(biz.id, "PRODUCT", csv.toURI().toString(), createdBy = CommerceApp.userId)).getOrThrow().payload!!
        assertEquals("PENDING", job.status)
        // The test expects each status read to move the job one step: PENDING at creation,
        // PROCESSING on the first read, COMPLETED on the second.
        suspend fun importStatus() = io.getImportJobStatusAsync(GetJobStatusRequest(job.id, biz.id)).getOrThrow().payload!!
        assertEquals("PROCESSING", importStatus().status)
        val done = importStatus()
        assertEquals(listOf(4, 2, 2), listOf(done.totalRows, done.successCount, done.errorCount))
        assertEquals("COMPLETED" to 2, done.status to done.errorDetails.size)
        // Asking for the same job under another business fails.
        assertTrue(io.getImportJobStatusAsync(GetJobStatusRequest(job.id, shop.id)).isFailure)

        val export = io.createExportAsync(CreateExportRequest(biz.id, "PRODUCT", createdBy = CommerceApp.userId)).getOrThrow().payload!!
        // Reads the status twice and keeps the second answer, which is expected to be complete.
        val file = List(2) { io.getExportJobStatusAsync(GetJobStatusRequest(export.id, biz.id)).getOrThrow().payload!! }.last()
        assertEquals("COMPLETED" to 2, file.status to file.totalRecords)
        // The download URL is fetched directly, and the export must list both imported products.
        assertTrue(java.net.URL(file.downloadUrl).readText().let { "Tea" in it && "Coffee" in it })
        // An unknown entity type is refused when the export is created.
        assertTrue(io.createExportAsync(CreateExportRequest(biz.id, "SPACESHIP", createdBy = CommerceApp.userId)).isFailure)
    }

    @Test
    fun auditEntriesAreReadBackByBusinessAndAction() = runBlocking {
        val log = AuditLogNetwork.shared()
        listOf("PRICE_CHANGED", "PRODUCT_DELETED").forEach {
            log.createAsync(CreateAuditLogRequest(shop.id, CommerceApp.userId, action = it, entityType = "PRODUCT")).getOrThrow()
        }
        // An empty action is refused.
        assertTrue(log.createAsync(CreateAuditLogRequest(shop.id, CommerceApp.userId, action = "", entityType = "PRODUCT")).isFailure)
        val found = log.retrieveAsync(RetrieveAuditLogRequest(shop.id, action = "PRICE_CHANGED")).getOrThrow()
        // Filtering by action gives one entry and a total of 1.
        assertEquals(listOf("PRICE_CHANGED") to 1L, found.payload.map { it.action } to found.total)
        assertEquals(2L, log.retrieveAsync(RetrieveAuditLogRequest(shop.id)).getOrThrow().total)
    }

    @Test
    fun buildsQueueOneReleaseAPlatformAndCancelOnce() = runBlocking {
        val builds = AppBuildNetwork.shared()
        val config = builds.createConfigAsync(CreateAppBuildConfigRequest(shop.id, appName = "Shop App")).getOrThrow().payload!!
        val queued = builds.triggerBuildAsync(TriggerBuildRequest(config.id, shop.id, listOf(AppPlatform.ANDROID, AppPlatform.IOS))).getOrThrow().payload
        // Each requested platform gets its own release, each numbered 1 under a new config.
        assertEquals(listOf(AppPlatform.ANDROID to 1, AppPlatform.IOS to 1), queued.map { it.platform to it.buildNumber })
        assertTrue(queued.all { it.status == AppReleaseStatus.QUEUED && it.versionName == "1.0.0" })
        // Cancelling a queued build marks it FAILED, and a second cancel of the same build fails.
        assertEquals(AppReleaseStatus.FAILED, builds.cancelBuildAsync(queued[0].id, shop.id).getOrThrow().payload!!.status)
        assertTrue(builds.cancelBuildAsync(queued[0].id, shop.id).isFailure)
        // Both releases are listed for the config in this order: one still QUEUED and the
        // cancelled one FAILED.
        assertEquals(listOf(AppReleaseStatus.QUEUED, AppReleaseStatus.FAILED), builds.getReleasesAsync(config.id, shop.id, 20).getOrThrow().payload.map { it.status })
        assertTrue(builds.getReleasesAsync("no-such-config", shop.id, 20).isFailure)
    }

    @Test
    fun fcmConfigIsOneAStoreAndKeepsTheServiceAccountToItself() = runBlocking {
        val fcm = StoreFcmConfigNetwork.shared()
        // Saving the service-account JSON is expected to mark the config as configured.
        val saved = fcm.saveConfigAsync(SaveStoreFcmConfigRequest(shop.id, "s1", projectId = "shop-app", serviceAccountJson = "{\"type\":\"service_account\"}"))
            .getOrThrow().payload!!
        assertTrue(saved.isConfigured)
        // A second save for the same shop and store, with only the Android sender id, lands on the
        // same record: the read keeps the first id and project id.
        fcm.saveConfigAsync(SaveStoreFcmConfigRequest(shop.id, "s1", senderIdAndroid = "123")).getOrThrow()
        val read = fcm.retrieveConfigAsync(RetrieveStoreFcmConfigRequest(shop.id, "s1")).getOrThrow().payload!!
        assertEquals(listOf(saved.id, "shop-app", "123"), listOf(read.id, read.projectId, read.senderIdAndroid))
        assertTrue(fcm.deleteConfigAsync(DeleteStoreFcmConfigRequest(saved.id, shop.id)).getOrThrow())
        // After the delete, the read fails rather than returning an empty config.
        assertTrue(fcm.retrieveConfigAsync(RetrieveStoreFcmConfigRequest(shop.id, "s1")).isFailure)
    }

    @Test
    fun trackingEventsWithoutANameAreNotAccepted() = runBlocking {
        val tracking = TrackingNetwork.shared()
        // A batch with one named and one unnamed event is accepted in part, with 1 accepted.
        assertEquals(1, tracking.sendBatchAsync(TrackingBatch(listOf(TrackingEvent("app_opened"), TrackingEvent("")))).getOrThrow().accepted)
        // A batch whose only event has no name fails outright.
        assertTrue(tracking.sendBatchAsync(TrackingBatch(listOf(TrackingEvent("")))).isFailure)
    }
}
