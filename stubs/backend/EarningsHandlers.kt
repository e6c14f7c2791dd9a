// Stand-in for the maker's backend server, which can't be had: the money endpoints of commerce whose
// records share one path (commission rules, earnings and payouts; referral programs and referrals; promo
// banners and popups) or whose values the backend computes: commission from the rule and the order amount,
// payouts from the approved earnings they pay, payout batches from their settled orders, status moves by the
// SDK's own transition tables (CommissionHandler, ReferralHandler), transaction ledgers against the wallet
// balance, exchange-rate conversion, referral codes and rewards. Everything else stays on the generic CRUD.
package stubs.backend

import kotlin.math.round
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object EarningsHandlers {
    private const val RULES = "/api/commission/rule"
    private const val EARNINGS = "/api/commission/earning"
    private const val PAYOUTS = "/api/commission/payout"
    private const val ACCOUNTS = "/api/payout/account"
    private const val BATCHES = "/api/payout/batch"
    private const val PROGRAMS = "/api/referral/program"
    private const val REFERRALS = "/api/referral/referral"
    private const val TRANSACTIONS = "/api/transaction"
    private const val WALLETS = "/api/wallet/wallets"
    private const val RATES = "/api/currency/exchange/rate"
    private const val CONFIGS = "/api/currency/exchange/config"
    private const val ORDERS = "/api/order"

    /** CommissionHandler's tables: earnings PENDING → APPROVED → PAID; payouts PENDING → PROCESSING → COMPLETED, FAILED → PENDING. */
    private val EARNING_MOVES = mapOf("PENDING" to setOf("APPROVED"), "APPROVED" to setOf("PAID"))
    private val PAYOUT_MOVES = mapOf("PENDING" to setOf("PROCESSING", "FAILED"), "PROCESSING" to setOf("COMPLETED", "FAILED"), "FAILED" to setOf("PENDING"))

    fun route(c: Call): Resp? {
        if (c.method != "POST") return null
        val b = c.body
        val action = c.path.substringAfterLast('/')
        return when (c.path.substringBeforeLast('/')) {
            "/api/commission" -> commission(b, action)
            ACCOUNTS -> account(b, action)
            BATCHES -> batch(b, action)
            "/api/referral" -> referral(b, action)
            TRANSACTIONS -> transaction(b, action)
            "/api/currency" -> when (action) {
                "find" -> ok(Db.byId("/api/currency", b.str("id")) ?: notFound("currency", b.str("id")))
                "delete" -> { markDeleted(Db.byId("/api/currency", b.str("id")) ?: notFound("currency", b.str("id"))); ok(true, "Deleted") }
                else -> null
            }
            "/api/currency/exchange" -> if (action == "convert") convert(b) else null
            RATES -> rate(b, action)
            CONFIGS -> config(b, action)
            "/api/promotion" -> promotion(b, action)
            // A banner asked for by its id (or uniqueId) as featureObjectId gets that banner only.
            "/api/store/offer_banner" -> if (action == "RETRIEVE_OFFER_BANNER") page(Db.live("/api/store/offer_banner").filter { o -> o.str("businessId") == b.str("businessId") &&
                (b.str("featureObjectId").isBlank() || b.str("featureObjectId") == o.str("id") || b.str("featureObjectId") == o.str("uniqueId")) }, b) else null
            else -> null
        }
    }

    private fun notFound(what: String, id: String): Nothing = fail(404, "not_found", "No $what $id")

    /** Moves [rec]'s status to [to] if [moves] allows it from the current one. */
    private fun move(rec: Rec, to: String, moves: Map<String, Set<String>>, extra: JsonObject = j()): Rec {
        val from = rec.str("status").ifBlank { "PENDING" }
        if (to !in moves[from].orEmpty()) fail(409, "invalid_transition", "A $from record can't move to $to")
        return merge(rec, extra + j("status" to to))
    }

    private fun ids(b: Map<String, JsonElement>, k: String) = b.arr(k).map { (it as JsonPrimitive).content }

    /** What an order comes to: what is still due plus what was paid. */
    private fun orderTotal(id: String) = (Db.live(ORDERS).firstOrNull { it.str("id") == id || it.str("orderId") == id } ?: notFound("order", id))
        .let { it.long("pendingAmount") + it.long("clearedAmount") }

    // ── Commission: rules, earnings at the rule's rate, payouts of approved earnings ──────────────────
    private fun commission(b: JsonObject, action: String): Resp? = when (action) {
        "CREATE_COMMISSION_RULE" -> ok(create(RULES, j("type" to "PERCENTAGE", "isActive" to true) + b), "Created")
        "UPDATE_COMMISSION_RULE" -> ok(merge(Db.byId(RULES, b.str("id")) ?: notFound("commission rule", b.str("id")), b), "Updated")
        "RETRIEVE_COMMISSION_RULES" -> page(Db.live(RULES).filter { matches(it, b) }, b)
        "CREATE_COMMISSION_EARNING" -> {
            val rule = Db.byId(RULES, b.str("ruleId"))?.takeIf { it.str("businessId") == b.str("businessId") } ?: notFound("commission rule", b.str("ruleId"))
            if (rule.bool("isActive") == false) fail(409, "rule_inactive", "The commission rule is not active")
            val amount = b.long("orderAmount")
            // CommissionHandler.calculateCommission, in minor units: nothing below the minimum order value.
            val commission = when {
                amount < rule.long("minOrderValue") -> 0L
                rule.str("type") == "FIXED" -> round(rule.dbl("rate") * 100).toLong()
                rule.str("type").ifBlank { "PERCENTAGE" } == "PERCENTAGE" -> round(amount * rule.dbl("rate") / 100.0).toLong()
                else -> 0L
            }
            ok(create(EARNINGS, b + j("commissionAmount" to commission, "status" to "PENDING")), "Created")
        }
        "UPDATE_EARNING_STATUS" -> ok(move(Db.byId(EARNINGS, b.str("id"))?.takeIf { it.str("businessId") == b.str("businessId") }
            ?: notFound("earning", b.str("id")), b.str("status"), EARNING_MOVES), "Updated")
        "RETRIEVE_COMMISSION_EARNINGS" -> page(Db.live(EARNINGS).filter { matches(it, b) }, b)
        "CREATE_PAYOUT" -> {
            val taken = Db.live(PAYOUTS).filter { it.str("status") != "FAILED" }.flatMap { ids(it, "earningIds") }.toSet()
            fun mine(e: Rec) = e.str("businessId") == b.str("businessId") && e.str("affiliateId") == b.str("affiliateId")
            // The earnings named, else every approved earning of the affiliate not yet in a payout.
            val earnings = ids(b, "earningIds").map { id -> Db.byId(EARNINGS, id)?.takeIf(::mine) ?: notFound("earning", id) }
                .ifEmpty { Db.live(EARNINGS).filter { mine(it) && it.str("status") == "APPROVED" && it.str("id") !in taken } }
            earnings.firstOrNull { it.str("status") != "APPROVED" || it.str("id") in taken }?.let {
                fail(409, "earning_not_payable", "Earning ${it.str("id")} is ${it.str("status")}${if (it.str("id") in taken) " and already in a payout" else ""}")
            }
            if (earnings.isEmpty()) fail(422, "nothing_to_pay", "The affiliate has no approved earnings to pay")
            ok(create(PAYOUTS, b + j("amount" to earnings.sumOf { it.long("commissionAmount") }, "earningIds" to earnings.map { it.str("id") },
                "status" to "PENDING")), "Created")
        }
        "UPDATE_PAYOUT_STATUS" -> {
            val payout = Db.byId(PAYOUTS, b.str("id"))?.takeIf { it.str("businessId") == b.str("businessId") } ?: notFound("payout", b.str("id"))
            move(payout, b.str("status"), PAYOUT_MOVES, if (b.str("transactionRef").isBlank()) j() else j("transactionRef" to b.str("transactionRef")))
            // A completed payout has paid its earnings.
            if (b.str("status") == "COMPLETED") ids(payout, "earningIds").forEach { id -> Db.byId(EARNINGS, id)?.let { merge(it, j("status" to "PAID")) } }
            ok(payout, "Updated")
        }
        "RETRIEVE_PAYOUTS" -> page(Db.live(PAYOUTS).filter { matches(it, b) }, b)
        else -> null
    }

    // ── Seller payouts: accounts (one default a seller) and batches of settled orders ─────────────────
    private fun account(b: JsonObject, action: String): Resp? = when (action) {
        "CREATE_PAYOUT_ACCOUNT" -> ok(create(ACCOUNTS, b + j("isVerified" to false, "isDefault" to false)), "Created")
        // One account by id (retrieveAccount), else the seller's list (listAccounts).
        "RETRIEVE_PAYOUT_ACCOUNT" -> if (b.str("id").isNotBlank()) ok(Db.byId(ACCOUNTS, b.str("id")) ?: notFound("payout account", b.str("id")))
            else page(Db.live(ACCOUNTS).filter { matches(it, b) }, b)
        "UPDATE_PAYOUT_ACCOUNT" -> {
            val account = Db.byId(ACCOUNTS, b.str("id")) ?: notFound("payout account", b.str("id"))
            if (b.bool("isDefault") == true) Db.live(ACCOUNTS).filter { it.str("sellerId") == account.str("sellerId") && it !== account }.forEach { merge(it, j("isDefault" to false)) }
            ok(merge(account, b), "Updated")
        }
        else -> null
    }

    private fun batch(b: JsonObject, action: String): Resp? = when (action) {
        "CREATE_PAYOUT_BATCH" -> {
            val orders = ids(b, "settledOrders")
            ok(create(BATCHES, b + j("status" to "PENDING", "transactionRef" to "") +
                (if (orders.isEmpty()) j() else j("amount" to orders.sumOf(::orderTotal)))), "Created")
        }
        // One batch by id (retrieveBatch), else the seller's list (listBatches).
        "RETRIEVE_PAYOUT_BATCH" -> if (b.str("id").isNotBlank()) ok(Db.byId(BATCHES, b.str("id")) ?: notFound("payout batch", b.str("id")))
            else page(Db.live(BATCHES).filter { matches(it, b) }, b)
        "UPDATE_PAYOUT_BATCH" -> {
            val batch = Db.byId(BATCHES, b.str("id")) ?: notFound("payout batch", b.str("id"))
            val ref = if (b.str("transactionRef").isBlank()) j() else j("transactionRef" to b.str("transactionRef"))
            ok(if (b.str("status").isBlank()) merge(batch, ref) else move(batch, b.str("status"), PAYOUT_MOVES, ref), "Updated")
        }
        else -> null
    }

    // ── Referrals: programs, codes by ReferralHandler's rule, PENDING → ACCEPTED → COMPLETED ──────────
    private fun referral(b: JsonObject, action: String): Resp? {
        fun program(id: String) = Db.byId(PROGRAMS, id)?.takeIf { it.str("businessId") == b.str("businessId") } ?: notFound("referral program", id)
        fun reward(type: String, value: Double, order: Long) = if (type == "PERCENTAGE") round(order * value / 100.0).toLong() else round(value * 100).toLong()
        return when (action) {
            "CREATE_REFERRAL_PROGRAM" -> ok(create(PROGRAMS, j("referrerRewardType" to "POINTS", "refereeRewardType" to "DISCOUNT", "isActive" to true) + b), "Created")
            "UPDATE_REFERRAL_PROGRAM" -> ok(merge(program(b.str("id")), b), "Updated")
            "RETRIEVE_REFERRAL_PROGRAM" -> page(Db.live(PROGRAMS).filter { matches(it, b) }, b)
            "CREATE_REFERRAL" -> {
                val p = program(b.str("programId"))
                if (p.bool("isActive") == false) fail(409, "program_inactive", "The referral program is not active")
                val made = Db.live(REFERRALS).count { it.str("programId") == p.str("id") && it.str("referrerUserId") == b.str("referrerUserId") }
                if (p.long("maxReferralsPerUser") > 0 && made >= p.long("maxReferralsPerUser")) fail(409, "referral_limit", "The referrer has made $made referrals")
                val code = b.str("referralCode").ifBlank { "REF-${b.str("referrerUserId").take(8).uppercase()}-${System.currentTimeMillis() % 100000}" }
                ok(create(REFERRALS, b + j("referralCode" to code, "status" to "PENDING")), "Created")
            }
            "RETRIEVE_REFERRALS" -> page(Db.live(REFERRALS).filter { r -> matches(r, b) &&
                (b.str("userId").isBlank() || b.str("userId") == r.str("referrerUserId") || b.str("userId") == r.str("refereeUserId")) }, b)
            "APPLY_REFERRAL_CODE" -> {
                val r = Db.live(REFERRALS).lastOrNull { it.str("businessId") == b.str("businessId") && it.str("referralCode").equals(b.str("referralCode"), true) }
                    ?: notFound("referral code", b.str("referralCode"))
                if (r.str("referrerUserId") == b.str("refereeUserId")) fail(422, "self_referral", "A user can't use their own referral code")
                ok(move(r, "ACCEPTED", REFERRAL_MOVES, j("refereeUserId" to b.str("refereeUserId"))), "Applied")
            }
            "COMPLETE_REFERRAL" -> {
                val r = Db.byId(REFERRALS, b.str("id"))?.takeIf { it.str("businessId") == b.str("businessId") } ?: notFound("referral", b.str("id"))
                val p = program(r.str("programId"))
                val total = orderTotal(b.str("orderId"))
                if (total < p.long("minimumOrderValue")) fail(422, "below_minimum_order", "The order is below the program's minimum of ${p.long("minimumOrderValue")}")
                ok(move(r, "COMPLETED", REFERRAL_MOVES, j("orderId" to b.str("orderId"), "completedAt" to nowIso(),
                    "referrerRewardAmount" to reward(p.str("referrerRewardType"), p.dbl("referrerRewardValue"), total),
                    "refereeRewardAmount" to reward(p.str("refereeRewardType"), p.dbl("refereeRewardValue"), total))), "Completed")
            }
            else -> null
        }
    }

    /** ReferralHandler's table. */
    private val REFERRAL_MOVES = mapOf("PENDING" to setOf("ACCEPTED", "EXPIRED", "CANCELLED"), "ACCEPTED" to setOf("COMPLETED", "EXPIRED", "CANCELLED"))

    // ── Transactions: a ledger against the wallet's balance; refunds up to what was paid ─────────────
    private fun transaction(b: JsonObject, action: String): Resp? {
        fun find() = Db.byId(TRANSACTIONS, b.str("transactionId")) ?: notFound("transaction", b.str("transactionId"))
        fun wallet() = Db.byId(WALLETS, b.str("walletId")) ?: fail(404, "wallet_not_found", "No wallet ${b.str("walletId")}")
        fun record(w: Rec?, delta: Long, fields: Map<String, JsonElement>): Rec {
            val before = w?.long("balance") ?: 0L
            w?.let { merge(it, j("balance" to before + delta)) }
            return create(TRANSACTIONS, fields + j("currencyCode" to (w?.str("currencyCode") ?: ""), "balanceBefore" to before, "balanceAfter" to before + delta, "isDeleted" to 0))
                .also { it.put("transactionId", it.str("id")) }
        }
        fun listed(): List<Rec> = Db.live(TRANSACTIONS).filter { t -> matches(t, b) &&
            (b.str("clientRef").isBlank() || t.str("clientRef") == b.str("clientRef") || t.str("reference") == b.str("clientRef")) }
        return when (action) {
            "create" -> {
                if (b.long("amount") <= 0) fail(422, "invalid_amount", "The amount must be positive")
                ok(record(Db.byId(WALLETS, b.str("walletId")), 0, b + j("status" to "PENDING")), "Created")
            }
            "process-payment" -> {
                val w = wallet()
                val amount = b.long("amount")
                if (amount <= 0) fail(422, "invalid_amount", "The amount must be positive")
                if (amount > w.long("balance")) fail(422, "insufficient_funds", "The balance ${w.long("balance")} is less than $amount")
                ok(record(w, -amount, b + j("type" to "PAYMENT", "status" to "COMPLETED", "userId" to b.str("userId").ifBlank { w.str("userId") })), "Paid")
            }
            "process-refund" -> {
                val paid = find()
                if (paid.str("type") == "REFUND" || paid.str("status") != "COMPLETED") fail(409, "not_refundable", "A ${paid.str("status")} ${paid.str("type")} can't be refunded")
                val refunded = Db.live(TRANSACTIONS).filter { it.str("type") == "REFUND" && it.str("reference") == paid.str("id") }.sumOf { it.long("amount") }
                val amount = b.long("amount")
                if (amount <= 0 || amount > paid.long("amount") - refunded) fail(422, "invalid_amount", "Up to ${paid.long("amount") - refunded} can be refunded")
                val keep = listOf("walletId", "userId", "businessId", "customerId", "orderId", "currencyId", "currencySymbol", "paymentMethod")
                ok(record(Db.byId(WALLETS, paid.str("walletId")), amount, JsonObject(paid.filterKeys { it in keep }) +
                    j("type" to "REFUND", "amount" to amount, "status" to "COMPLETED", "reference" to paid.str("id"), "description" to b.str("reason"))), "Refunded")
            }
            "retrieve", "search" -> if (b.str("transactionId").isNotBlank()) ok(listOf(find())) else page(listed(), b)
            "export" -> ok((listOf("transactionId,type,status,amount,balanceAfter,createdAt") + listed().map { t ->
                listOf("id", "type", "status", "amount", "balanceAfter", "createdAt").joinToString(",") { t.str(it) } }).joinToString("\n"), "Exported")
            else -> null
        }
    }

    // ── Exchange rates: a pair's rate (or its inverse), conversion at that rate ─────────────────────────
    private fun pairRate(from: String, to: String): Double? {
        if (from.equals(to, true)) return 1.0
        val rates = Db.live(RATES)
        rates.lastOrNull { it.str("fromCurrency").equals(from, true) && it.str("toCurrency").equals(to, true) }?.let { return it.dbl("rate") }
        return rates.lastOrNull { it.str("fromCurrency").equals(to, true) && it.str("toCurrency").equals(from, true) && it.dbl("rate") > 0 }?.let { 1.0 / it.dbl("rate") }
    }

    private fun convert(b: JsonObject): Resp {
        val rate = pairRate(b.str("fromCurrency"), b.str("toCurrency")) ?: notFound("exchange rate", "${b.str("fromCurrency")}→${b.str("toCurrency")}")
        return ok(j("amount" to b.long("amount"), "fromCurrency" to b.str("fromCurrency"), "toCurrency" to b.str("toCurrency"),
            "convertedAmount" to round(b.long("amount") * rate).toLong(), "rateUsed" to rate), "Converted")
    }

    private fun rate(b: JsonObject, action: String): Resp? = when (action) {
        "create" -> {
            if (b.dbl("rate") <= 0) fail(422, "invalid_rate", "A rate must be positive")
            ok(create(RATES, b + j("lastUpdated" to nowIso())), "Created")
        }
        "get" -> ok(Db.live(RATES).lastOrNull { it.str("fromCurrency").equals(b.str("fromCurrency"), true) && it.str("toCurrency").equals(b.str("toCurrency"), true) }
            ?: notFound("exchange rate", "${b.str("fromCurrency")}→${b.str("toCurrency")}"))
        "list" -> ok(Db.live(RATES).filter { b.str("baseCurrency").isBlank() || it.str("fromCurrency").equals(b.str("baseCurrency"), true) })
        "update" -> ok(merge(Db.byId(RATES, b.str("id")) ?: notFound("exchange rate", b.str("id")), b + j("lastUpdated" to nowIso())), "Updated")
        "delete" -> { markDeleted(Db.byId(RATES, b.str("id")) ?: notFound("exchange rate", b.str("id"))); ok(true, "Deleted") }
        else -> null
    }

    private fun config(b: JsonObject, action: String): Resp? {
        fun find() = Db.byId(CONFIGS, b.str("id")) ?: Db.live(CONFIGS).lastOrNull { it.str("businessId") == b.str("businessId") } ?: notFound("currency config", b.str("businessId"))
        return when (action) {
            "get" -> ok(find())
            "update" -> ok(merge(find(), b), "Updated")
            else -> null
        }
    }

    // ── Promotions: banners and popups are two collections, filtered by position / trigger ────────────
    private fun promotion(b: JsonObject, action: String): Resp? {
        val coll = if (action.contains("BANNER")) "/api/promotion/banner" else if (action.contains("POPUP")) "/api/promotion/popup" else return null
        fun find() = Db.byId(coll, b.str("id")) ?: notFound(coll.substringAfterLast('/'), b.str("id"))
        return when (action.substringBefore('_')) {
            "CREATE" -> ok(create(coll, (if (coll.endsWith("banner")) j("position" to "TOP") else j("triggerType" to "ON_LOAD")) + b), "Created")
            "UPDATE" -> ok(merge(find(), b), "Updated")
            "DELETE" -> { val p = find(); markDeleted(p); ok(p, "Deleted") }
            "RETRIEVE" -> page(Db.live(coll).filter { p -> matches(p, b) && listOf("position", "triggerType").all { b.str(it).isBlank() || p.str(it) == b.str(it) } }, b)
            else -> null
        }
    }

    private operator fun JsonObject.plus(other: Map<String, JsonElement>): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>(this).apply { putAll(other) })
}
