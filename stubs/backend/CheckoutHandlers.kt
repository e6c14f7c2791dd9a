// Stand-in for the maker's backend server, which can't be had: the checkout-side commerce endpoints the
// generic CRUD in Store.kt doesn't answer in the shape the SDK decodes or with the values the backend
// computes: coupons (validation and discount by the SDK's own CouponCodeHandler rules, usage counted per
// customer), return requests (refund from the order's lines less the return policy's restocking fee, status
// moves by ReturnHandler's transitions, a refund marking the order (partly) refunded), the store's tax configuration (one record), payment gateway
// configurations (secrets kept, never sent back; test only when configured), order updates (the order
// keeps its customer), order and invoice pages (counted from 0, as the view models ask), subscription
// invoices and plan limits.
package stubs.backend

import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.round
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object CheckoutHandlers {
    private const val COUPONS = "/api/coupon"
    private const val USAGES = "/api/coupon/usage"
    private const val RETURNS = "/api/return/request"
    private const val ORDERS = "/api/order"
    private const val GATEWAYS = "/api/payment/gateway/config"
    private const val PLANS = "/api/subscription-plan"
    private const val SUBSCRIPTIONS = "/api/subscription"

    fun route(c: Call): Resp? {
        if (c.method != "POST") return null
        val b = c.body
        val action = c.path.substringAfterLast('/')
        return when (c.path.substringBeforeLast('/')) {
            COUPONS -> coupon(b, action)
            RETURNS -> returns(b, action)
            "/api/tax/config" -> if (action == "RETRIEVE") ok(Db.live("/api/tax/config").lastOrNull { matches(it, b) }
                ?: fail(404, "not_found", "No tax configuration for ${b.str("businessId")}")) else null
            GATEWAYS -> gateway(b, action)
            ORDERS -> when (action) {
                "UPDATE_ORDER" -> updateOrder(b)
                "RETRIEVE_ORDER" -> fromZero(Db.live(ORDERS).filter { matches(it, b) }, b)
                else -> null
            }
            "/api/invoice" -> if (action == "RETRIEVE_INVOICE") fromZero(Db.live("/api/invoice").filter { matches(it, b) }, b) else null
            SUBSCRIPTIONS -> if (action == "CREATE") subscribe(b) else null
            else -> null
        }
    }

    /** A page whose number counts from 0 (the order and invoice view models start there and ask for page + 1 next), 50 long unless told. */
    private fun fromZero(items: List<Rec>, b: JsonObject) = page(items, b + j("page" to b.long("page") + 1, "limit" to (b.long("limit").takeIf { it > 0 } ?: 50L)))

    private fun today() = LocalDate.now(ZoneOffset.UTC).toString()

    // ── Coupons: the SDK's CouponCodeHandler rules, with usage counted from the stored applications ──
    private fun coupon(b: JsonObject, action: String): Resp? {
        fun byCode() = Db.live(COUPONS).lastOrNull { it.str("code").equals(b.str("code"), true) && it.str("businessId") == b.str("businessId") }
        fun find() = Db.byId(COUPONS, b.str("couponId")) ?: b.str("code").takeIf { it.isNotBlank() }?.let { byCode() }
            ?: fail(404, "coupon_not_found", "No coupon ${b.str("couponId").ifBlank { b.str("code") }}")
        return when (action) {
            "create" -> {
                val coupon = b.obj("coupon")
                if (coupon.str("code").isBlank()) fail(422, "code_required", "A coupon needs a code")
                if (Db.live(COUPONS).any { it.str("code").equals(coupon.str("code"), true) && it.str("businessId") == coupon.str("businessId") })
                    fail(409, "duplicate_code", "The code ${coupon.str("code")} is taken")
                ok(create(COUPONS, coupon + j("code" to coupon.str("code").uppercase(), "usedCount" to 0)), "Created")
            }
            "retrieve" -> ok(find())
            "retrieve_all" -> page(Db.live(COUPONS).filter { c -> matches(c, b) && (b.bool("isActive") == null || (c.bool("isActive") ?: true) == b.bool("isActive")) &&
                (b.str("discountType").isBlank() || c.str("discountType").ifBlank { "PERCENTAGE" } == b.str("discountType")) }, b)
            "update" -> ok(merge(find(), b.obj("coupon").filterKeys { it !in setOf("usedCount", "businessId") && !isIdKey(it) }), "Updated")
            "delete" -> { markDeleted(find()); ok(null, "Deleted") }
            "validate" -> {
                val c = byCode() ?: fail(404, "coupon_not_found", "No coupon ${b.str("code")}")
                val errors = couponErrors(c, b)
                json(200, j("status" to "SUCCESS", "message" to (errors.firstOrNull() ?: "Valid"), "valid" to errors.isEmpty(), "payload" to c,
                    "discountAmount" to if (errors.isEmpty()) discount(c, b.long("orderTotal")) else 0L, "errors" to errors))
            }
            "apply" -> {
                val c = byCode() ?: fail(404, "coupon_not_found", "No coupon ${b.str("code")}")
                couponErrors(c, b).firstOrNull()?.let { fail(422, "coupon_not_applicable", it) }
                merge(c, j("usedCount" to c.long("usedCount") + 1))
                ok(create(USAGES, j("couponId" to c.str("id"), "businessId" to c.str("businessId"), "customerId" to b.str("customerId"),
                    "orderId" to b.str("orderId"), "discountApplied" to discount(c, b.long("orderTotal")), "usedAt" to nowIso())), "Applied")
            }
            "check_usage" -> ok(Db.live(USAGES).filter { matches(it, b) })
            "usage_history" -> page(Db.live(USAGES).filter { matches(it, b) }, b)
            else -> null
        }
    }

    /** Why [c] can't be used on the order [b] describes (CouponCodeHandler.canApply and isProductEligible); empty when it can. */
    private fun couponErrors(c: Rec, b: JsonObject): List<String> {
        val now = today()
        val used = Db.live(USAGES).count { it.str("couponId") == c.str("id") && it.str("customerId") == b.str("customerId") }
        val perCustomer = if (c.containsKey("usagePerCustomer")) c.long("usagePerCustomer") else 1L
        fun ids(k: String) = c.arr(k).map { (it as JsonPrimitive).content }
        val products = b.arr("productIds").map { (it as JsonPrimitive).content }
        val categories = b.arr("categoryIds").map { (it as JsonPrimitive).content }
        val eligible = products.isEmpty() || products.any { p -> p !in ids("excludedProducts") &&
            ((ids("applicableProducts").isEmpty() && ids("applicableCategories").isEmpty()) || p in ids("applicableProducts") || categories.any { it in ids("applicableCategories") }) }
        return listOfNotNull(
            "The coupon is not active".takeIf { c.bool("isActive") == false },
            "The coupon has expired".takeIf { c.str("validUntil").isNotBlank() && now > c.str("validUntil") },
            "The coupon is not valid yet".takeIf { c.str("validFrom").isNotBlank() && now < c.str("validFrom") },
            "The coupon's usage limit is reached".takeIf { c.long("usageLimit") > 0 && c.long("usedCount") >= c.long("usageLimit") },
            "The customer has used this coupon already".takeIf { perCustomer > 0 && used >= perCustomer },
            "The order is below the coupon's minimum".takeIf { c.long("minimumOrderValue") > 0 && b.long("orderTotal") < c.long("minimumOrderValue") },
            "No product in the order is eligible".takeIf { !eligible },
            "The coupon is for a first order only".takeIf { c.bool("isFirstOrderOnly") == true &&
                Db.live(ORDERS).any { it.str("userId") == b.str("customerId") && it.str("businessId") == c.str("businessId") } },
        )
    }

    /** The discount a usable coupon [code] of the product's business gives on [total] of [product], or null. */
    internal fun couponOff(code: String, product: Rec, customerId: String, total: Long): Long? {
        val c = Db.live(COUPONS).lastOrNull { code.isNotBlank() && it.str("code").equals(code, true) && it.str("businessId") == product.str("businessId") } ?: return null
        val order = j("customerId" to customerId, "orderTotal" to total, "productIds" to listOf(product.str("id")), "categoryIds" to listOf(product.str("categoryId")))
        return discount(c, total).takeIf { couponErrors(c, order).isEmpty() }
    }

    /** CouponCodeHandler.calculateDiscount: percentage or fixed (major units), capped, never above the order. */
    private fun discount(c: Rec, total: Long): Long {
        if (total <= 0 || (c.long("minimumOrderValue") > 0 && total < c.long("minimumOrderValue"))) return 0L
        var d = when (c.str("discountType").ifBlank { "PERCENTAGE" }) {
            "PERCENTAGE" -> round(total * c.dbl("discountValue") / 100.0).toLong()
            "FIXED" -> round(c.dbl("discountValue") * 100).toLong()
            else -> 0L
        }
        if (c.long("maximumDiscount") > 0 && d > c.long("maximumDiscount")) d = c.long("maximumDiscount")
        return d.coerceIn(0L, total)
    }

    // ── Returns: refund from the order's lines less the policy's restocking fee; ReturnHandler's transitions ──
    private val MOVES = mapOf("APPROVE" to (setOf("REQUESTED") to "APPROVED"), "REJECT" to (setOf("REQUESTED") to "REJECTED"),
        "RECEIVE" to (setOf("APPROVED", "SHIPPED_BACK") to "RECEIVED"), "REFUND" to (setOf("RECEIVED") to "REFUNDED"))

    private fun returns(b: JsonObject, action: String): Resp? = when (action) {
        "CREATE" -> {
            // A return for an order the stand-in doesn't hold (seeded as sent) goes to the generic store.
            val order = Db.live(ORDERS).firstOrNull { it.str("id") == b.str("orderId") || it.str("orderId") == b.str("orderId") } ?: return null
            val policy = Db.live("/api/return/policy").lastOrNull { it.str("businessId") == order.str("businessId") }
            if (policy?.bool("returnsAccepted") == false || policy?.bool("isEnabled") == false) fail(409, "returns_not_accepted", "The store takes no returns")
            val days = policy?.takeIf { it.containsKey("returnWindowDays") }?.long("returnWindowDays") ?: 30L
            if (java.time.Instant.parse(order.str("createdAt")).plusSeconds(days * 86_400).isBefore(java.time.Instant.now()))
                fail(409, "return_window_closed", "Returns close $days days after the order")
            val items = b.arr("items").filterIsInstance<JsonObject>()
            if (items.isEmpty()) fail(422, "no_items", "A return needs at least one item")
            val ids = order.str("orderItemIds").split(',').map { it.trim() }
            val lines = Db.coll("/api/cart/items").filter { it.str("id") in ids }
            val gross = items.sumOf { item ->
                val line = lines.firstOrNull { it.str("id") == item.str("orderItemId") } ?: lines.firstOrNull { it.str("productId") == item.str("productId") }
                    ?: fail(422, "item_not_in_order", "The order has no item ${item.str("orderItemId").ifBlank { item.str("productId") }}")
                if (item.long("quantity") !in 1..line.long("quantity")) fail(422, "invalid_quantity", "At most ${line.long("quantity")} of ${line.str("productId")} can be returned")
                CommerceHandlers.lineAmounts(line).let { (net, tax) -> (net + tax) * item.long("quantity") / line.long("quantity") }
            }
            val refund = gross - round(gross * (policy?.dbl("restockingFeePercent") ?: 0.0) / 100.0).toLong()
            ok(create(RETURNS, b + j("userId" to b.str("userId").ifBlank { order.str("userId") }, "businessId" to order.str("businessId"),
                "status" to "REQUESTED", "refundAmount" to refund)), "Created")
        }
        "RETRIEVE" -> page(Db.live(RETURNS).filter { matches(it, b) }, b)
        in MOVES -> {
            val r = Db.byId(RETURNS, b.str("id")) ?: fail(404, "return_not_found", "No return ${b.str("id")}")
            val (from, to) = MOVES.getValue(action)
            if (r.str("status").ifBlank { "REQUESTED" } !in from) fail(409, "invalid_transition", "A ${r.str("status")} return can't become $to")
            merge(r, JsonObject(b.filterKeys { it in setOf("adminNotes", "trackingNumber") || (it == "refundAmount" && b.long(it) > 0) }) + j("status" to to))
            // A refund moves the order to REFUNDED once its refunds reach what it came to, else PARTIALLY_REFUNDED.
            if (to == "REFUNDED") Db.live(ORDERS).firstOrNull { it.str("id") == r.str("orderId") || it.str("orderId") == r.str("orderId") }?.let { o ->
                val refunded = Db.live(RETURNS).filter { it.str("orderId") == r.str("orderId") && it.str("status") == "REFUNDED" }.sumOf { it.long("refundAmount") }
                merge(o, j("status" to if (refunded >= o.long("pendingAmount") + o.long("clearedAmount")) "REFUNDED" else "PARTIALLY_REFUNDED"))
            }
            ok(r, to)
        }
        else -> null
    }

    // ── Payment gateway configurations: keys kept apart, configured once both keys are there ──────
    private fun gateway(b: JsonObject, action: String): Resp? {
        val secrets = setOf("keySecret", "webhookSecret")
        fun save(rec: Rec, body: Map<String, JsonElement>): Rec {
            merge(rec, body.filterKeys { it !in secrets && (it != "keyId" || body.str(it).isNotBlank()) })
            secrets.filter { body.str(it).isNotBlank() }.forEach { rec["__$it"] = body.getValue(it) }
            return merge(rec, j("isConfigured" to (rec.str("keyId").isNotBlank() && rec.str("__keySecret").isNotBlank())))
        }
        fun find() = Db.byId(GATEWAYS, b.str("id"))?.takeIf { it.str("businessId") == b.str("businessId") } ?: fail(404, "gateway_config_not_found", "No gateway configuration ${b.str("id")}")
        return when (action) {
            "CREATE" -> {
                if (Db.live(GATEWAYS).any { it.str("businessId") == b.str("businessId") && it.str("storeId") == b.str("storeId") && it.str("gateway") == b.str("gateway") })
                    fail(409, "gateway_exists", "${b.str("gateway")} is configured already")
                ok(save(create(GATEWAYS, j("businessId" to b.str("businessId"), "storeId" to b.str("storeId"), "isActive" to false,
                    "ownershipType" to "VENDOR")), b), "Created")
            }
            "UPDATE" -> ok(save(find(), b.filterKeys { it != "businessId" }), "Updated")
            "RETRIEVE" -> ok(Db.live(GATEWAYS).filter { matches(it, b) && (b.str("gateway").isBlank() || it.str("gateway") == b.str("gateway")) })
            "DELETE" -> find().let { markDeleted(it); ok(it, "Deleted") }
            "TEST" -> {
                val g = find()
                if (g.bool("isConfigured") != true) fail(422, "gateway_not_configured", "Add the key id and secret first")
                ok(merge(g, j("lastTestedAt" to nowIso())), "Test passed")
            }
            else -> null
        }
    }

    // ── Orders: a status move keeps the order's customer and amounts ─────────────────────────────
    private fun updateOrder(b: JsonObject): Resp {
        val order = Db.byId(ORDERS, b.str("id")) ?: fail(404, "order_not_found", "No order ${b.str("id")}")
        if (order.str("status") in setOf("CANCELLED", "REFUNDED") && b.str("status").isNotBlank() && b.str("status") != order.str("status"))
            fail(409, "invalid_state", "The order is ${order.str("status")}")
        return ok(merge(order, b.filter { (k, v) -> k in setOf("status", "reason", "reasonDescription", "addressId", "pricingId") && v !is JsonNull &&
            (v as? JsonPrimitive)?.content?.isNotBlank() != false }), "Updated")
    }

    // ── Subscriptions: a plan's subscriber limit; a paid period starts with a pending invoice ──────
    private fun subscribe(b: JsonObject): Resp {
        val plan = Db.byId(PLANS, b.str("planId")) ?: fail(404, "not_found", "No plan ${b.str("planId")}")
        val taken = Db.live(SUBSCRIPTIONS).count { it.str("planId") == plan.str("id") && it.str("status") != "CANCELLED" }
        if (plan.long("maxSubscribers") in 1..taken.toLong()) fail(409, "plan_full", "The plan has all ${plan.long("maxSubscribers")} subscribers")
        val resp = CommerceHandlers.subscription(b, "CREATE")!!
        val s = Db.live(SUBSCRIPTIONS).last()
        if (s.str("status") == "ACTIVE") {
            val number = Db.live("/api/subscription-invoice").count { it.str("businessId") == s.str("businessId") } + 1
            create("/api/subscription-invoice", j("subscriptionId" to s.str("id"), "planId" to plan.str("id"), "userId" to s.str("userId"),
                "businessId" to s.str("businessId"), "amount" to plan.long("price"), "currencyCode" to plan.str("currencyCode").ifBlank { "INR" },
                "status" to "PENDING", "periodStart" to s.str("currentPeriodStart"), "periodEnd" to s.str("currentPeriodEnd"), "invoiceNumber" to "SUB-$number"))
        }
        return resp
    }

    private operator fun JsonObject.plus(other: JsonObject): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>(this).apply { putAll(other) })
}
