// Stand-in for the maker's backend server, which can't be had: the stock side of inventory, where the
// backend computes what the SDK reads back — the restock check (stored alert rules and store-inventory
// minimums against the quantity on hand), the stock health and velocity reports (from the business's
// orders, products and prices), purchase and transfer orders (numbers, totals, status moves, received
// quantities into stock), warehouse stock availability, storage locations by zone, stock audits and the
// stock-movement ledger. Everything else of these features stays on the generic CRUD in Store.kt.
package stubs.backend

import java.time.Instant
import kotlin.math.round
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object StockHandlers {
    private const val PRODUCTS = "/api/inventory/product"
    private const val PRICES = "/api/inventory/productPrice"
    private const val INVENTORY = "/api/inventory/store_inventory"
    private const val RESTOCK = "/api/inventory/restock"
    private const val PURCHASES = "/api/inventory/purchase-order"
    private const val STOCK = "/api/warehouse/stock"
    private const val TRANSFERS = "/api/warehouse/transfer-order"
    private const val AUDITS = "/api/inventory/audit"
    private const val MOVEMENTS = "/api/stock"
    private const val DAY = 86_400_000L

    fun route(c: Call): Resp? {
        if (c.method == "GET") return when (c.path) {
            "/api/inventory/health/report" -> ok(health(c.query["businessId"].orEmpty(), c.query["storeId"].orEmpty()))
            "/api/inventory/velocity/report" -> ok(velocity(c.query["businessId"].orEmpty(), c.query["storeId"].orEmpty()))
            else -> null
        }
        if (c.method != "POST") return null
        val b = c.body
        val action = c.path.substringAfterLast('/')
        return when (c.path.substringBeforeLast('/')) {
            RESTOCK -> if (action == "check") ok(restockCheck(b)) else null
            PURCHASES -> purchaseOrder(b, action)
            TRANSFERS -> transfer(b, action)
            STOCK -> when (action) {
                "create" -> ok(available(create(STOCK, b)), "Created")
                "update" -> ok(available(merge(Db.byId(STOCK, b.str("id")) ?: missing("warehouse stock", b.str("id")), b)), "Updated")
                else -> null
            }
            "/api/storage-location" -> if (action == "list-by-zone")
                page(Db.live("/api/storage-location").filter { it.str("warehouseId") == b.str("warehouseId") && it.str("zone") == b.str("zone") }, b) else null
            AUDITS -> { c.user(); audit(c, action) }
            MOVEMENTS -> { c.user(); movement(c, action) }
            else -> null
        }
    }

    private fun missing(what: String, id: String): Nothing = fail(404, "not_found", "No $what $id")
    private fun conflict(what: String, status: String): Nothing = fail(409, "invalid_state", "The $what is $status")
    private fun round2(v: Double) = round(v * 100) / 100
    private fun millis(iso: String) = runCatching { Instant.parse(iso).toEpochMilli() }.getOrDefault(System.currentTimeMillis())
    private fun Rec.items() = arr("items").filterIsInstance<JsonObject>()
    private fun Rec.without(key: String) = JsonObject(filterKeys { it != key })

    // ── Sales: the business's orders (not cancelled) through their cart lines, priced as the cart prices them ──
    private class Sale(val productId: String, val quantity: Long, val amount: Long, val at: Long)

    private fun sales(businessId: String, storeId: String, since: Long): List<Sale> = Db.live("/api/order")
        .filter { it.str("businessId") == businessId && (storeId.isBlank() || it.str("storeId") == storeId) && it.str("status") != "CANCELLED" }
        .flatMap { order ->
            val at = millis(order.str("createdAt"))
            order.str("orderItemIds").split(',').mapNotNull { id -> Db.coll("/api/cart/items").firstOrNull { it.str("id") == id.trim() } }
                .map { line -> CommerceHandlers.lineAmounts(line).let { (net, tax) -> Sale(line.str("productId"), line.long("quantity"), net + tax, at) } }
        }.filter { it.at >= since }

    private fun products(businessId: String, storeId: String) =
        Db.live(PRODUCTS).filter { it.str("businessId") == businessId && (storeId.isBlank() || it.str("storeId").isBlank() || it.str("storeId") == storeId) }

    /** ABC by revenue: the products making the first 80% are A, the next 15% B, the rest (and unsold) C. */
    private fun abc(revenue: Map<String, Long>): Map<String, String> {
        val total = revenue.values.sum().toDouble()
        var before = 0L
        return revenue.entries.filter { it.value > 0 }.sortedByDescending { it.value }.associate { (id, amount) ->
            val share = before / total
            before += amount
            id to (if (share < 0.80) "A" else if (share < 0.95) "B" else "C")
        }
    }

    // ── Stock health: each product's stock and its value, how recently and how fast it sells ─────────
    private fun health(businessId: String, storeId: String): List<JsonObject> {
        val now = System.currentTimeMillis()
        val sold = sales(businessId, storeId, now - 90 * DAY).groupBy { it.productId }
        val revenue = sold.mapValues { (_, s) -> s.sumOf { it.amount } }
        val total = revenue.values.sum()
        val classes = abc(revenue)
        return products(businessId, storeId).map { p ->
            val price = Db.byId(PRICES, p.str("productPriceId"))
            val sale = price?.let { maxOf(0L, it.long("mrp") - it.long("discount")) } ?: 0L
            val cost = price?.long("costPrice") ?: 0L
            val qty = p.long("quantity")
            val mine = sold[p.str("id")].orEmpty()
            val last = mine.maxOfOrNull { it.at }
            val lastMonth = mine.filter { it.at >= now - 30 * DAY }.sumOf { it.quantity }
            // Fast: the last 30 days sold at least what is on hand; normal: sold in that month; slow: sold in 90 days.
            val movement = when {
                last == null -> "DEAD_STOCK"
                lastMonth > 0 && lastMonth >= qty -> "FAST_MOVING"
                lastMonth > 0 -> "NORMAL"
                else -> "SLOW_MOVING"
            }
            j("_id" to p.str("id"), "businessId" to businessId, "storeId" to p.str("storeId").ifBlank { storeId }, "productId" to p.str("id"),
                "productName" to p.str("name"), "quantity" to qty, "currentStock" to qty, "salePrice" to sale, "costPrice" to cost,
                "stockValue" to sale * qty, "costValue" to cost * qty, "lastSaleDate" to last?.let { Instant.ofEpochMilli(it).toString() },
                "lastSoldAt" to (last ?: 0L), "daysSinceLastSale" to (now - (last ?: millis(p.str("createdAt")))) / DAY,
                "movementClass" to movement, "healthCategory" to movement, "abcCategory" to (classes[p.str("id")] ?: "C"),
                "revenueContributionPercent" to if (total == 0L) 0.0 else round2((revenue[p.str("id")] ?: 0L) * 100.0 / total),
                "recommendedAction" to when (movement) {
                    "FAST_MOVING" -> "Reorder before it runs out"
                    "NORMAL" -> "Keep the current stock level"
                    "SLOW_MOVING" -> "Order less, or promote it"
                    else -> "Clear it: discount or return to the supplier"
                })
        }
    }

    // ── Velocity: units sold and received over the last 90 days, rates and cover from them ─────────
    private fun velocity(businessId: String, storeId: String): List<JsonObject> {
        val days = 90
        val end = System.currentTimeMillis()
        val start = end - days * DAY
        val sold = sales(businessId, storeId, start).groupBy { it.productId }
        val classes = abc(sold.mapValues { (_, s) -> s.sumOf { it.amount } })
        val received = Db.live(PURCHASES).filter { it.str("businessId") == businessId && millis(it.str("updatedAt")) >= start }
            .flatMap { it.items() }.groupBy { productOf(it.str("inventoryId"), it.str("productId"))?.str("id") }
            .mapValues { (_, items) -> items.sumOf { it.long("quantityReceived") } }
        return products(businessId, storeId).map { p ->
            val units = sold[p.str("id")].orEmpty().sumOf { it.quantity }
            val daily = units.toDouble() / days
            val stock = p.long("quantity")
            val cover = if (daily > 0) stock / daily else 0.0
            j("_id" to p.str("id"), "businessId" to businessId, "storeId" to p.str("storeId").ifBlank { storeId }, "productId" to p.str("id"),
                "productName" to p.str("name"), "totalQuantitySold" to units, "unitsSold" to units, "totalRevenue" to sold[p.str("id")].orEmpty().sumOf { it.amount },
                "avgDailySales" to round2(daily), "averageDailySales" to round2(daily), "avgWeeklySales" to round2(daily * 7), "avgMonthlySales" to round2(daily * 30),
                "currentStock" to stock, "daysOfStockRemaining" to round2(cover), "daysOfSupply" to cover.toInt(), "unitsReceived" to (received[p.str("id")] ?: 0L),
                "sellThroughRate" to if (units + stock == 0L) 0.0 else round2(units * 100.0 / (units + stock)),
                "turnoverRate" to if (stock == 0L) 0.0 else round2(units.toDouble() / stock),
                "velocityClass" to when { daily >= 1.0 -> "FAST"; daily * 7 >= 1.0 -> "MEDIUM"; units > 0 -> "SLOW"; else -> "DEAD" },
                "abcClass" to (classes[p.str("id")] ?: "C"), "analysisPeriodDays" to days, "periodStart" to start, "periodEnd" to end)
        }
    }

    // ── Restock check: alert rules and store-inventory minimums at or under their reorder point ──────
    /** The record holding an item's quantity on hand: its store-inventory row, else the product. */
    private fun stockOf(inventoryId: String, productId: String): Rec? =
        Db.byId(INVENTORY, inventoryId) ?: productOf(inventoryId, productId)

    private fun productOf(inventoryId: String, productId: String): Rec? =
        Db.byId(PRODUCTS, productId) ?: Db.byId(INVENTORY, inventoryId)?.let { Db.byId(PRODUCTS, it.str("productId")) } ?: Db.byId(PRODUCTS, inventoryId)

    private fun restockCheck(b: JsonObject): List<JsonObject> {
        val now = System.currentTimeMillis()
        val sold = sales(b.str("businessId"), b.str("storeId"), now - 30 * DAY).groupBy { it.productId }.mapValues { (_, s) -> s.sumOf { it.quantity } / 30.0 }
        fun inScope(r: Rec) = r.str("businessId") == b.str("businessId") && (b.str("storeId").isBlank() || r.str("storeId") == b.str("storeId"))
        val rules = Db.live(RESTOCK).filter(::inScope)
        val minimums = Db.live(INVENTORY).filter { inScope(it) && it.long("minQuantity") > 0 && rules.none { r -> r.str("inventoryId") == it.str("id") } }
            .map { inv -> j("businessId" to inv.str("businessId"), "storeId" to inv.str("storeId"), "inventoryId" to inv.str("id"), "productId" to inv.str("productId"),
                "productName" to inv.str("name"), "reorderPoint" to inv.long("minQuantity"), "minQuantity" to inv.long("minQuantity"),
                "maxQuantity" to inv.long("maxQuantity"), "status" to "PENDING") }
        return (rules + minimums).mapNotNull { rule ->
            val held = stockOf(rule.str("inventoryId"), rule.str("productId")) ?: return@mapNotNull null
            val current = held.long("quantity")
            val point = rule.long("reorderPoint").takeIf { it > 0 } ?: rule.long("minQuantity")
            if (current > point) return@mapNotNull null
            val productId = productOf(rule.str("inventoryId"), rule.str("productId"))?.str("id") ?: rule.str("productId")
            val rate = sold[productId] ?: 0.0
            val alert = j("currentQuantity" to current, "productId" to productId,
                "productName" to rule.str("productName").ifBlank { held.str("name") }, "reorderPoint" to point,
                "suggestedQuantity" to (rule.long("suggestedQuantity").takeIf { it > 0 } ?: (rule.long("maxQuantity").takeIf { it > 0 } ?: (point * 2)) - current),
                "priority" to when { current <= 0 -> "CRITICAL"; current * 2 <= point -> "HIGH"; else -> "MEDIUM" }, "alertStatus" to "TRIGGERED",
                "daysOfStockRemaining" to if (rate > 0) round2(current / rate) else 0.0,
                "estimatedLeadDays" to (Db.byId("/api/inventory/supplier", rule.str("supplierId"))?.long("leadTimeDays") ?: rule.long("estimatedLeadDays")))
            if (rule.containsKey("id")) JsonObject(merge(rule as Rec, alert)) else JsonObject(rule + alert)
        }
    }

    // ── Adding to and taking from stock ──────────────────────────────────────────────────────────────
    private fun available(stock: Rec): Rec = stock.also { it.put("availableQty", it.long("quantity") - it.long("reservedQty")) }

    /** A warehouse's stock row for an item, made on first receipt. */
    private fun warehouseStock(warehouseId: String, item: JsonObject, businessId: String, make: Boolean): Rec? =
        Db.live(STOCK).firstOrNull { it.str("warehouseId") == warehouseId && it.str("inventoryId") == item.str("inventoryId") }
            ?: if (make) create(STOCK, j("warehouseId" to warehouseId, "inventoryId" to item.str("inventoryId"), "businessId" to businessId,
                "productId" to (productOf(item.str("inventoryId"), "")?.str("id") ?: ""), "quantity" to 0, "reservedQty" to 0)) else null

    private fun addTo(stock: Rec, delta: Long) { merge(stock, j("quantity" to stock.long("quantity") + delta)); if (stock.containsKey("warehouseId")) available(stock) }

    /**
     * The items an order receives: all that is outstanding when the request names none, else each named item
     * (by its id) with its quantity, never more than is outstanding.
     */
    private fun receipts(items: List<JsonObject>, asked: List<JsonObject>, idKey: String): Map<String, Long> =
        if (asked.isEmpty()) items.associate { it.str("id") to it.long("quantity") - it.long("quantityReceived") }.filterValues { it > 0 }
        else asked.associate { a ->
            val item = items.firstOrNull { it.str("id") == a.str(idKey) } ?: missing("order item", a.str(idKey))
            if (a.long("quantityReceived") > item.long("quantity") - item.long("quantityReceived")) fail(422, "over_receipt", "More than is outstanding on ${item.str("productName")}")
            item.str("id") to a.long("quantityReceived")
        }

    private fun received(items: List<JsonObject>, got: Map<String, Long>) = items.map { item ->
        val now = item.long("quantityReceived") + (got[item.str("id")] ?: 0L)
        JsonObject(item + j("quantityReceived" to now, "isFullyReceived" to (now >= item.long("quantity"))))
    }

    // ── Purchase orders: number, lines and total; sent, received into stock, cancelled ───────────────
    private fun purchaseOrder(b: JsonObject, action: String): Resp? {
        if (action == "create") {
            val lines = b.arr("items").filterIsInstance<JsonObject>()
            if (lines.isEmpty()) fail(422, "no_items", "A purchase order needs at least one item")
            val items = lines.map { l ->
                val unit = round(l.dbl("unitPrice") * 100).toLong()
                j("id" to newId(), "inventoryId" to l.str("inventoryId"), "productId" to (productOf(l.str("inventoryId"), "")?.str("id") ?: ""),
                    "productName" to l.str("productName"), "quantity" to l.long("quantity"), "quantityOrdered" to l.long("quantity"),
                    "unitPrice" to unit, "totalPrice" to unit * l.long("quantity"), "quantityReceived" to 0, "isFullyReceived" to false)
            }
            val number = Db.live(PURCHASES).count { it.str("businessId") == b.str("businessId") } + 1
            val po = create(PURCHASES, JsonObject(b.filterKeys { it != "items" }) + j("poNumber" to "PO-%05d".format(number), "status" to "DRAFT",
                "totalAmount" to items.sumOf { it.long("totalPrice") }, "totalItems" to items.sumOf { it.long("quantity") }, "itemsReceived" to 0,
                "orderDate" to System.currentTimeMillis(), "expectedDeliveryDate" to (if (b.long("expectedDate") > 0) Instant.ofEpochMilli(b.long("expectedDate")).toString() else "")))
            po.put("items", items.map { JsonObject(it + j("purchaseOrderId" to po.str("id"))) })
            return ok(po, "Created")
        }
        if (action !in setOf("send", "receive", "cancel")) return null
        val po = Db.byId(PURCHASES, b.str("id")) ?: missing("purchase order", b.str("id"))
        val status = po.str("status")
        return when (action) {
            "send" -> if (status != "DRAFT") conflict("purchase order", status) else ok(merge(po, j("status" to "SENT", "sentAt" to nowIso())), "Sent")
            "cancel" -> if (status in setOf("RECEIVED", "CANCELLED")) conflict("purchase order", status)
                else ok(merge(po, j("status" to "CANCELLED", "cancelledAt" to nowIso(), "cancelReason" to b.str("reason"))), "Cancelled")
            else -> {
                if (status !in setOf("SENT", "PARTIALLY_RECEIVED")) conflict("purchase order", status)
                val got = receipts(po.items(), b.arr("items").filterIsInstance<JsonObject>(), "purchaseOrderItemId")
                po.items().forEach { item -> got[item.str("id")]?.let { n -> stockOf(item.str("inventoryId"), item.str("productId"))?.let { addTo(it, n) } } }
                val items = received(po.items(), got)
                val all = items.all { it.bool("isFullyReceived") == true }
                ok(merge(po, j("items" to items, "itemsReceived" to items.sumOf { it.long("quantityReceived") }, "status" to if (all) "RECEIVED" else "PARTIALLY_RECEIVED",
                    "receivedAt" to if (all) nowIso() else "", "receivedDate" to if (all) System.currentTimeMillis() else 0L)), "Received")
            }
        }
    }

    // ── Transfer orders: out of one warehouse's stock when shipped, into the other's when received ───
    private fun detail(t: Rec, message: String) = ok(j("order" to t.without("items"), "items" to t.items()), message)

    private fun transfer(b: JsonObject, action: String): Resp? {
        if (action == "create") {
            val lines = b.arr("items").filterIsInstance<JsonObject>()
            if (lines.isEmpty()) fail(422, "no_items", "A transfer needs at least one item")
            listOf(b.str("fromWarehouseId"), b.str("toWarehouseId")).forEach { Db.byId("/api/warehouse", it) ?: missing("warehouse", it) }
            if (b.str("fromWarehouseId") == b.str("toWarehouseId")) fail(422, "same_warehouse", "A transfer goes between two warehouses")
            val number = Db.live(TRANSFERS).count { it.str("businessId") == b.str("businessId") } + 1
            val t = create(TRANSFERS, JsonObject(b.filterKeys { it != "items" }) + j("transferNumber" to "TO-%05d".format(number), "status" to "DRAFT"))
            t.put("items", lines.map { j("id" to newId(), "transferOrderId" to t.str("id"), "inventoryId" to it.str("inventoryId"), "productName" to it.str("productName"),
                "quantity" to it.long("quantity"), "quantityReceived" to 0, "isFullyReceived" to false) })
            return detail(t, "Created")
        }
        if (action !in setOf("get", "ship", "receive", "cancel")) return null
        val t = Db.byId(TRANSFERS, b.str("id")) ?: missing("transfer order", b.str("id"))
        val status = t.str("status")
        val from = t.str("fromWarehouseId")
        return when (action) {
            "get" -> detail(t, "OK")
            "ship" -> {
                if (status != "DRAFT") conflict("transfer order", status)
                val rows = t.items().map { item ->
                    val stock = warehouseStock(from, item, t.str("businessId"), false)
                    if (stock == null || stock.long("quantity") - stock.long("reservedQty") < item.long("quantity"))
                        fail(409, "insufficient_stock", "Not enough ${item.str("productName")} in the sending warehouse")
                    stock to item.long("quantity")
                }
                rows.forEach { (stock, n) -> addTo(stock, -n) }
                ok(merge(t, j("status" to "IN_TRANSIT", "shippedAt" to nowIso())).without("items"), "Shipped")
            }
            "cancel" -> {
                if (status !in setOf("DRAFT", "IN_TRANSIT")) conflict("transfer order", status)
                // What left the sending warehouse and hasn't arrived goes back to it.
                if (status == "IN_TRANSIT") t.items().forEach { item ->
                    warehouseStock(from, item, t.str("businessId"), true)?.let { addTo(it, item.long("quantity") - item.long("quantityReceived")) }
                }
                ok(merge(t, j("status" to "CANCELLED", "cancelledAt" to nowIso(), "cancelReason" to b.str("reason"))).without("items"), "Cancelled")
            }
            else -> {
                if (status != "IN_TRANSIT") conflict("transfer order", status)
                val got = receipts(t.items(), b.arr("items").filterIsInstance<JsonObject>(), "transferOrderItemId")
                t.items().forEach { item -> got[item.str("id")]?.let { n -> addTo(warehouseStock(t.str("toWarehouseId"), item, t.str("businessId"), true)!!, n) } }
                val items = received(t.items(), got)
                val all = items.all { it.bool("isFullyReceived") == true }
                detail(merge(t, j("items" to items, "status" to if (all) "RECEIVED" else "IN_TRANSIT", "receivedAt" to if (all) nowIso() else "")), "Received")
            }
        }
    }

    // ── Stock audits (bare records; CREATE with an id updates): the store's items counted from its products, completed once ──
    private fun audit(c: Call, action: String): Resp? {
        val b = c.body
        if (action != "CREATE") return null
        if (b.str("id").isBlank()) return json(200, create(AUDITS, b + j("status" to "DRAFT", "conductedBy" to b.str("conductedBy").ifBlank { c.userId.orEmpty() },
            "totalItems" to products(b.str("businessId"), b.str("storeId")).size, "startedAt" to System.currentTimeMillis())))
        val a = Db.byId(AUDITS, b.str("id")) ?: missing("stock audit", b.str("id"))
        if (a.str("status") == "COMPLETED") conflict("stock audit", "COMPLETED")
        val given = JsonObject(b.filterValues { (it as? JsonPrimitive)?.content?.isNotBlank() != false })
        return json(200, merge(a, given + j("completedAt" to if (b.str("status") == "COMPLETED") nowIso() else a.str("completedAt"))))
    }

    // ── Stock movements: a ledger row per change to a product's quantity on hand ────────────────────
    private fun movement(c: Call, action: String): Resp? {
        val b = c.body
        return when (action) {
            "CREATE" -> {
                val product = Db.byId(PRODUCTS, b.str("productId")) ?: missing("product", b.str("productId"))
                val before = product.long("quantity")
                if (b.containsKey("observedBalance") && b.long("observedBalance") >= 0 && b.long("observedBalance") != before)
                    fail(409, "stale_balance", "The quantity on hand is $before, not ${b.long("observedBalance")}")
                val reason = b.str("reason").ifBlank { "RECEIVED" }
                val qty = b.long("quantity")
                val after = when (reason) { "STOCKTAKE" -> qty; "RECEIVED", "CUSTOMER_RETURN" -> before + qty; else -> before - qty }
                merge(product, j("quantity" to after))
                ok(create(MOVEMENTS, j("businessId" to b.str("businessId"), "productId" to product.str("id"), "productName" to product.str("name"),
                    "storeId" to b.str("storeId"), "reason" to reason, "delta" to after - before, "balanceBefore" to before, "balanceAfter" to after,
                    "note" to b.str("note"), "actorUserId" to c.userId.orEmpty())), "Created")
            }
            "RETRIEVE" -> ok(Db.live(MOVEMENTS).filter { matches(it, b) }.reversed().let { if (b.long("limit") > 0) it.take(b.long("limit").toInt()) else it })
            else -> null
        }
    }

    private operator fun JsonObject.plus(other: JsonObject): JsonObject = JsonObject(LinkedHashMap(this).apply { putAll(other) })
}
