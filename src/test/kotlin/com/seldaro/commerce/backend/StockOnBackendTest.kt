/*
 * Exercises the stock side of inventory: restock alerts, the stock health and velocity reports,
 * purchase and transfer orders, the stock movement ledger, stock audits and storage locations, and
 * a callback that throws. Most tests first make a product with the helper, which starts it at ten
 * units on hand. Each test then checks how one network moves or reports that quantity. Money comes
 * back in hundredths, so an MRP of 30.0 reads as Money(3_000). Status flows are checked both ways:
 * each allowed step returns the new status, and an out-of-order step returns a failed Result.
 */
package com.seldaro.commerce.backend

import com.seldaro.commerce.feature.cart.viewModel.CartViewModel
import com.seldaro.commerce.feature.inventory.audit.handler.StockAuditHandler
import com.seldaro.commerce.feature.inventory.health.network.StockHealthNetwork
import com.seldaro.commerce.feature.inventory.location.network.StorageLocationNetwork
import com.seldaro.commerce.feature.inventory.product.viewModel.ProductViewModel
import com.seldaro.commerce.feature.inventory.purchaseorder.network.PurchaseOrderNetwork
import com.seldaro.commerce.feature.inventory.restock.network.RestockAlertNetwork
import com.seldaro.commerce.feature.inventory.supplier.network.SupplierNetwork
import com.seldaro.commerce.feature.inventory.transferOrder.network.TransferOrderNetwork
import com.seldaro.commerce.feature.inventory.velocity.network.InventoryVelocityNetwork
import com.seldaro.commerce.feature.inventory.warehouse.network.WarehouseNetwork
import com.seldaro.commerce.feature.inventory.warehouseStock.network.WarehouseStockNetwork
import com.seldaro.commerce.feature.order.viewModel.OrderViewModel
import com.seldaro.core.feature.inventory.audit.network.CreateStockAuditRequest
import com.seldaro.core.feature.inventory.audit.network.UpdateStockAuditRequest
import com.seldaro.core.feature.inventory.health.network.RetrieveStockHealthRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByZoneRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderItemRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.restock.network.CheckRestockAlertsRequest
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertRequest
import com.seldaro.core.feature.inventory.supplier.network.CreateSupplierRequest
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderItemRequest
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityRequest
import com.seldaro.core.feature.inventory.warehouse.network.CreateWarehouseRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.CreateWarehouseStockRequest
import com.seldaro.core.feature.inventory.warehouseStock.network.RetrieveWarehouseStocksByWarehouseRequest
import com.seldaro.core.feature.money.Money
import com.seldaro.core.feature.order.model.Order
import com.seldaro.core.feature.product.model.Product
import com.seldaro.core.feature.stock.model.StockMovementReason
import com.seldaro.core.feature.stock.network.CreateStockMovementRequest
import com.seldaro.core.feature.stock.network.RetrieveStockMovementRequest
import com.seldaro.core.feature.stock.network.StockMovementNetwork
import com.seldaro.core.navigation.NavArgs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Inventory's stock side — restock, health and velocity, purchase and transfer orders, audits, the stock ledger — through the SDK's own networks and handlers on the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class StockOnBackendTest {
    /**
     * JUnit makes a new instance per test method, so each test starts its own business here.
     */
    private val business = CommerceApp.start()

    /** A product of ten on hand at [mrp] (cost [cost]), made through ProductViewModel as the product form makes it. */
    private fun product(name: String, mrp: Double, cost: Double = 0.0): Product {
        // Going through the view model gives the product the same fields the product form gives
        // it, including its price record.
        val products = ProductViewModel(business)
        assertTrue(awaitCall<Boolean> {
            // Third argument 10 is the quantity on hand, seventh the cost and eighth the MRP; the
            // later price slots repeat the MRP.
            products.createNewProduct(true, name, 10, "", "", "", cost, mrp, 0.0, mrp, mrp, mrp, 0.0, 0.0, 0.0, "INR", "₹", "INR", 1, 0.0, callBack = it)
        })
        // Names are unique per test, so the product is found by name once it appears in the list.
        return products.allProducts.await { list -> list.any { it.name == name } }.first { it.name == name }
    }

    @Test
    fun restockCheckTriggersTheRulesAtOrUnderTheirReorderPoint() = runBlocking {
        val tea = product("Restock Tea", 50.0)
        // The supplier's four-day lead time is what the alert below reports as estimatedLeadDays.
        val supplier = SupplierNetwork.shared().createAsync(CreateSupplierRequest(business.id, "Leaf & Co", leadTimeDays = 4)).getOrThrow().payload!!
        val net = RestockAlertNetwork.shared()
        net.createAsync(CreateRestockAlertRequest(productId = tea.id, reorderPoint = 12, supplierId = supplier.id, businessId = business.id)).getOrThrow()
        // A second rule for the same product with reorder point 5 is not reached by ten units, so
        // single() below expects one alert, from the first rule.
        net.createAsync(CreateRestockAlertRequest(productId = tea.id, reorderPoint = 5, businessId = business.id)).getOrThrow()
        // Worked: twice the reorder point of 12 is 24; less the 10 on hand, that gives the
        // suggested 14. The 4 lead days are the supplier's leadTimeDays.
        val alert = net.checkAlertsAsync(CheckRestockAlertsRequest(business.id)).getOrThrow().payload.single { it.productId == tea.id }
        // Ten on hand against a reorder point of 12: order up to twice the point.
        assertEquals(listOf(10L, 14L, 4L), listOf(alert.currentQuantity, alert.suggestedQuantity, alert.estimatedLeadDays.toLong()))
        assertEquals("MEDIUM" to "Restock Tea", alert.priority to alert.productName)
    }

    @Test
    fun salesShowInTheHealthAndVelocityReports() = runBlocking {
        val pen = product("Health Pen", 30.0, cost = 20.0)
        // Never sold, this product is the dead-stock case below.
        val dust = product("Health Dust", 5.0)
        val cart = CartViewModel()
        val args = NavArgs(userId = CommerceApp.userId, businessId = business.id)
        // The pen is added twice, so the order below sells two units.
        repeat(2) { assertTrue(awaitCall<Boolean> { cart.addToCart(pen, args, it) }) }
        // The order is placed from the cart's items; awaitCall turns the two-value callback into a
        // pair and only the success flag is checked.
        assertTrue(awaitCall<Pair<Boolean, Order?>> { done -> OrderViewModel(business).create(args, cart, cart.cartItems.value) { ok, o -> done(ok to o) } }.first)

        val health = StockHealthNetwork.shared().retrieveAsync(RetrieveStockHealthRequest(business.id)).getOrThrow().payload
        val penHealth = health.single { it.productId == pen.id }
        // Sale price 30.0 reads as Money(3_000); stock value is 10 × 3_000 = 30_000 and cost value
        // 10 × 2_000 = 20_000, both on ten units.
        assertEquals(listOf(Money(3_000), Money(30_000), Money(20_000)), listOf(penHealth.salePrice, penHealth.stockValue, penHealth.costValue))
        // The sale happened today, so daysSinceLastSale is 0.
        assertEquals("NORMAL" to 0L, penHealth.movementClass to penHealth.daysSinceLastSale)
        // With no sales the second product is DEAD_STOCK and falls in ABC class C.
        assertEquals("DEAD_STOCK" to "C", health.single { it.productId == dust.id }.let { it.movementClass to it.abcCategory })

        val velocity = InventoryVelocityNetwork.shared().retrieveAsync(RetrieveInventoryVelocityRequest(business.id)).getOrThrow().payload.single { it.productId == pen.id }
        // Two units at 3_000 give revenue 6_000, and current stock still reads 10.
        assertEquals(Triple(2L, Money(6_000), 10L), Triple(velocity.unitsSold, velocity.totalRevenue, velocity.currentStock))
        // The velocity network classes these two sales as SLOW, with 450.0 days of stock
        // remaining.
        assertEquals("SLOW" to 450.0, velocity.velocityClass to velocity.daysOfStockRemaining)
    }

    @Test
    fun purchaseOrderIsTotalledSentAndReceivedIntoStock() = runBlocking {
        val ink = product("PO Ink", 40.0)
        val net = PurchaseOrderNetwork.shared()
        // Two lines for the same product: 5 at 12.5 and 2 at 100.0.
        val po = net.createAsync(CreatePurchaseOrderRequest(business.id, supplierName = "Acme", items = listOf(
            CreatePurchaseOrderItemRequest(ink.id, "PO Ink", 5, 12.5), CreatePurchaseOrderItemRequest(ink.id, "PO Ink", 2, 100.0)))).getOrThrow().payload!!
        // Worked: 5 × 12.5 = 62.5 plus 2 × 100.0 = 200.0 gives 262.5, or Money(26_250); totalItems
        // sums quantities, 5 + 2 = 7.
        assertEquals(Triple("DRAFT", Money(26_250), 7), Triple(po.status, po.totalAmount, po.totalItems))
        assertTrue(po.poNumber.startsWith("PO-"))
        // A DRAFT order cannot be received; it has to be sent first.
        assertTrue(net.receiveAsync(ReceivePurchaseOrderRequest(po.id, business.id)).isFailure)
        assertEquals("SENT", net.sendAsync(SendPurchaseOrderRequest(po.id, business.id)).getOrThrow().payload!!.status)
        val received = net.receiveAsync(ReceivePurchaseOrderRequest(po.id, business.id)).getOrThrow().payload!!
        // Receiving takes in all 7 ordered units at once.
        assertEquals("RECEIVED" to 7, received.status to received.itemsReceived)
        // A received order can no longer be cancelled.
        assertTrue(net.cancelAsync(CancelPurchaseOrderRequest(po.id, business.id)).isFailure)
        val stock = StockHealthNetwork.shared().retrieveAsync(RetrieveStockHealthRequest(business.id)).getOrThrow().payload.single { it.productId == ink.id }
        // Receipt adds 7 to the ten units from the helper, giving 17.
        assertEquals(17L, stock.quantity)
    }

    @Test
    fun transferLeavesOneWarehouseWhenShippedAndReachesTheOtherWhenReceived() = runBlocking {
        val houses = WarehouseNetwork.shared()
        val from = houses.createAsync(CreateWarehouseRequest(business.id, "North")).getOrThrow().payload!!
        val to = houses.createAsync(CreateWarehouseRequest(business.id, "South")).getOrThrow().payload!!
        val stocks = WarehouseStockNetwork.shared()
        // Available is quantity less reserved: 8 − 2 = 6.
        assertEquals(6L, stocks.createAsync(CreateWarehouseStockRequest(from.id, "p1", "inv1", business.id, quantity = 8, reservedQty = 2)).getOrThrow().payload!!.availableQty)
        val net = TransferOrderNetwork.shared()
        val big = net.createAsync(CreateTransferOrderRequest(business.id, from.id, to.id, items = listOf(CreateTransferOrderItemRequest("inv1", "Rice", 7)))).getOrThrow().payload!!
        // Seven units exceed the six available, so the order is created but shipping it is
        // refused.
        assertTrue(net.shipAsync(ShipTransferOrderRequest(big.order.id)).isFailure)
        val t = net.createAsync(CreateTransferOrderRequest(business.id, from.id, to.id, items = listOf(CreateTransferOrderItemRequest("inv1", "Rice", 5)))).getOrThrow().payload!!
        assertEquals("DRAFT" to 5, t.order.status to t.items.single().quantity)
        assertEquals("IN_TRANSIT", net.shipAsync(ShipTransferOrderRequest(t.order.id)).getOrThrow().payload!!.status)
        // Shipping takes the 5 units out of the source at once, leaving 6 − 5 = 1 available.
        assertEquals(1L, stocks.listByWarehouseAsync(RetrieveWarehouseStocksByWarehouseRequest(from.id)).getOrThrow().payload.single().availableQty)
        val done = net.receiveItemsAsync(ReceiveTransferOrderRequest(t.order.id)).getOrThrow().payload!!
        assertEquals("RECEIVED" to true, done.order.status to done.items.single().isFullyReceived)
        // The destination only gets the 5 units once they are received.
        assertEquals(5L, stocks.listByWarehouseAsync(RetrieveWarehouseStocksByWarehouseRequest(to.id)).getOrThrow().payload.single().quantity)
        // Retrieving an unknown transfer id fails.
        assertTrue(net.retrieveAsync(RetrieveTransferOrderRequest("no-such-transfer")).isFailure)
    }

    @Test
    fun stockMovementsKeepTheLedgerAndTheQuantityOnHand() = runBlocking {
        val soap = product("Ledger Soap", 20.0)
        // The ledger network is built directly rather than taken from a shared instance.
        val ledger = StockMovementNetwork()
        // A movement with only a quantity adds it: ten on hand plus 5 gives a balance of 15.
        assertEquals(15L, ledger.createAsync(CreateStockMovementRequest(business.id, soap.id, quantity = 5)).getOrThrow().balanceAfter)
        val count = ledger.createAsync(CreateStockMovementRequest(business.id, soap.id, reason = StockMovementReason.STOCKTAKE, quantity = 12)).getOrThrow()
        // A STOCKTAKE sets the count to 12 instead of adding, so its delta is 12 − 15 = −3.
        assertEquals(-3L, count.delta)
        // A client that saw an older balance is turned away.
        assertTrue(ledger.createAsync(CreateStockMovementRequest(business.id, soap.id, reason = StockMovementReason.SOLD, quantity = 1, observedBalance = 15)).isFailure)
        // Entries come back newest first, and the refused SOLD movement left none.
        assertEquals(listOf(12L, 15L), ledger.retrieveAsync(RetrieveStockMovementRequest(business.id, soap.id)).getOrThrow().map { it.balanceAfter })
    }

    @Test
    fun auditCompletesOnceAndLocationsListByZone() = runBlocking {
        val audits = StockAuditHandler.shared()
        // createAudit returns nothing; the new audit shows up in repository.selectedAudit.
        audits.createAudit(CreateStockAuditRequest(business.id, "audit-store"))
        val audit = audits.repository.selectedAudit.await { it != null }!!
        assertEquals("DRAFT", audit.status)
        audits.updateAudit(UpdateStockAuditRequest(audit.id, business.id, status = "COMPLETED"))
        // Completing the audit stamps completedAt.
        assertTrue(audits.repository.selectedAudit.await { it?.status == "COMPLETED" }!!.completedAt.isNotBlank())
        // Moving a completed audit back to IN_PROGRESS is refused; the test then waits for
        // selectedAudit to become null.
        audits.updateAudit(UpdateStockAuditRequest(audit.id, business.id, status = "IN_PROGRESS"))
        audits.repository.selectedAudit.await { it == null }

        val locations = StorageLocationNetwork.shared()
        // Two locations in the same warehouse, one in zone A and one in zone B.
        listOf("A", "B").forEach { locations.createAsync(CreateStorageLocationRequest("wh-zones", business.id, zone = it)).getOrThrow() }
        // Listing by zone returns only the zone-A location.
        assertEquals(listOf("A"), locations.listByZoneAsync(RetrieveStorageLocationsByZoneRequest("wh-zones", "A")).getOrThrow().payload.map { it.zone })
    }

    @Test
    fun warehouseCreateReportsOnceWhenTheCallerFailsOnTheResult() = runBlocking {
        val results = mutableListOf<String?>()
        // The callback records the name and then throws; runCatching absorbs the throw so the test
        // can check how often the callback ran.
        runCatching { WarehouseNetwork.shared().create(CreateWarehouseRequest(business.id, "East")) { results += it?.payload?.name; error("caller failed") } }
        // Exactly one entry: create must not call the callback again, with null or otherwise,
        // after the caller's own exception.
        assertEquals(listOf<String?>("East"), results)
    }
}
