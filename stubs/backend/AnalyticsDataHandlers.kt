// Stand-in for the maker's backend server, which can't be had: commerce's analytics, data import/export jobs,
// audit log, platform lookup, app builds and FCM config, where the generic CRUD in Store.kt doesn't give the
// reply in the shape the SDK decodes or the backend computes the values. Analytics come from the stored orders
// (their cart lines and prices), payments and products: Money fields in minor units, as the SDK's Money reads
// them; Double amounts (chart values, stock values) in major units. An import/export job moves one step a status
// read (PENDING → PROCESSING → COMPLETED, or FAILED): an import reads its file (CSV with a header row, or a JSON
// array) and stores a record a valid row; an export's file is served at /__dataio/<jobId>.
package stubs.backend

import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import kotlin.math.round
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object AnalyticsDataHandlers {
    private const val ORDERS = "/api/order"
    private const val PAYMENTS = "/api/payment"
    private const val PRODUCTS = "/api/inventory/product"
    private const val PRICES = "/api/inventory/productPrice"
    private const val CART = "/api/cart/items"
    private const val JOBS = "/api/data/jobs"
    private const val AUDIT = "/api/audit-log"
    private const val CONFIGS = "/api/appbuild/config"
    private const val RELEASES = "/api/appbuild/release"
    private const val FCM = "/api/appbuild/fcm-config"

    fun route(c: Call): Resp? {
        val p = c.path
        if (c.method == "GET") return when (p) {
            "/api/analytics/dashboard/customer" -> json(200, customerAnalytics(c.query))
            "/api/analytics/dashboard/sales" -> json(200, salesAnalytics(c.query))
            "/api/analytics/inventory/turnover", "/api/analytics/inventory/category-performance" -> json(200, turnover(c.query))
            "/api/analytics/inventory/profit-margin" -> json(200, profitMargin(c.query))
            else -> if (p.startsWith("/__dataio/")) exportFile(p.substringAfterLast('/')) else null
        }
        if (c.method != "POST") return null
        val action = p.substringAfterLast('/')
        return when (p.substringBeforeLast('/')) {
            "/api/analytics" -> analytics(c.body, action)
            "/api/data" -> dataIo(c, action)
            AUDIT -> auditLog(c.body, action)
            "/api/platform" -> if (action == "find") ok(Db.byId("/api/platform", c.body.str("id")) ?: notFound("platform", c.body.str("id"))) else null
            RELEASES -> release(c, action)
            FCM -> fcm(c.body, action)
            else -> null
        }
    }

    private fun notFound(what: String, id: String): Nothing = fail(404, "not_found", "No $what $id")

    private operator fun JsonObject.plus(other: JsonObject): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>(this).apply { putAll(other) })

    // ── Orders as analytics read them ──────────────────────────────────────────────────────────────
    /** A sold line: units, net amount (after the line's discount, before tax), its tax and its cost. */
    private class Line(val productId: String, val qty: Long, val net: Long, val tax: Long, val cost: Long)

    private class Sale(val o: Rec, val at: Instant, val lines: List<Line>) {
        val total get() = o.long("pendingAmount") + o.long("clearedAmount")
        val discount get() = o.long("instantDiscount") + o.long("coupon")
        val gross get() = lines.sumOf { it.net + it.tax }
        val status get() = o.str("status")
        val counted get() = status != "CANCELLED" && status != "DECLINED"
        val user get() = o.str("userId")
    }

    /** The business's orders made in [from, to), optionally of one store; an unknown business is a 404. */
    private fun sales(businessId: String, storeId: String?, from: Instant = Instant.EPOCH, to: Instant = Instant.MAX): List<Sale> {
        if (Db.byId("/api/store", businessId) == null) notFound("business", businessId)
        return Db.live(ORDERS).filter { it.str("businessId") == businessId && (storeId.isNullOrBlank() || it.str("storeId") == storeId) }.map { o ->
            Sale(o, runCatching { Instant.parse(o.str("createdAt")) }.getOrDefault(Instant.now()), o.str("orderItemIds").split(',').mapNotNull { Db.byId(CART, it.trim()) }.map { l ->
                val (net, tax) = CommerceHandlers.lineAmounts(l)
                Line(l.str("productId"), l.long("quantity"), net, tax, (Db.byId(PRICES, l.str("priceId"))?.long("costPrice") ?: 0L) * l.long("quantity"))
            })
        }.filter { !it.at.isBefore(from) && it.at.isBefore(to) }
    }

    /** A period (TODAY, THIS_WEEK = the last seven days, THIS_MONTH, THIS_YEAR; else all time), or epoch-millisecond dates. */
    private fun window(period: String?, start: String? = null, end: String? = null): Pair<Instant, Instant> {
        val today = LocalDate.now(ZoneOffset.UTC)
        val from = when (period.orEmpty().uppercase().removePrefix("THIS_")) {
            "TODAY", "DAY" -> today; "WEEK" -> today.minusDays(6); "MONTH" -> today.withDayOfMonth(1); "YEAR" -> today.withDayOfYear(1); else -> null
        }?.atStartOfDay(ZoneOffset.UTC)?.toInstant() ?: Instant.EPOCH
        return (start?.toLongOrNull()?.let(Instant::ofEpochMilli) ?: from) to (end?.toLongOrNull()?.let(Instant::ofEpochMilli) ?: Instant.MAX)
    }

    private fun day(at: Instant) = at.atZone(ZoneOffset.UTC).toLocalDate()
    private fun pct(part: Long, whole: Long) = if (whole == 0L) 0.0 else round(part * 10_000.0 / whole) / 100.0
    private fun avg(sum: Long, n: Int) = if (n == 0) 0L else sum / n

    /** The payment method an order was paid by (the payment for the same cart lines), or null while unpaid. */
    private fun method(s: Sale): String? = Db.live(PAYMENTS).lastOrNull { it.str("paymentItemIds") == s.o.str("orderItemIds") && s.o.str("orderItemIds").isNotBlank() }
        ?.str("paymentType")?.ifBlank { "OTHER" }

    private fun soldByProduct(sales: List<Sale>) = sales.filter { it.counted }.flatMap { it.lines }.groupBy { it.productId }

    // ── /api/analytics/<action>: series, customers, hours, top sellers and tracking events (retrieve: SdkHandlers) ──
    private fun analytics(b: JsonObject, action: String): Resp? {
        val id = b.str("businessId")
        return when (action) {
            "revenue", "orders" -> {
                val yearly = b.str("period").uppercase().endsWith("YEAR")
                val orders = sales(id, null, window(b.str("period")).first).filter { action == "orders" || it.counted }
                ok(orders.groupBy { day(it.at).let { d -> if (yearly) d.toString().take(7) else d.toString() } }.toSortedMap().map { (label, s) ->
                    if (action == "revenue") j("label" to label, "value" to s.sumOf { it.total } / 100.0) else j("label" to label, "count" to s.size)
                })
            }
            "customers" -> {
                val first = sales(id, null).groupBy { it.user }.mapValues { (_, s) -> s.minOf { it.at } }
                val new = first.count { !it.value.isBefore(window(b.str("period")).first) }
                ok(j("total" to first.size, "newThisPeriod" to new, "growthPct" to if (first.size == new) 0.0 else pct(new.toLong(), (first.size - new).toLong())))
            }
            "popularHours" -> ok(sales(id, null).groupBy { it.at.atZone(ZoneOffset.UTC).hour }.toSortedMap().map { (h, s) -> j("hour" to h, "orders" to s.size) })
            "topSellers" -> ok(soldByProduct(sales(id, null)).entries.sortedByDescending { (_, l) -> l.sumOf { it.qty } }
                .take(if (b.containsKey("limit")) b.long("limit").toInt().coerceAtLeast(0) else 5).mapNotNull { Db.byId(PRODUCTS, it.key) })
            "events" -> {
                val named = b.arr("events").filterIsInstance<JsonObject>().filter { it.str("name").isNotBlank() }
                named.forEach { create("/api/analytics/events", it) }
                json(200, j("success" to named.isNotEmpty(), "accepted" to named.size, "message" to if (named.isEmpty()) "No event has a name" else "Accepted"))
            }
            else -> null
        }
    }

    // ── Dashboard: customers and sales over a period ───────────────────────────────────────────────
    private fun customerAnalytics(q: Map<String, String>): JsonObject {
        val (from, to) = window(q["period"], q["startDate"], q["endDate"])
        val byUser = sales(q["businessId"].orEmpty(), q["storeId"], to = to).filter { it.counted }.groupBy { it.user }
        val now = Instant.now()
        fun idle(s: List<Sale>) = Duration.between(s.maxOf { it.at }, now).toDays()
        fun risk(s: List<Sale>) = idle(s).let { if (it > 90) "HIGH" else if (it > 30) "MEDIUM" else "LOW" }
        val n = byUser.size
        val churned = byUser.values.count { risk(it) == "HIGH" }
        val spent = byUser.values.sumOf { s -> s.sumOf { it.total } }
        val repeat = byUser.values.filter { it.size > 1 }
        val segments = byUser.values.groupBy { if (it.size >= 5) "LOYAL" else if (it.size > 1) "REPEAT" else "NEW" }
        return j("businessId" to q["businessId"].orEmpty(), "period" to q["period"].orEmpty().ifBlank { "THIS_MONTH" }, "totalCustomers" to n,
            "activeCustomers" to byUser.values.count { risk(it) == "LOW" }, "atRiskCustomers" to byUser.values.count { risk(it) == "MEDIUM" },
            "churnedCustomers" to churned, "avgLifetimeValue" to avg(spent, n), "avgPurchaseFrequency" to if (n == 0) 0.0 else byUser.values.sumOf { it.size } / n.toDouble(),
            "avgDaysBetweenPurchases" to if (repeat.isEmpty()) 0.0 else repeat.map { s -> Duration.between(s.minOf { it.at }, s.maxOf { it.at }).toDays() / (s.size - 1.0) }.average(),
            "churnRate" to pct(churned.toLong(), n.toLong()), "retentionRate" to if (n == 0) 0.0 else 100.0 - pct(churned.toLong(), n.toLong()),
            "customerSegments" to segments.map { (name, users) ->
                j("segment" to name, "count" to users.size, "percentage" to pct(users.size.toLong(), n.toLong()), "avgRevenue" to avg(users.sumOf { s -> s.sumOf { it.total } }, users.size))
            },
            "acquisitionTrend" to byUser.values.map { s -> s.minOf { it.at } }.filter { !it.isBefore(from) }.groupBy { day(it).toString() }.toSortedMap()
                .map { (d, l) -> j("date" to d, "value" to l.size.toDouble()) },
            "topCustomers" to byUser.entries.sortedByDescending { (_, s) -> s.sumOf { it.total } }.take(10).map { (userId, s) ->
                val user = Db.byId("/api/auth/user", userId)
                val total = s.sumOf { it.total }
                j("customerId" to userId, "name" to user?.str("name").orEmpty(), "email" to user?.str("email").orEmpty(), "totalSpent" to total, "orderCount" to s.size,
                    "avgOrderValue" to avg(total, s.size), "lastOrderDate" to s.maxOf { it.at }.toString(), "lifetimeValue" to total, "churnRisk" to risk(s))
            },
            "generatedAt" to nowIso())
    }

    private fun salesAnalytics(q: Map<String, String>): JsonObject {
        val (from, to) = window(q["period"], q["startDate"], q["endDate"])
        val orders = sales(q["businessId"].orEmpty(), q["storeId"], from, to)
        val counted = orders.filter { it.counted }
        val refunded = orders.filter { it.status == "REFUNDED" }
        val gross = counted.sumOf { it.gross }
        val discounts = counted.sumOf { it.discount }
        val revenue = counted.sumOf { it.total }
        val withDiscount = counted.filter { it.discount > 0 }
        val without = counted.filter { it.discount == 0L }
        val weeks = counted.groupBy { day(it.at).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) }.toSortedMap().toList()
        return j("businessId" to q["businessId"].orEmpty(), "period" to q["period"].orEmpty().ifBlank { "THIS_MONTH" }, "totalGrossSales" to gross,
            "totalNetSales" to gross - discounts - refunded.sumOf { it.total }, "totalRefunds" to refunded.sumOf { it.total }, "totalDiscounts" to discounts,
            "totalTaxCollected" to counted.sumOf { s -> s.lines.sumOf { it.tax } }, "totalOrders" to counted.size,
            "totalUnitsSold" to counted.sumOf { s -> s.lines.sumOf { it.qty } }, "avgOrderValue" to avg(revenue, counted.size),
            "hourlyBreakdown" to counted.groupBy { it.at.atZone(ZoneOffset.UTC).hour }.toSortedMap().map { (h, s) ->
                j("hour" to h, "revenue" to s.sumOf { it.total }, "orderCount" to s.size, "avgOrderValue" to avg(s.sumOf { it.total }, s.size))
            },
            "dailyBreakdown" to counted.groupBy { day(it.at).toString() }.toSortedMap().map { (d, s) -> j("date" to d, "value" to s.sumOf { it.total } / 100.0) },
            "weeklyBreakdown" to weeks.mapIndexed { i, (start, s) ->
                val previous = weeks.getOrNull(i - 1)?.second?.sumOf { it.total } ?: 0L
                j("week" to start.toString(), "startDate" to start.toString(), "endDate" to start.plusDays(6).toString(), "revenue" to s.sumOf { it.total },
                    "orderCount" to s.size, "growthPercent" to pct(s.sumOf { it.total } - previous, previous))
            },
            "paymentMethodBreakdown" to counted.mapNotNull { s -> method(s)?.let { it to s } }.groupBy({ it.first }, { it.second }).map { (m, s) ->
                j("method" to m, "revenue" to s.sumOf { it.total }, "orderCount" to s.size, "percentage" to pct(s.sumOf { it.total }, revenue), "avgTransactionValue" to avg(s.sumOf { it.total }, s.size))
            },
            "discountImpact" to j("totalDiscountAmount" to discounts, "ordersWithDiscount" to withDiscount.size, "ordersWithoutDiscount" to without.size,
                "avgDiscountPercent" to if (withDiscount.isEmpty()) 0.0 else withDiscount.map { pct(it.discount, it.gross) }.average(),
                "avgOrderValueWithDiscount" to avg(withDiscount.sumOf { it.total }, withDiscount.size), "avgOrderValueWithoutDiscount" to avg(without.sumOf { it.total }, without.size),
                "revenueImpactPercent" to pct(discounts, gross)),
            "salesByChannel" to counted.groupBy { it.o.str("orderType").ifBlank { "DIRECT" } }.map { (ch, s) ->
                j("channel" to ch, "revenue" to s.sumOf { it.total }, "orderCount" to s.size, "percentage" to pct(s.sumOf { it.total }, revenue))
            },
            "refundBreakdown" to refunded.groupBy { it.o.str("reason").ifBlank { "UNSPECIFIED" } }.map { (r, s) ->
                j("reason" to r, "count" to s.size, "amount" to s.sumOf { it.total }, "percentage" to pct(s.sumOf { it.total }, refunded.sumOf { it.total }))
            },
            "generatedAt" to nowIso())
    }

    // ── Inventory: turnover by category and profit margin by product ──────────────────────────────
    private fun stockOf(q: Map<String, String>) = Db.live(PRODUCTS).filter {
        it.str("businessId") == q["businessId"] && (q["storeId"].isNullOrBlank() || it.str("storeId") == q["storeId"]) && (q["categoryId"].isNullOrBlank() || it.str("categoryId") == q["categoryId"])
    }

    private fun costOf(p: Rec) = Db.byId(PRICES, p.str("productPriceId"))?.long("costPrice") ?: 0L

    /** Units sold over stock on hand; a product that sold a unit or more for each one in stock is fast-moving, one that sold none is dead stock. */
    private fun turnover(q: Map<String, String>): JsonObject {
        val (from, to) = window(null, q["startDate"], q["endDate"])
        val orders = sales(q["businessId"].orEmpty(), q["storeId"], from, to)
        val sold = soldByProduct(orders)
        val products = stockOf(q)
        fun rate(units: Long, stock: Long) = if (stock > 0) units.toDouble() / stock else 0.0
        fun units(p: Rec) = sold[p.str("id")].orEmpty().sumOf { it.qty }
        val categories = products.groupBy { it.str("categoryId") }.map { (cat, ps) ->
            val lines = ps.flatMap { sold[it.str("id")].orEmpty() }
            val revenue = lines.sumOf { it.net }
            val cogs = lines.sumOf { it.cost }
            j("categoryId" to cat, "categoryName" to (Db.byId("/api/inventory/category", cat)?.str("name") ?: cat), "totalSold" to lines.sumOf { it.qty },
                "totalStock" to ps.sumOf { it.long("quantity") }, "turnoverRate" to rate(lines.sumOf { it.qty }, ps.sumOf { it.long("quantity") }),
                "revenue" to revenue, "costOfGoodsSold" to cogs, "grossProfit" to revenue - cogs, "productCount" to ps.size, "averageMargin" to pct(revenue - cogs, revenue),
                "stockValue" to ps.sumOf { costOf(it) * it.long("quantity") } / 100.0)
        }
        val totalUnits = products.sumOf(::units)
        val stock = products.sumOf { it.long("quantity") }
        val days = orders.minOfOrNull { it.at }?.let { Duration.between(it, Instant.now()).toDays() + 1 } ?: 0L
        return j("businessId" to q["businessId"].orEmpty(), "storeId" to q["storeId"].orEmpty(), "startDate" to if (from == Instant.EPOCH) "" else from.toString(),
            "endDate" to if (to == Instant.MAX) "" else to.toString(), "averageTurnoverRate" to rate(totalUnits, stock), "categories" to categories, "generatedAt" to nowIso(),
            "daysOfInventory" to if (totalUnits == 0L) 0.0 else stock * days.toDouble() / totalUnits,
            "totalSalesValue" to products.sumOf { p -> sold[p.str("id")].orEmpty().sumOf { it.net } } / 100.0,
            "averageInventoryValue" to products.sumOf { costOf(it) * it.long("quantity") } / 100.0,
            "fastMovingCount" to products.count { units(it) > 0 && rate(units(it), it.long("quantity")) >= 1.0 || units(it) > 0 && it.long("quantity") == 0L },
            "slowMovingCount" to products.count { units(it) > 0 && it.long("quantity") > 0 && rate(units(it), it.long("quantity")) < 1.0 },
            "deadStockCount" to products.count { units(it) == 0L })
    }

    private fun profitMargin(q: Map<String, String>): JsonObject {
        val (from, to) = window(null, q["startDate"], q["endDate"])
        val ids = stockOf(q).map { it.str("id") }.toSet()
        val rows = soldByProduct(sales(q["businessId"].orEmpty(), q["storeId"], from, to)).filterKeys { it in ids }.map { (pid, l) ->
            val p = Db.byId(PRODUCTS, pid)
            val revenue = l.sumOf { it.net }
            val cost = l.sumOf { it.cost }
            j("productId" to pid, "productName" to p?.str("name").orEmpty(), "sku" to p?.str("sku").orEmpty(), "unitsSold" to l.sumOf { it.qty },
                "revenue" to revenue, "cost" to cost, "profit" to revenue - cost, "marginPercent" to pct(revenue - cost, revenue))
        }.sortedByDescending { it.long("profit") }
        val revenue = rows.sumOf { it.long("revenue") }
        val cost = rows.sumOf { it.long("cost") }
        return j("businessId" to q["businessId"].orEmpty(), "storeId" to q["storeId"].orEmpty(), "overallMarginPercent" to pct(revenue - cost, revenue),
            "totalRevenue" to revenue, "totalCost" to cost, "totalProfit" to revenue - cost, "products" to rows, "generatedAt" to nowIso())
    }

    // ── Data import/export jobs ────────────────────────────────────────────────────────────────────
    private val ENTITIES = mapOf("PRODUCT" to PRODUCTS, "CUSTOMER" to "/api/customer", "CATEGORY" to "/api/inventory/category",
        "ORDER" to ORDERS, "SUPPLIER" to "/api/inventory/supplier")

    private fun collectionOf(entityType: String) = ENTITIES[entityType.uppercase().removeSuffix("S").replace("CATEGORIE", "CATEGORY")]
        ?: fail(422, "unsupported_entity", "Can't import or export '$entityType'")

    private fun dataIo(c: Call, action: String): Resp? {
        val b = c.body
        return when (action) {
            "CREATE_IMPORT", "CREATE_EXPORT" -> {
                collectionOf(b.str("entityType"))
                if (b.str("fileFormat").ifBlank { "CSV" }.uppercase() !in setOf("CSV", "JSON")) fail(422, "unsupported_format", "Files are CSV or JSON")
                val import = action == "CREATE_IMPORT"
                if (import && b.str("fileUrl").isBlank()) fail(422, "file_required", "An import needs the file's URL")
                ok(create(JOBS, b + j("kind" to if (import) "IMPORT" else "EXPORT", "status" to "PENDING", "createdBy" to b.str("createdBy").ifBlank { c.userId.orEmpty() })),
                    "Created", "event" to action)
            }
            "JOB_STATUS" -> {
                val job = Db.byId(JOBS, b.str("jobId"))?.takeIf { it.str("businessId") == b.str("businessId") } ?: fail(404, "job_not_found", "No job ${b.str("jobId")}")
                when (job.str("status")) {
                    "PENDING" -> merge(job, j("status" to "PROCESSING", "startedAt" to nowIso()))
                    "PROCESSING" -> if (job.str("kind") == "IMPORT") runImport(job) else merge(job, j("status" to "COMPLETED", "totalRecords" to exportRows(job).size,
                        "downloadUrl" to "http://127.0.0.1:${BackendServer.port}/__dataio/${job.str("id")}", "completedAt" to nowIso(),
                        "expiresAt" to Instant.now().plusSeconds(7 * 86_400).toString()))
                }
                ok(job, "OK", "event" to action)
            }
            else -> null
        }
    }

    /** A CSV line's values (quoted values may hold commas; "" is a quote). */
    private fun cells(line: String): List<String> = line.split(Regex(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"))
        .map { it.trim().let { v -> if (v.length >= 2 && v.startsWith('"') && v.endsWith('"')) v.substring(1, v.length - 1).replace("\"\"", "\"") else v } }

    /** A CSV value as the JSON the SDK's models read: numbers, booleans, lists and objects, else text. */
    private fun typed(v: String): JsonElement = when {
        Regex("^-?0\\d").containsMatchIn(v) || v.none { it.isDigit() } -> JsonPrimitive(v)
        v.toLongOrNull() != null -> JsonPrimitive(v.toLong())
        v.toDoubleOrNull() != null -> JsonPrimitive(v.toDouble())
        v == "true" || v == "false" -> JsonPrimitive(v.toBoolean())
        v.startsWith("[") || v.startsWith("{") -> runCatching { Json.parseToJsonElement(v) }.getOrDefault(JsonPrimitive(v))
        else -> JsonPrimitive(v)
    }

    /** Reads the import's file and stores a new record for each valid row (ids and stamps in the file are not taken over). */
    private fun runImport(job: Rec) {
        val text = runCatching { java.net.URI(job.str("fileUrl")).toURL().readText() }.getOrElse {
            merge(job, j("status" to "FAILED", "errorDetails" to listOf("Can't read ${job.str("fileUrl")}: ${it.message}"), "completedAt" to nowIso())); return
        }
        val errors = mutableListOf<String>()
        val rows: List<JsonObject?> = if (job.str("fileFormat").equals("JSON", true)) {
            (runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonArray)?.map { it as? JsonObject } ?: emptyList<JsonObject?>().also { errors += "The file is not a JSON array" }
        } else text.lines().filter { it.isNotBlank() }.let { ls ->
            val header = cells(ls.firstOrNull().orEmpty())
            ls.drop(1).map { l -> cells(l).takeIf { it.size == header.size }?.let { v -> JsonObject(header.zip(v).filter { it.second.isNotEmpty() }.associate { (k, x) -> k to typed(x) }) } }
        }
        val coll = collectionOf(job.str("entityType"))
        var stored = 0
        rows.forEachIndexed { i, row ->
            when {
                row == null -> errors += "Row ${i + 1}: the values don't match the header"
                coll != ORDERS && row.str("name").isBlank() -> errors += "Row ${i + 1}: name is required"
                else -> { create(coll, JsonObject(row.filterKeys { it !in setOf("id", "_id", "createdAt", "updatedAt", "v", "isDeleted") }) + j("businessId" to job.str("businessId"))); stored++ }
            }
        }
        merge(job, j("status" to if (stored == 0 && errors.isNotEmpty()) "FAILED" else "COMPLETED", "totalRows" to rows.size, "processedRows" to rows.size,
            "successCount" to stored, "errorCount" to rows.size - stored, "errorDetails" to errors, "completedAt" to nowIso()))
    }

    /** The business's records of the export's entity that match its `key=value&…` filters. */
    private fun exportRows(job: Rec): List<Rec> {
        val filters = job.str("filters").split('&', ',').map { it.split('=') }.filter { it.size == 2 }
        return Db.live(collectionOf(job.str("entityType"))).filter { r -> r.str("businessId") == job.str("businessId") && filters.all { (k, v) -> r.str(k.trim()) == v.trim() } }
    }

    private fun exportFile(id: String): Resp {
        val job = Db.byId(JOBS, id)?.takeIf { it.str("kind") == "EXPORT" && it.str("status") == "COMPLETED" } ?: notFound("finished export", id)
        val rows = exportRows(job)
        if (job.str("fileFormat").equals("JSON", true)) return json(200, rows)
        val keys = rows.flatMap { it.keys }.distinct().filter { !it.startsWith("__") }
        fun cell(e: JsonElement?) = ((e as? JsonPrimitive)?.content ?: e?.toString().orEmpty()).let { v ->
            if (v.any { it == ',' || it == '"' || it == '\n' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
        }
        return Resp(200, (listOf(keys.joinToString(",")) + rows.map { r -> keys.joinToString(",") { cell(r[it]) } }).joinToString("\n"), "text/csv")
    }

    // ── Audit log: one business's entries, filtered, newest first ──────────────────────────────────
    private fun auditLog(b: JsonObject, action: String): Resp? = when (action) {
        "CREATE_AUDIT_LOG" -> {
            listOf("businessId", "userId", "action", "entityType").firstOrNull { b.str(it).isBlank() }?.let { fail(422, "invalid_entry", "An audit entry needs $it") }
            ok(create(AUDIT, b), "Created")
        }
        "RETRIEVE_AUDIT_LOG" -> page(Db.live(AUDIT).filter { e ->
            e.str("businessId") == b.str("businessId") && listOf("userId", "action", "entityType").all { b.str(it).isBlank() || e.str(it) == b.str(it) } &&
                e.str("createdAt") >= b.str("startDate") && (b.str("endDate").isBlank() || e.str("createdAt").take(b.str("endDate").length) <= b.str("endDate"))
        }.asReversed(), b)
        else -> null
    }

    // ── App builds: a queued release a platform, numbered per config and platform ────────────────
    private fun release(c: Call, action: String): Resp? {
        val b = c.body
        fun config() = Db.byId(CONFIGS, b.str("buildConfigId"))?.takeIf { it.str("businessId") == b.str("businessId") } ?: notFound("build config", b.str("buildConfigId"))
        return when (action) {
            "TRIGGER_BUILD" -> {
                val cfg = config()
                val platforms = b.arr("platforms").map { (it as JsonPrimitive).content }
                if (platforms.isEmpty()) fail(422, "platforms_required", "Pick a platform to build for")
                ok(platforms.map { platform ->
                    create(RELEASES, j("buildConfigId" to cfg.str("id"), "businessId" to cfg.str("businessId"), "platform" to platform,
                        "versionName" to cfg.str("versionName").ifBlank { "1.0.0" }, "versionCode" to (if (cfg.containsKey("versionCode")) cfg.long("versionCode") else 1L),
                        "buildNumber" to Db.live(RELEASES).count { it.str("buildConfigId") == cfg.str("id") && it.str("platform") == platform } + 1,
                        "status" to "QUEUED", "releaseNotes" to b.str("releaseNotes"), "distributionChannel" to b.str("distributionChannel").ifBlank { "DIRECT_DOWNLOAD" },
                        "triggeredBy" to c.userId.orEmpty()))
                }, "Queued")
            }
            "GET_RELEASES" -> {
                val cfg = config()
                ok(Db.live(RELEASES).filter { it.str("buildConfigId") == cfg.str("id") && (b.str("platform").isBlank() || it.str("platform") == b.str("platform")) }
                    .asReversed().take(if (b.containsKey("limit")) b.long("limit").toInt() else 20))
            }
            "CANCEL_BUILD" -> {
                val r = Db.byId(RELEASES, b.str("releaseId"))?.takeIf { it.str("businessId") == b.str("businessId") } ?: notFound("release", b.str("releaseId"))
                if (r.str("status") !in setOf("QUEUED", "BUILDING")) fail(409, "invalid_state", "The build is ${r.str("status")}")
                // AppReleaseStatus has no cancelled state: a cancelled build ends as FAILED, saying so.
                ok(merge(r, j("status" to "FAILED", "errorMessage" to "Cancelled", "completedAt" to nowIso())), "Cancelled")
            }
            else -> null
        }
    }

    // ── FCM config: one a business and store; the service account is kept and never sent back ──────
    private fun fcm(b: JsonObject, action: String): Resp? {
        fun find() = Db.live(FCM).lastOrNull { it.str("businessId") == b.str("businessId") && (b.str("storeId").isBlank() || it.str("storeId") == b.str("storeId")) }
        fun view(r: Rec) = r.also { it.put("isConfigured", it.str("projectId").isNotBlank() && it.str("__serviceAccountJson").isNotBlank()) }
        return when (action) {
            "SAVE" -> {
                if (b.str("businessId").isBlank()) fail(422, "business_required", "An FCM config needs a businessId")
                val fields = JsonObject(b - "serviceAccountJson")
                val r = find()?.let { merge(it, fields) } ?: create(FCM, fields + j("isActive" to true))
                b.str("serviceAccountJson").takeIf { it.isNotBlank() }?.let { r.put("__serviceAccountJson", it) }
                ok(view(r), "Saved")
            }
            "RETRIEVE" -> ok(view(find() ?: notFound("FCM config for", b.str("businessId"))))
            "DELETE" -> {
                val r = Db.byId(FCM, b.str("id"))?.takeIf { it.str("businessId") == b.str("businessId") } ?: notFound("FCM config", b.str("id"))
                markDeleted(r); ok(view(r), "Deleted")
            }
            else -> null
        }
    }
}
