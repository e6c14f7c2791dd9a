// Stand-in for the maker's backend server, which can't be had: the commerce endpoints whose reply the
// generic CRUD in Store.kt doesn't give in the shape the SDK's commerce networks decode (bare objects and
// arrays, one record or a list, `payload.<name>` wrappers), or whose values the backend computes (order,
// payment and invoice amounts from lines and prices, tax, price calculation, subscription periods, wishlist
// items, review and rating summaries, follows, fulfillment steps and tracking, recommendations, analytics,
// flags, digital deliveries, consent and data exports). Cart, wallet, gift cards, loyalty, marketplace and
// storefront stay in Handlers.kt (wallet replies get the lower-case status through [lowerStatus]).
package stubs.backend

import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.round
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object CommerceHandlers {
    private const val PRICES = "/api/inventory/productPrice"
    private const val OFFERS = "/api/store/offer"
    private const val CART = "/api/cart/items"
    private const val ORDERS = "/api/order"
    private const val PAYMENTS = "/api/payment"
    private const val SALES = "/api/sale"
    private const val INVOICES = "/api/invoice"
    private const val PLANS = "/api/subscription-plan"
    private const val SUBSCRIPTIONS = "/api/subscription"
    private const val SUB_INVOICES = "/api/subscription-invoice"
    private const val WISHLISTS = "/api/wishlist"
    private const val REVIEWS = "/api/review"

    fun route(c: Call): Resp? {
        EmailCampaignHandlers.route(c)?.let { return it }
        MessagingHandlers.route(c)?.let { return it }
        ProductCatalogHandlers.route(c)?.let { return it }
        StockHandlers.route(c)?.let { return it }
        AnalyticsDataHandlers.route(c)?.let { return it }
        EarningsHandlers.route(c)?.let { return it }
        CheckoutHandlers.route(c)?.let { return it }
        StoreServiceHandlers.route(c)?.let { return it }
        if (c.method == "GET" && c.path.startsWith("/__exports/")) return exportFile(c.path.substringAfterLast('/'))
        if (c.method == "GET" && c.path == "/api/analytics/dashboard/metrics") return json(200, dashboard(c.query))
        if (c.method == "GET" && c.path == "/api/analytics/inventory/valuation") return json(200, valuation(c.query))
        if (c.method != "POST") return null
        if (c.path in ONE) return ok(findOne(c.path.substringBeforeLast('/'), c.body))
        if (c.path in MANY) return ok(Db.live(c.path.substringBeforeLast('/')).filter { matches(it, c.body) })
        val b = c.body
        val action = c.path.substringAfterLast('/')
        // A status move on a record that doesn't exist is an unknown id, not a new record.
        if (c.path.substringBeforeLast('/') in MOVES && action.lowercase().split('_', '-').first() in MOVE_VERBS && target(c.path.substringBeforeLast('/'), b) == null) {
            notFound(c.path.substringBeforeLast('/').substringAfterLast('/'), b.filterKeys(::isIdKey).values.joinToString(" ") { (it as? JsonPrimitive)?.content.orEmpty() })
        }
        return when (c.path.substringBeforeLast('/')) {
            PRICES -> productPrice(b, action)
            ORDERS -> order(c, action)
            PAYMENTS -> payment(c, action)
            "/api/tax" -> if (action == "calculate") json(200, tax(b)) else null
            INVOICES -> invoice(b, action)
            PLANS -> plan(b, action)
            SUBSCRIPTIONS -> subscription(b, action)
            SUB_INVOICES -> if (action == "RETRIEVE") wrapped(Db.live(SUB_INVOICES).filter { matches(it, b) }, b, "invoices") else null
            WISHLISTS -> wishlist(c, action)
            REVIEWS -> review(b, action)
            "/api/favorite" -> favorite(c, action)
            "/api/follow" -> follow(b, action)
            "/api/rating" -> if (action == "GET_RATING_SUMMARY") ratingSummary(b) else null
            "/api/webhook-subscription" -> webhook(b, action)
            "/api/fulfillment" -> fulfillment(b, action)
            "/api/recommendation" -> recommend(b, action)
            "/api/v1/preorders" -> if (action == "fulfill") {
                val pre = target("/api/v1/preorders", b)!!
                if (pre.str("status") in setOf("FULFILLED", "CANCELLED")) fail(409, "invalid_state", "The pre-order is ${pre.str("status")}")
                ok(merge(pre, j("status" to "FULFILLED", "fulfilledAt" to nowIso())), "Fulfilled")
            } else null
            "/api/pricing" -> if (action == "calculate") json(200, priceFor(b)) else null
            "/api/digital", "/api/digital/delivery" -> digital(b, c.path.removePrefix("/api/digital/"))
            "/api/compliance" -> compliance(b, action)
            "/api/campaign" -> if (action == "LAUNCH_CAMPAIGN") {
                val campaign = Db.byId("/api/campaign", b.str("id")) ?: notFound("campaign", b.str("id"))
                if (campaign.str("status").ifBlank { "DRAFT" } !in setOf("DRAFT", "SCHEDULED", "PAUSED")) fail(409, "invalid_state", "The campaign is ${campaign.str("status")}")
                ok(merge(campaign, j("status" to "RUNNING", "startedAt" to nowIso())), "Launched")
            } else null
            "/api/delivery-tracking" -> tracking(b, action)
            "/api/experiment" -> when (action) {
                "RECORD_IMPRESSION", "RECORD_CONVERSION" -> experimentCount(b, action)
                "START_EXPERIMENT" -> (target("/api/experiment", b) ?: notFound("experiment", b.str("experimentId").ifBlank { b.str("id") })).let {
                    ok(merge(it, j("status" to "RUNNING", "startDate" to it.str("startDate").ifBlank { nowIso() })), "Started")
                }
                else -> null
            }
            "/api/feature-flag" -> if (action == "EVALUATE_FEATURE_FLAG") evaluateFlag(b) else null
            in BARE_ONE, in BARE_LIST -> bare(c.path.substringBeforeLast('/'), action, b)
            else -> null
        }
    }

    private val MOVES = setOf("/api/inventory/purchase-order", "/api/warehouse/transfer-order", "/api/v1/preorders", "/api/experiment", "/api/review",
        "/api/inventory/product", "/api/commission", "/api/email/marketing/campaign")
    private val MOVE_VERBS = setOf("cancel", "receive", "send", "fulfill", "pause", "complete", "moderate", "blacklist", "approve", "reject", "close")

    /** Reads whose networks decode one record where the generic CRUD would page a list, and the reverse. */
    private val ONE = setOf("/api/customer/FIND_CUSTOMER_BY_MOBILE", "/api/v1/preorders/config/retrieve",
        "/api/v1/preorders/retrieve", "/api/digital/retrieve", "/api/digital/delivery/retrieve", "/api/payout/schedule/RETRIEVE_PAYOUT_SCHEDULE")
    private val MANY = setOf("/api/inventory/purchase-order/get", "/api/inventory/supplier/get")

    /** The record the request names by id, else the latest whose fields agree with every non-blank string the request gives. */
    private fun findOne(coll: String, b: JsonObject): Rec = target(coll, b) ?: Db.live(coll).lastOrNull { rec ->
        b.all { (k, v) -> val value = (v as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty(); value.isBlank() || !rec.containsKey(k) || rec.str(k) == value }
    } ?: notFound(coll.substringAfterLast('/'), b.values.mapNotNull { (it as? JsonPrimitive)?.content }.filter { it.isNotBlank() }.joinToString(" "))

    /** Collections whose networks decode the bare record (RETRIEVE gives one record, or a bare array). */
    private val BARE_ONE = setOf("/api/store/hours", "/api/return/policy", "/api/shipping/config", "/api/pricing/schedule")
    private val BARE_LIST = setOf("/api/store/special-hours", "/api/store/holiday", "/api/pricing/tier", "/api/pricing/customer-group",
        "/api/inventory/batch", "/api/inventory/audit")

    private fun bare(coll: String, action: String, b: JsonObject): Resp {
        if (action.equals("RETRIEVE", true) && coll in BARE_ONE) {
            return json(200, Db.live(coll).lastOrNull { matches(it, b) } ?: notFound(coll.substringAfterLast('/'), b.str("businessId")))
        }
        val r = crud(coll, action, b)
        return Resp(r.code, (kotlinx.serialization.json.Json.parseToJsonElement(r.body) as JsonObject)["payload"].toString())
    }

    /** The wallet networks' replies carry `status: "success"` (WalletRepository compares that spelling). */
    fun lowerStatus(r: Resp): Resp = Resp(r.code, r.body.replaceFirst("\"status\":\"SUCCESS\"", "\"status\":\"success\""), r.type)

    private fun notFound(what: String, id: String): Nothing = fail(404, "not_found", "No $what $id")

    // ── Product prices: bare price object on create/update, bare array on retrieve ─────────────────
    private fun productPrice(b: JsonObject, action: String): Resp? = when (action) {
        "CREATE_PRODUCT_PRICE" -> json(200, create(PRICES, unwrap(b)))
        "UPDATE_PRODUCT_PRICE" -> json(200, merge(Db.byId(PRICES, b.str("id")) ?: notFound("price", b.str("id")), b))
        "RETRIEVE_PRODUCT_PRICE" -> json(200, Db.live(PRICES).filter { matches(it, b) })
        else -> null
    }

    // ── Lines, orders, payments: amounts from the stored cart lines and their prices ──────────────
    /** One cart line priced as the cart computes it: (mrp − discount) × qty, plus tax unless included. */
    internal fun lineAmounts(line: Rec): Pair<Long, Long> {
        val price = Db.byId(PRICES, line.str("priceId")) ?: return 0L to 0L
        val qty = line.long("quantity")
        val net = maxOf(0L, (price.long("mrp") - price.long("discount")) * qty)
        val tax = if (price.long("taxIncluded") == 0L) round(net * price.dbl("tax") / 100.0).toLong() else 0L
        return net to tax
    }

    private fun lines(ids: String) = ids.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        .map { Db.byId(CART, it) ?: fail(404, "cart_item_not_found", "No cart item $it") }

    /** An offer's amount (major units, as the SDK stores it) in minor units. */
    private fun offerMinor(id: String) = Db.byId(OFFERS, id)?.str("offerAmount")?.toDoubleOrNull()?.let { round(it * 100).toLong() } ?: 0L

    private fun order(c: Call, action: String): Resp? {
        val b = c.body
        return when (action) {
            "CREATE_ORDER" -> {
                val items = lines(b.str("orderItemIds"))
                if (items.isEmpty()) fail(422, "no_items", "An order needs at least one cart item")
                val gross = items.sumOf { lineAmounts(it).let { (net, tax) -> net + tax } }
                val discount = b.long("instantDiscount").takeIf { it > 0 } ?: offerMinor(b.str("pricingId"))
                val number = Db.live(ORDERS).count { it.str("businessId") == b.str("businessId") } + 1L
                ok(create(ORDERS, b + j("orderNumber" to number, "status" to "PLACED", "instantDiscount" to discount,
                    "pendingAmount" to maxOf(0L, gross - discount - b.long("coupon")), "clearedAmount" to 0, "orderType" to b.str("deliveryType"))), "Created")
            }
            "RETRIEVE_ORDER_ITEMS" -> {
                val order = Db.live(ORDERS).firstOrNull { it.str("id") == b.str("orderId") || it.str("orderId") == b.str("orderId") }
                    ?: notFound("order", b.str("orderId"))
                ok(lines(order.str("orderItemIds")).map { line ->
                    val price = Db.byId(PRICES, line.str("priceId"))
                    val (net, tax) = lineAmounts(line)
                    j("id" to line.str("id"), "userId" to order.str("userId"), "businessId" to order.str("businessId"), "storeId" to order.str("storeId"),
                        "productId" to line.str("productId"), "productName" to (Db.byId("/api/inventory/product", line.str("productId"))?.str("name") ?: ""),
                        "quantity" to line.long("quantity"), "price" to (price?.long("mrp") ?: 0L), "discount" to (price?.long("discount") ?: 0L),
                        "tax" to tax, "finalPrice" to net + tax)
                })
            }
            else -> null
        }
    }

    private fun payment(c: Call, action: String): Resp? {
        val b = c.body
        return when (action) {
            "CREATE_PAYMENT" -> {
                val userId = b.str("userId").ifBlank { c.user() }
                val businessId = b.str("selectedBannerBusinessId").ifBlank { b.str("businessId") }
                // The user's latest unpaid order with this business; else the cart lines it holds there.
                val order = Db.live(ORDERS).lastOrNull { it.str("userId") == userId && it.str("businessId") == businessId && it.long("pendingAmount") > 0 }
                val lines = order?.let { lines(it.str("orderItemIds")) }
                    ?: Db.live(CART).filter { it.str("userId") == userId && it.str("businessId") == businessId }
                if (lines.isEmpty()) fail(422, "nothing_to_pay", "No order or cart items to pay for")
                val amount = order?.long("pendingAmount")
                    ?: maxOf(0L, lines.sumOf { lineAmounts(it).let { (net, tax) -> net + tax } } - b.long("instantDiscount") - b.long("coupon"))
                val currency = Db.byId(PRICES, lines[0].str("priceId"))?.str("currencyCode").orEmpty().ifBlank { "INR" }
                ok(create(PAYMENTS, b + j("userId" to userId, "paymentItemIds" to lines.joinToString(",") { it.str("id") },
                    "pendingAmount" to amount, "clearedAmount" to 0, "currency" to currency, "entity" to "order", "status" to "CREATED",
                    "paymentGatewayOrderId" to "order_" + newId().replace("-", "").take(14), "receipt" to b.long("paymentId"),
                    "paymentCreatedAt" to System.currentTimeMillis(), "paymentType" to b.str("paymentGatewayName"))), "Created")
            }
            "FIND_PAYMENT" -> ok(Db.byId(PAYMENTS, b.str("id")) ?: notFound("payment", b.str("id")))
            else -> null
        }
    }

    // ── Tax: the same rules as the SDK's on-device TaxCalculator ────────────────────────────────────
    private fun tax(b: JsonObject): JsonObject {
        val items = b.arr("items").filterIsInstance<JsonObject>()
        if (items.isEmpty()) return j("subtotal" to 0, "totalTax" to 0, "totalAmount" to 0, "taxBreakdown" to emptyList<Any>(), "isInterState" to false)
        val address = b.str("customerAddress").trim()
        val inter = address.isNotEmpty() && address != b.str("storeId").trim()
        fun pct(amount: Long, rate: Double) = round(amount * rate / 100.0).toLong()
        fun parts(base: Long, rate: Double): List<Triple<String, Double, Long>> =
            if (inter) listOf(Triple("IGST", rate, base))
            else (round(rate / 2.0 * 100) / 100).let { half -> listOf(Triple("CGST", half, base), Triple("SGST", half, base)) }
        val subtotal = items.sumOf { it.long("unitPrice") * (if (it.containsKey("quantity")) it.long("quantity") else 1L) }
        // Each item is taxed on its share of the discounted subtotal.
        val base = maxOf(0L, subtotal - b.long("discountAmount"))
        val share = if (subtotal > 0) base * 100.0 / subtotal else 100.0
        val entries = items.filter { it.dbl("taxRate") > 0 }
            .flatMap { parts(pct(it.long("unitPrice") * (if (it.containsKey("quantity")) it.long("quantity") else 1L), share), it.dbl("taxRate")) }.toMutableList()
        val maxRate = items.maxOf { it.dbl("taxRate") }
        val shipping = b.long("shippingAmount")
        if (shipping > 0 && maxRate > 0) entries += parts(shipping, maxRate)
        val breakdown = entries.groupBy { it.first to it.second }.map { (key, group) ->
            j("name" to key.first, "rate" to key.second, "amount" to group.sumOf { pct(it.third, it.second) }, "taxableAmount" to group.sumOf { it.third })
        }
        val totalTax = breakdown.sumOf { it.long("amount") }
        return j("subtotal" to subtotal, "totalTax" to totalTax, "totalAmount" to base + shipping + totalTax,
            "taxBreakdown" to breakdown, "isInterState" to inter)
    }

    // ── Customer invoices: numbered per business, totals from the sales they bill ─────────────────
    private fun invoice(b: JsonObject, action: String): Resp? = when (action) {
        "GENERATE_CUSTOMER_INVOICE" -> {
            val sales = b.str("saleIds").split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .map { Db.byId(SALES, it) ?: fail(404, "sale_not_found", "No sale $it") }
            val total = sales.sumOf { (it.long("salePrice").takeIf { p -> p > 0 } ?: it.long("price")) * maxOf(1L, it.long("quantity")) }
            val tax = sales.sumOf { it.long("tax") }
            val discount = b.long("instantDiscount").takeIf { it > 0 } ?: offerMinor(b.str("invoiceOfferId"))
            val final = maxOf(0L, total + tax - discount)
            val number = Db.live(INVOICES).count { it.str("businessId") == b.str("businessId") } + 1L
            ok(create(INVOICES, b + j("invoiceNumber" to number, "invoiceType" to "CUSTOMER", "totalPrice" to total, "tax" to tax,
                "sgst" to sales.sumOf { it.long("sgstValue") } / 100.0, "cgst" to sales.sumOf { it.long("cgstValue") } / 100.0,
                "igst" to sales.sumOf { it.long("igstValue") } / 100.0, "gst" to tax / 100.0, "instantDiscount" to discount,
                "finalPrice" to final, "pendingAmount" to final, "clearedAmount" to 0, "invoiceDate" to LocalDate.now(ZoneOffset.UTC).toString(),
                "customerName" to b.str("customerName").ifBlank { Db.byId("/api/customer", b.str("customerId"))?.str("name").orEmpty() })), "Created")
        }
        "RETRIVE_SINGLE_INVOICE" -> ok(Db.live(INVOICES).firstOrNull { it.str("invoiceId") == b.str("invoiceId") }
            ?: notFound("invoice", b.str("invoiceId")))
        else -> null
    }

    // ── Subscriptions and wishlists: `payload.<name>` / `payload.<names>` ─────────────────────────────
    private fun wrapped(items: List<Rec>, b: JsonObject, names: String): Resp {
        val limit = b.long("limit").takeIf { it > 0 } ?: items.size.toLong().coerceAtLeast(1)
        val pageNo = maxOf(1L, b.long("page"))
        return ok(j(names to items.drop(((pageNo - 1) * limit).toInt()).take(limit.toInt()), "total" to items.size, "page" to pageNo,
            "limit" to limit, "hasMore" to (pageNo * limit < items.size)))
    }

    private fun one(name: String, rec: Rec, message: String = "OK") = ok(j(name to rec), message)

    private fun plan(b: JsonObject, action: String): Resp? {
        fun find() = Db.byId(PLANS, b.str("id")) ?: notFound("plan", b.str("id"))
        return when (action) {
            "CREATE" -> {
                if (b.str("name").isBlank()) fail(422, "name_required", "A plan needs a name")
                one("plan", create(PLANS, j("isActive" to true, "billingIntervalCount" to 1, "usageType" to "LICENSED") + b), "Created")
            }
            "RETRIEVE" -> wrapped(Db.live(PLANS).filter { matches(it, b) }, b, "plans")
            "UPDATE" -> one("plan", merge(find(), JsonObject(b.filterValues { it !is kotlinx.serialization.json.JsonNull })), "Updated")
            "DELETE" -> { val p = find(); markDeleted(p); one("plan", p, "Deleted") }
            else -> null
        }
    }

    private fun periodEnd(from: LocalDate, interval: String): LocalDate = when (interval) {
        "DAILY" -> from.plusDays(1)
        "WEEKLY" -> from.plusWeeks(1)
        "YEARLY" -> from.plusYears(1)
        else -> from.plusMonths(1)
    }

    internal fun subscription(b: JsonObject, action: String): Resp? {
        fun find() = Db.byId(SUBSCRIPTIONS, b.str("id"))?.takeIf { b.str("userId").isBlank() || it.str("userId") == b.str("userId") }
            ?: notFound("subscription", b.str("id"))
        fun move(from: Set<String>, to: String, message: String): Resp {
            val s = find()
            if (s.str("status") !in from) fail(409, "invalid_state", "The subscription is ${s.str("status")}")
            return one("subscription", merge(s, j("status" to to)), message)
        }
        return when (action) {
            "CREATE" -> {
                val plan = Db.byId(PLANS, b.str("planId")) ?: notFound("plan", b.str("planId"))
                if (plan.bool("isActive") == false) fail(409, "plan_inactive", "The plan is not active")
                val today = LocalDate.now(ZoneOffset.UTC)
                val trial = plan.long("trialDays")
                val start = today.plusDays(trial)
                val end = periodEnd(start, plan.str("billingInterval"))
                one("subscription", create(SUBSCRIPTIONS, b + j("status" to if (trial > 0) "TRIAL" else "ACTIVE",
                    "currentPeriodStart" to start.toString(), "currentPeriodEnd" to end.toString(), "cancelAtPeriodEnd" to false,
                    "trialEnd" to if (trial > 0) start.toString() else "", "nextBillingDate" to (if (trial > 0) start else end).toString(),
                    "totalBilled" to if (trial > 0) 0L else plan.long("price"))), "Created")
            }
            "RETRIEVE" -> wrapped(Db.live(SUBSCRIPTIONS).filter { matches(it, b) }, b, "subscriptions")
            "PAUSE" -> move(setOf("ACTIVE", "TRIAL"), "PAUSED", "Paused")
            "RESUME" -> move(setOf("PAUSED"), "ACTIVE", "Resumed")
            "CANCEL" -> {
                val s = find()
                if (s.str("status") == "CANCELLED") fail(409, "invalid_state", "The subscription is already cancelled")
                val atEnd = b.bool("cancelAtPeriodEnd") != false
                one("subscription", merge(s, j("cancelAtPeriodEnd" to atEnd, "cancelledAt" to nowIso()) +
                    (if (atEnd) j() else j("status" to "CANCELLED"))), "Cancelled")
            }
            else -> null
        }
    }

    private fun wishlist(c: Call, action: String): Resp? {
        val b = c.body
        fun find() = Db.byId(WISHLISTS, b.str("wishlistId").ifBlank { b.str("id") }) ?: notFound("wishlist", b.str("wishlistId").ifBlank { b.str("id") })
        return when (action) {
            "CREATE" -> one("wishlist", create(WISHLISTS, b + j("userId" to b.str("userId").ifBlank { c.user() }, "items" to emptyList<Any>(),
                "shareUrl" to "")).also { it.put("shareUrl", "http://127.0.0.1:${BackendServer.port}/wishlist/${it.str("id")}") }, "Created")
            "RETRIEVE" -> wrapped(Db.live(WISHLISTS).filter { matches(it, b) }, b, "wishlists")
            "UPDATE" -> one("wishlist", merge(find(), JsonObject(b.filterKeys { !isIdKey(it) }.filterValues { it !is kotlinx.serialization.json.JsonNull })), "Updated")
            "DELETE" -> { val w = find(); markDeleted(w); one("wishlist", w, "Deleted") }
            "ADD_ITEM" -> {
                val w = find()
                val items = w.arr("items").filterIsInstance<JsonObject>()
                if (items.none { it.str("productId") == b.str("productId") }) {
                    val product = Db.byId("/api/inventory/product", b.str("productId"))
                    val inStock = product == null || product.long("manageInventory") == 0L || product.long("quantity") > 0
                    w["items"] = JsonArray(items + j("productId" to b.str("productId"), "productName" to b.str("productName").ifBlank { product?.str("name").orEmpty() },
                        "imageUrl" to b.str("imageUrl"), "addedAt" to nowIso(), "inStock" to inStock, "priceAlertEnabled" to (b.bool("priceAlertEnabled") == true)))
                }
                one("wishlist", merge(w, j()), "Added")
            }
            "REMOVE_ITEM" -> {
                val w = find()
                w["items"] = JsonArray(w.arr("items").filterIsInstance<JsonObject>().filter { it.str("productId") != b.str("productId") })
                one("wishlist", merge(w, j()), "Removed")
            }
            else -> null
        }
    }

    // ── Reviews: summary from the stored ratings, one helpful vote a user ───────────────────────────
    private fun review(b: JsonObject, action: String): Resp? = when (action) {
        "CREATE_REVIEW" -> {
            if (b.long("rating") !in 1L..5L) fail(422, "invalid_rating", "A rating is 1 to 5")
            ok(create(REVIEWS, b + j("status" to "PENDING", "helpfulCount" to 0)), "Created")
        }
        "GET_REVIEW_SUMMARY" -> {
            val ratings = Db.live(REVIEWS).filter { it.str("productId") == b.str("productId") && it.str("status") != "REJECTED" }.map { it.long("rating").toInt() }
            ok(j("productId" to b.str("productId"), "averageRating" to if (ratings.isEmpty()) 0.0 else ratings.average(),
                "totalReviews" to ratings.size, "ratingDistribution" to (1..5).associate { r -> r.toString() to ratings.count { it == r } }))
        }
        "VOTE_HELPFUL" -> {
            val r = Db.byId(REVIEWS, b.str("reviewId")) ?: notFound("review", b.str("reviewId"))
            val voters = r.arr("__voters").map { (it as JsonPrimitive).content }
            if (b.str("userId") !in voters) {
                r["__voters"] = JsonArray((voters + b.str("userId")).map(::JsonPrimitive))
                merge(r, j("helpfulCount" to r.long("helpfulCount") + 1))
            }
            ok(r, "Voted")
        }
        else -> null
    }

    // ── Favorites, follows, ratings, webhooks ───────────────────────────────────────────────────────
    private fun favorite(c: Call, action: String): Resp? {
        val b = c.body
        return when (action) {
            "CREATE" -> {
                val userId = b.str("userId").ifBlank { c.user() }
                val same = Db.live("/api/favorite").firstOrNull { it.str("userId") == userId && it.str("productId") == b.str("productId") && it.str("businessId") == b.str("businessId") }
                one("favorite", same ?: create("/api/favorite", b + j("userId" to userId)), "Created")
            }
            "RETRIEVE" -> wrapped(Db.live("/api/favorite").filter { matches(it, b) }, b, "favorites")
            "DELETE" -> {
                val f = target("/api/favorite", b) ?: Db.live("/api/favorite").firstOrNull { matches(it, b) && b.str("productId").isNotBlank() }
                    ?: notFound("favorite", b.str("id"))
                markDeleted(f); one("favorite", f, "Deleted")
            }
            else -> null
        }
    }

    private const val FOLLOWS = "/api/follow"

    private fun follow(b: JsonObject, action: String): Resp? {
        fun follows(follower: String, following: String) = Db.live(FOLLOWS).firstOrNull { it.str("followerId") == follower && it.str("featureObjectId") == following }
        return when (action) {
            "FOLLOW" -> {
                if (b.str("followerId").isBlank() || b.str("followingId").isBlank()) fail(422, "ids_required", "followerId and followingId are required")
                ok(follows(b.str("followerId"), b.str("followingId")) ?: create(FOLLOWS, j("followerId" to b.str("followerId"),
                    "followerName" to b.str("followerName"), "featureObjectId" to b.str("followingId"), "featureType" to b.str("followingType").ifBlank { "BUSINESS" },
                    "followingName" to b.str("followingName"), "isDeleted" to 0)), "Followed")
            }
            "UNFOLLOW" -> { markDeleted(follows(b.str("followerId"), b.str("followingId")) ?: notFound("follow of", b.str("followingId"))); ok(null, "Unfollowed") }
            "IS_FOLLOWING" -> json(200, j("status" to "SUCCESS", "message" to "OK", "isFollowing" to (follows(b.str("followerId"), b.str("followingId")) != null)))
            "GET_FOLLOWERS" -> page(Db.live(FOLLOWS).filter { it.str("featureObjectId") == b.str("followingId") }, b)
            "GET_FOLLOWING" -> page(Db.live(FOLLOWS).filter { it.str("followerId") == b.str("followerId") }, b)
            "GET_STATS" -> ok(j("featureObjectId" to b.str("businessId"), "featureType" to "BUSINESS",
                "followerCount" to Db.live(FOLLOWS).count { it.str("featureObjectId") == b.str("businessId") },
                "followingCount" to Db.live(FOLLOWS).count { it.str("followerId") == b.str("businessId") },
                "isFollowing" to (b.str("userId").isNotBlank() && follows(b.str("userId"), b.str("businessId")) != null)))
            else -> null
        }
    }

    private fun ratingSummary(b: JsonObject): Resp {
        val id = b.str("businessId")
        val stars = Db.live("/api/rating").filter { it.str("featureObjectId").ifBlank { it.str("businessId") } == id }.map { it.dbl("rating") }
        fun count(n: Int) = stars.count { round(it).toInt() == n }
        return ok(j("featureObjectId" to id, "featureType" to "BUSINESS", "averageRating" to if (stars.isEmpty()) 0.0 else stars.average(),
            "totalRatings" to stars.size, "fiveStarCount" to count(5), "fourStarCount" to count(4), "threeStarCount" to count(3),
            "twoStarCount" to count(2), "oneStarCount" to count(1)))
    }

    private const val WEBHOOKS = "/api/webhook-subscription"

    private fun webhook(b: JsonObject, action: String): Resp? {
        fun find() = Db.byId(WEBHOOKS, b.str("id").ifBlank { b.str("webhookId") }) ?: notFound("webhook", b.str("id").ifBlank { b.str("webhookId") })
        return when (action) {
            "SUBSCRIBE" -> {
                if (b.str("url").isBlank()) fail(422, "url_required", "A webhook needs a URL")
                val secret = "whsec_" + newId().replace("-", "")
                val w = create(WEBHOOKS, b + j("isActive" to true, "secretPrefix" to secret.take(10)))
                w["__secret"] = JsonPrimitive(secret)
                ok(j("webhook" to w, "signingSecret" to secret), "Subscribed")
            }
            "LIST" -> wrapped(Db.live(WEBHOOKS).filter { matches(it, b) }, b, "webhooks")
            "UNSUBSCRIBE" -> { val w = find(); markDeleted(w); ok(j("webhook" to w, "deleted" to true), "Unsubscribed") }
            "TEST" -> {
                val w = find()
                create("$WEBHOOKS/logs", j("webhookId" to w.str("id"), "businessId" to w.str("businessId"), "event" to b.str("event").ifBlank { "test.ping" }, "url" to w.str("url"),
                    "statusCode" to 200, "success" to true))
                ok(j("webhook" to w, "testDelivered" to true), "Delivered")
            }
            "DELIVERY_LOGS" -> wrapped(Db.live("$WEBHOOKS/logs").filter { it.str("webhookId") == b.str("webhookId").ifBlank { b.str("id") } }, b, "logs")
            else -> null
        }
    }

    // ── Fulfillment: pick → pack → ship → deliver, each step only from the one before ────────────
    private fun fulfillment(b: JsonObject, action: String): Resp? {
        fun step(from: Set<String>, to: String, stamp: String, fields: JsonObject): Resp {
            val f = Db.byId("/api/fulfillment", b.str("id")) ?: notFound("fulfillment", b.str("id"))
            if (f.str("status") !in from) fail(409, "invalid_transition", "A ${f.str("status")} fulfillment can't move to $to")
            return ok(merge(f, fields + j("status" to to, stamp to nowIso())), to)
        }
        return when (action) {
            "CREATE_FULFILLMENT" -> ok(create("/api/fulfillment", b + j("status" to "PENDING", "itemCount" to b.arr("items").size)), "Created")
            "PICK_ITEMS" -> {
                val all = b.arr("items").filterIsInstance<JsonObject>().all { it.long("pickedQuantity") >= it.long("quantity") }
                step(setOf("PENDING", "PICKING"), if (all) "PICKED" else "PICKING", "pickedAt", j("items" to b.arr("items")))
            }
            "PACK_ITEMS" -> step(setOf("PICKED", "PACKING"), "PACKED", "packedAt", j("weightKg" to b.dbl("weightKg"),
                "packageCount" to (if (b.containsKey("packageCount")) b.long("packageCount") else 1L)))
            "SHIP_ORDER" -> step(setOf("PACKED", "READY_TO_SHIP"), "SHIPPED", "shippedAt", JsonObject(b.filterKeys { it != "id" }))
            "DELIVER_ORDER" -> step(setOf("SHIPPED"), "DELIVERED", "deliveredAt", j("actualDelivery" to b.str("actualDelivery").ifBlank { nowIso() }, "notes" to b.str("notes")))
            else -> null
        }
    }

    /** An order's delivery as its fulfillments tell it: status, carrier and a timeline of the steps taken. */
    internal fun tracking(b: JsonObject, action: String): Resp? {
        val orderId = b.str("orderId")
        val shipments = Db.live("/api/fulfillment").filter { it.str("orderId") == orderId && (b.str("businessId").isBlank() || it.str("businessId") == b.str("businessId")) }
        fun view(f: Rec): JsonObject {
            val steps = listOf("createdAt" to "PROCESSING", "pickedAt" to "PROCESSING", "packedAt" to "PROCESSING", "shippedAt" to "IN_TRANSIT", "deliveredAt" to "DELIVERED")
                .filter { f.str(it.first).isNotBlank() }
            return j("id" to f.str("id"), "orderId" to orderId, "trackingNumber" to f.str("trackingNumber"), "carrier" to f.str("carrier"),
                "status" to (if (f.str("status") == "FAILED") "FAILED" else steps.last().second), "estimatedDelivery" to f.str("estimatedDelivery"),
                "actualDelivery" to f.str("actualDelivery"), "deliveryAddress" to f.str("shippingAddress"),
                "timeline" to steps.mapIndexed { i, (stamp, status) -> j("status" to status, "description" to stamp.removeSuffix("At"), "timestamp" to f.str(stamp),
                    "isCurrent" to (i == steps.lastIndex)) })
        }
        return when (action) {
            "TRACK_BY_ORDER" -> ok(view(shipments.lastOrNull() ?: notFound("delivery for order", orderId)))
            "LIST_BY_ORDER" -> ok(shipments.map(::view))
            else -> null
        }
    }

    /** Counts an impression or conversion on the experiment's variant. */
    private fun experimentCount(b: JsonObject, action: String): Resp {
        val e = Db.byId("/api/experiment", b.str("experimentId")) ?: notFound("experiment", b.str("experimentId"))
        val field = if (action == "RECORD_IMPRESSION") "impressions" else "conversions"
        val variants = e.arr("variants").filterIsInstance<JsonObject>()
        if (variants.none { it.str("id") == b.str("variantId") }) notFound("variant", b.str("variantId"))
        return ok(merge(e, j("variants" to variants.map { v -> if (v.str("id") == b.str("variantId")) v + j(field to v.long(field) + 1) else v })), "Recorded")
    }

    // ── Recommendations: similar by category, trending by quantity ordered, for a user what they haven't bought ─
    private fun recommend(b: JsonObject, action: String): Resp? {
        val products = Db.live("/api/inventory/product").filter { it.str("businessId") == b.str("businessId") }
        val limit = (if (b.containsKey("limit")) b.long("limit") else 10L).toInt()
        val orders = Db.live(ORDERS).filter { it.str("businessId") == b.str("businessId") }
        fun ordered(os: List<Rec>) = os.flatMap { lines(it.str("orderItemIds")) }.groupBy { it.str("productId") }.mapValues { (_, l) -> l.sumOf { it.long("quantity") } }
        fun reply(source: String, type: String, algorithm: String, picks: List<Pair<String, Double>>, reason: String) = ok(listOf(j(
            "businessId" to b.str("businessId"), "sourceProductId" to source, "userId" to b.str("userId"), "type" to type, "algorithm" to algorithm,
            "recommendedProducts" to picks.take(limit).map { (id, score) -> j("productId" to id, "score" to score, "reason" to reason) })))
        val sold = ordered(orders)
        return when (action) {
            "GET_FOR_PRODUCT" -> {
                val source = products.firstOrNull { it.str("id") == b.str("productId") } ?: notFound("product", b.str("productId"))
                reply(source.str("id"), "SIMILAR", "SIMILAR_PRODUCTS", products.filter { it.str("id") != source.str("id") && it.str("categoryId") == source.str("categoryId") }
                    .map { it.str("id") to 1.0 }, "Same category")
            }
            "GET_TRENDING" -> reply("", "TRENDING", "TRENDING", sold.entries.sortedByDescending { it.value }.map { it.key to it.value.toDouble() }, "Most ordered")
            "GET_FOR_USER" -> {
                val mine = ordered(orders.filter { it.str("userId") == b.str("userId") }).keys
                reply("", "CROSS_SELL", "PERSONALIZED", sold.entries.filter { it.key !in mine }.sortedByDescending { it.value }.map { it.key to it.value.toDouble() }, "Popular with other customers")
            }
            else -> null
        }
    }

    // ── Compliance: one consent record a user, app and type; exports and deletions by their status enums ──
    private fun compliance(b: JsonObject, action: String): Resp? {
        fun consent() = Db.live("/api/compliance/consent").lastOrNull { c -> listOf("userId", "appId", "consentType").all { c.str(it) == b.str(it) } }
        fun request(coll: String) = Db.byId(coll, b.str("id"))?.takeIf { b.str("userId").isBlank() || it.str("userId") == b.str("userId") } ?: notFound("request", b.str("id"))
        return when (action) {
            "GRANT_CONSENT" -> ok((consent() ?: create("/api/compliance/consent", b)).also { merge(it, b + j("granted" to true, "grantedAt" to nowIso(), "revokedAt" to "")) }, "Granted")
            "REVOKE_CONSENT" -> ok(merge(consent() ?: notFound("consent", b.str("consentType")), j("granted" to false, "revokedAt" to nowIso())), "Revoked")
            "RETRIEVE_CONSENT" -> ok(Db.live("/api/compliance/consent").filter { it.str("userId") == b.str("userId") && (b.str("appId").isBlank() || it.str("appId") == b.str("appId")) })
            "CREATE_DATA_EXPORT" -> ok(create("/api/compliance/export", b + j("status" to "READY", "downloadUrl" to "", "expiresAt" to java.time.Instant.now().plusSeconds(7 * 86_400).toString()))
                .also { it.put("downloadUrl", "http://127.0.0.1:${BackendServer.port}/__exports/${it.str("id")}") }, "Created")
            "RETRIEVE_DATA_EXPORT" -> ok(Db.live("/api/compliance/export").filter { it.str("userId") == b.str("userId") })
            "DOWNLOAD_DATA_EXPORT" -> {
                val export = request("/api/compliance/export")
                if (export.str("status") !in setOf("READY", "DOWNLOADED")) fail(409, "export_not_ready", "The export is ${export.str("status")}")
                ok(merge(export, j("status" to "DOWNLOADED")), "OK")
            }
            "CREATE_DATA_DELETION" -> ok(create("/api/compliance/deletion", b + j("status" to "PENDING")), "Created")
            "RETRIEVE_DATA_DELETION" -> ok(Db.live("/api/compliance/deletion").filter { it.str("userId") == b.str("userId") })
            "CANCEL_DATA_DELETION" -> {
                val deletion = request("/api/compliance/deletion")
                if (deletion.str("status") != "PENDING") fail(409, "not_cancellable", "The deletion is ${deletion.str("status")}")
                // DataDeletionStatus has no cancelled state: a withdrawn request ends as REJECTED.
                ok(merge(deletion, j("status" to "REJECTED")), "Cancelled")
            }
            else -> null
        }
    }

    /** A data export's file: every record the stand-in holds for the user, by collection. */
    private fun exportFile(id: String): Resp {
        val userId = (Db.byId("/api/compliance/export", id) ?: notFound("export", id)).str("userId")
        return json(200, Db.colls.mapValues { (_, recs) -> recs.filter { !it.deleted() && (it.str("userId") == userId || it.str("id") == userId) } }.filterValues { it.isNotEmpty() })
    }

    // ── Analytics: dashboard metrics from the business's orders, stock valuation from its products and prices ──
    private fun dashboard(q: Map<String, String>): JsonObject {
        val today = LocalDate.now(ZoneOffset.UTC)
        val from = when (q["period"]) { "TODAY" -> today; "THIS_WEEK" -> today.minusDays(6); "THIS_MONTH" -> today.withDayOfMonth(1); "THIS_YEAR" -> today.withDayOfYear(1); else -> LocalDate.MIN }
        val all = Db.live(ORDERS).filter { it.str("businessId") == q["businessId"] && (q["storeId"].isNullOrBlank() || it.str("storeId") == q["storeId"]) }
        fun day(o: Rec) = runCatching { java.time.Instant.parse(o.str("createdAt")).atZone(ZoneOffset.UTC).toLocalDate() }.getOrDefault(today)
        val orders = all.filter { !day(it).isBefore(from) }
        val counted = orders.filter { it.str("status") != "CANCELLED" }
        val revenue = counted.sumOf { it.long("pendingAmount") + it.long("clearedAmount") }
        val customers = orders.map { it.str("userId") }.toSet()
        val earlier = all.filter { day(it).isBefore(from) }.map { it.str("userId") }.toSet()
        return j("businessId" to q["businessId"].orEmpty(), "period" to q["period"].orEmpty().ifBlank { "THIS_MONTH" }, "totalRevenue" to revenue,
            "totalOrders" to orders.size, "avgOrderValue" to if (counted.isEmpty()) 0L else revenue / counted.size, "totalCustomers" to customers.size,
            "newCustomers" to customers.count { it !in earlier }, "returningCustomers" to customers.count { u -> u in earlier || orders.count { it.str("userId") == u } > 1 },
            "ordersByStatus" to orders.groupingBy { it.str("status") }.eachCount())
    }

    private fun valuation(q: Map<String, String>): JsonObject {
        val rows = Db.live("/api/inventory/product").filter { it.str("businessId") == q["businessId"] && (q["storeId"].isNullOrBlank() || it.str("storeId") == q["storeId"]) }.map { p ->
            val price = Db.byId(PRICES, p.str("productPriceId"))
            val qty = p.long("quantity")
            val cost = price?.long("costPrice") ?: 0L
            val retail = price?.let { maxOf(0L, it.long("mrp") - it.long("discount")) } ?: 0L
            j("productId" to p.str("id"), "productName" to p.str("name"), "sku" to p.str("sku"), "quantity" to qty, "costPrice" to cost, "retailPrice" to retail,
                "totalCostValue" to cost * qty, "totalRetailValue" to retail * qty, "categoryId" to p.str("categoryId"))
        }
        val retail = rows.sumOf { it.long("totalRetailValue") }
        val cost = rows.sumOf { it.long("totalCostValue") }
        return j("businessId" to q["businessId"].orEmpty(), "storeId" to q["storeId"].orEmpty(), "totalRetailValue" to retail, "totalCostValue" to cost,
            "totalItems" to rows.size, "totalUnits" to rows.sumOf { it.long("quantity") }, "products" to rows, "generatedAt" to nowIso(),
            "potentialProfit" to (retail - cost) / 100.0, "totalProducts" to rows.size)
    }

    // ── Digital goods: a delivery per order with its own licence key; downloads counted against the limit ──
    private fun digital(b: JsonObject, action: String): Resp? = when (action) {
        "deliver" -> {
            val product = Db.byId("/api/digital", b.str("digitalProductId")) ?: notFound("digital product", b.str("digitalProductId"))
            if (product.str("status").ifBlank { "ACTIVE" } != "ACTIVE") fail(409, "product_inactive", "The digital product is ${product.str("status")}")
            ok(create("/api/digital/delivery", b + j("downloadCount" to 0, "maxDownloads" to (if (product.containsKey("maxDownloads")) product.long("maxDownloads") else -1L),
                "downloadUrl" to product.str("downloadUrl"), "licenseKey" to product.str("licenseKey").ifBlank { newId().uppercase() },
                "deliveredAt" to nowIso(), "status" to "DELIVERED")), "Delivered")
        }
        "delivery/download" -> {
            val d = Db.byId("/api/digital/delivery", b.str("deliveryId")) ?: notFound("delivery", b.str("deliveryId"))
            runCatching { java.time.Instant.parse(d.str("expiresAt")) }.getOrNull()?.let {
                if (it.isBefore(java.time.Instant.now())) { merge(d, j("status" to "EXPIRED")); fail(409, "delivery_expired", "The download expired at $it") }
            }
            if (d.long("maxDownloads") >= 0 && d.long("downloadCount") >= d.long("maxDownloads")) fail(409, "download_limit", "All ${d.long("maxDownloads")} downloads are used")
            ok(merge(d, j("downloadCount" to d.long("downloadCount") + 1)), "Recorded")
        }
        else -> null
    }

    // ── Price calculator: the product's price less its tier, customer-group, scheduled and coupon discounts, plus tax ──
    private fun priceFor(b: JsonObject): JsonObject {
        val product = Db.byId("/api/inventory/product", b.str("productId")) ?: notFound("product", b.str("productId"))
        val price = Db.byId(PRICES, product.str("productPriceId")) ?: notFound("price for product", b.str("productId"))
        val qty = if (b.containsKey("quantity")) maxOf(1L, b.long("quantity")) else 1L
        val unit = maxOf(0L, price.long("mrp") - price.long("discount"))
        val base = unit * qty
        val rules = mutableListOf<String>()
        fun pct(amount: Long, percent: Double) = round(amount * percent / 100.0).toLong()
        fun Rec.active() = bool("isActive") != false
        val tier = Db.live("/api/pricing/tier").filter { it.str("productId") == product.str("id") && it.active() && qty >= it.long("minQuantity") &&
            (!it.containsKey("maxQuantity") || qty <= it.long("maxQuantity")) }.maxByOrNull { it.long("minQuantity") }
        val tierOff = tier?.let { t -> if (t.long("unitPrice") > 0) maxOf(0L, (unit - t.long("unitPrice")) * qty) else pct(base, t.dbl("discountPercent")) }?.also { rules += "TIER" } ?: 0L
        val group = Db.byId("/api/pricing/customer-group", b.str("customerGroupId"))?.takeIf { it.active() }
        val groupOff = group?.let { pct(base - tierOff, it.dbl("discountPercent")) }?.also { rules += "CUSTOMER_GROUP" } ?: 0L
        val now = System.currentTimeMillis()
        val schedule = Db.live("/api/pricing/schedule").lastOrNull { it.str("productId") == product.str("id") && it.bool("isActive") == true &&
            it.long("startDate") <= now && (it.long("endDate") == 0L || now <= it.long("endDate")) }
        val scheduleOff = schedule?.let { s -> if (s.long("scheduledPrice") > 0) maxOf(0L, (unit - s.long("scheduledPrice")) * qty) else pct(base, s.dbl("discountPercent")) }
            ?.also { rules += "SCHEDULE" } ?: 0L
        val couponOff = CheckoutHandlers.couponOff(b.str("couponCode"), product, b.str("customerId"), base - tierOff - groupOff - scheduleOff)?.also { rules += "COUPON" } ?: 0L
        val off = minOf(base, tierOff + groupOff + scheduleOff + couponOff)
        val tax = if (price.long("taxIncluded") == 0L) pct(base - off, price.dbl("tax")) else 0L
        val final = base - off + tax
        return j("basePrice" to base, "tierDiscount" to tierOff, "groupDiscount" to groupOff, "scheduleDiscount" to scheduleOff, "couponDiscount" to couponOff,
            "totalDiscount" to off, "taxAmount" to tax, "finalPrice" to final, "unitPrice" to final / qty,
            "currencySymbol" to price.str("currencySymbol").ifBlank { "₹" }, "appliedRules" to rules)
    }

    /** A flag for a user by the SDK's own rule (ExperimentHandler.evaluateFlag): targets, then a stable bucket under the rollout. */
    private fun evaluateFlag(b: JsonObject): Resp {
        val flag = Db.live("/api/feature-flag").firstOrNull { it.str("businessId") == b.str("businessId") && it.str("key") == b.str("key") }
            ?: notFound("feature flag", b.str("key"))
        val user = b.str("userId")
        val rollout = flag.dbl("rolloutPercentage")
        val on = flag.bool("isEnabled") == true && (user in flag.arr("targetUsers").map { (it as JsonPrimitive).content } ||
            rollout >= 100.0 || (rollout > 0.0 && (user.hashCode().toUInt() % 100u).toInt() < rollout.toInt()))
        return json(200, j("status" to "SUCCESS", "message" to "OK", "enabled" to on, "variantConfig" to flag.str("variantConfig")))
    }

    private operator fun JsonObject.plus(other: JsonObject): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>(this).apply { putAll(other) })
}
