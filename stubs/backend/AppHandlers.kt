// Stand-in for the maker's backend server, which can't be had: the endpoints of the app's own
// services (com.seldaro.ai): the org policy, entitlements, team usage, audit log and invoices
// (OrgPolicyManager), the store agent (CommerceAgentService), team knowledge sync, telemetry and
// the mesh coordinator's socket. Every reply is computed from what was stored; see Handlers.route.
package stubs.backend

import com.seldaro.ai.commerce.REFUNDABLE_RETURN_STATUSES
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonObject

object AppHandlers {
    private const val USERS = "/api/auth/user"
    private const val BUSINESS = "/api/store"
    private const val AI_USAGE = "/api/ai/usage"
    private const val CATALOG = "/api/admin/feature-catalog"
    private const val AUDIT = "/api/audit-log"
    private const val PAYMENTS = "/api/subscription/payments"
    private const val RETURNS = "/api/return/request"
    private const val KNOWLEDGE = "/api/knowledge/sync/entities"
    private const val RELATIONS = "/api/knowledge/sync/relations"
    private const val AGENT = "/api/ai/v1/commerce"
    private const val AGENT_KEYS = "$AGENT/keys"
    private const val TRIGGERS = "$AGENT/triggers"
    private const val REQUESTS = "$AGENT/approvals"
    private const val ACTIONS = "$AGENT/actions"
    private const val ACTIVITY_PAGE = 20
    private const val SEAT_PRICE_INR = 499.0

    /** Seats and plan features by tier; the audit log comes with the Team plan. */
    private val SEATS = mapOf("FREE" to 1, "PRO" to 1, "TEAM" to 5)
    private val FEATURES = mapOf("FREE" to emptyList(), "PRO" to listOf("byok"), "TEAM" to listOf("byok", "auditlog"))

    /** The app's endpoints, or null for the rest. */
    fun route(c: Call): Resp? {
        val p = c.path
        val get = c.method == "GET"
        return when {
            p == "/api/ai/policy" -> orgPolicy(c)
            p == "/api/ai/entitlements" && get -> ok(entitlements(c.user()))
            p == AI_USAGE && get -> usage(c)
            p == "$AUDIT/list" && get -> auditLog(c.user())
            p == "/api/subscription-invoice/LIST" -> invoices(c.user())
            p == "/api/ai/v1/returns" && get -> returns()
            p.startsWith("$AGENT/") -> agent(c, p.removePrefix("$AGENT/").split('/'))
            p.startsWith("/api/knowledge/sync/") -> knowledge(c, p.substringAfterLast('/'))
            p == "/api/telemetry/ai" -> telemetry(c)
            p == "/ws/mesh" -> {
                c.query["token"]?.let { Handlers.userForToken(it, p) } ?: fail(401, "unauthorized", "Sign in first: no valid token")
                fail(503, "mesh_unavailable", "No mesh coordinator runs here: no node can be reached")
            }
            else -> null
        }
    }

    // ── Plan, org policy, usage ─────────────────────────────────────────────────────────────────
    private fun businessesOf(user: String) = Db.live(BUSINESS).filter { it.str("userId") == user }.map { it.str("id") }

    private fun tier(user: String) = Handlers.paid[user] ?: businessesOf(user).firstNotNullOfOrNull { Handlers.paid[it] } ?: "FREE"

    private fun entitlements(user: String): JsonObject {
        val tier = tier(user)
        return j("seatLimit" to SEATS[tier], "currentSeats" to 1, "aiMonthlyTokens" to Handlers.ALLOWANCE[tier], "perUserDailyTokens" to 0,
            "tokensUsedThisMonth" to (Handlers.usage[user] ?: 0L), "features" to FEATURES[tier], "planName" to tier.lowercase().replaceFirstChar(Char::uppercase))
    }

    /** The organisation's AI policy: what its owner stored over the plan's defaults. */
    private fun orgPolicy(c: Call): Resp {
        val user = c.user()
        val businessId = businessesOf(user).firstOrNull().orEmpty()
        val key = "/api/ai/policy:" + businessId.ifBlank { user }
        if (c.method == "PUT" || c.method == "POST") {
            Db.docs[key] = c.body
            audit(c.userId, "org_policy_updated", "AiOrgPolicy", businessId)
        }
        val defaults = j("businessId" to businessId, "maxMonthlyTokens" to Handlers.ALLOWANCE[tier(user)], "retentionDays" to 30)
        return ok(JsonObject(defaults + ((Db.docs[key] as? JsonObject) ?: j())))
    }

    /** This month's AI usage records of the caller, grouped by `groupBy` (model or user); ungrouped, the records. */
    private fun usage(c: Call): Resp {
        val user = c.user()
        val records = Db.live(AI_USAGE).filter { it.str("userId") == user && it.str("createdAt") >= Handlers.period().first }
        val groupBy = c.query["groupBy"].orEmpty().ifBlank { return ok(records) }
        val rows = records.groupBy { if (groupBy == "user") displayName(it.str("userId")) else it.str(groupBy) }.map { (key, rs) ->
            j("key" to key, "requests" to rs.size, "inputTokens" to rs.sumOf { it.long("inputTokens") },
                "outputTokens" to rs.sumOf { it.long("outputTokens") }, "costMicros" to rs.sumOf { it.long("costMicros") })
        }
        return ok(rows, "OK", "groupBy" to groupBy)
    }

    private fun displayName(user: String) = Db.byId(USERS, user)?.let { u -> u.str("name").ifBlank { u.str("email") } } ?: user

    // ── Audit log and invoices ──────────────────────────────────────────────────────────────────
    /** Records what a signed-in call did, for the caller's audit log. */
    fun audit(userId: String?, action: String, entityType: String, entityName: String, metadata: String = "") {
        val user = userId ?: return
        create(AUDIT, j("action" to action, "userId" to user, "userName" to displayName(user), "entityType" to entityType,
            "entityName" to entityName, "metadata" to metadata))
    }

    /** The caller's audit log as NDJSON, newest first; a plan without the audit log is refused. */
    private fun auditLog(user: String): Resp {
        if ("auditlog" !in FEATURES.getValue(tier(user))) fail(403, "plan_required", "The audit log comes with the Team plan")
        val lines = Db.live(AUDIT).filter { it.str("userId") == user }.sortedByDescending { it.str("createdAt") }
        return Resp(200, lines.joinToString("") { it.toJson().toString() + "\n" }, "application/x-ndjson")
    }

    /** A paid plan is charged once a period: the first read in a period records that period's payment. */
    fun recordPayment(user: String) {
        val tier = tier(user)
        if (tier == "FREE") return
        val (start, end) = Handlers.period()
        if (Db.live(PAYMENTS).any { it.str("userId") == user && it.str("periodStart") == start }) return
        create(PAYMENTS, j("userId" to user, "tier" to tier, "invoiceNumber" to "INV-%05d".format(Db.coll(PAYMENTS).size + 1),
            "amount" to SEAT_PRICE_INR * SEATS.getValue(tier), "currencyCode" to "INR", "status" to "PAID", "periodStart" to start, "periodEnd" to end))
    }

    private fun invoices(user: String): Resp {
        recordPayment(user)
        return ok(Db.live(PAYMENTS).filter { it.str("userId") == user }.map { it + j("paidAt" to it.str("createdAt")) })
    }

    // ── Store agent: policy, approvals, activity, triggers, summary ─────────────────────────────
    private fun policyKey(user: String) = "$AGENT/policy:$user"
    private fun policyOf(user: String) = Db.docs[policyKey(user)] as? JsonObject

    private fun agent(c: Call, parts: List<String>): Resp? {
        val user = c.user()
        val post = c.method == "POST"
        fun triggers() = Db.live(TRIGGERS).filter { it.str("storeUserId") == user }
        fun own(coll: String, id: String) = Db.byId(coll, id)?.takeIf { it.str("storeUserId") == user } ?: fail(404, "not_found", "No such entry $id")
        return when {
            parts == listOf("provision") && post -> provision(c, user, triggers())
            parts == listOf("policy") && c.method == "GET" -> ok(policyOf(user))
            parts == listOf("policy") && c.method == "PUT" -> {
                val b = c.body
                if (listOf("dailySpendCapMinor", "autoApproveUnderMinor", "requiresApprovalAboveMinor", "maxRefundMinor", "maxPriceChangePct",
                        "maxCouponDiscountMinor").any { b.long(it) < 0 }) fail(422, "invalid_policy", "Limits can't be negative")
                Db.docs[policyKey(user)] = b
                audit(c.userId, "agent_policy_saved", "CommerceAgentPolicy", if (b.bool("enabled") == true) "enabled" else "disabled")
                ok(b, "Saved")
            }
            parts == listOf("approvals") && c.method == "GET" -> ok(Db.live(REQUESTS).filter { it.str("storeUserId") == user && it.str("status") == "PENDING" }
                .map { it + j("requestId" to it.str("id")) })
            parts.size == 3 && parts[0] == "approvals" && post && parts[2] in setOf("approve", "reject") -> {
                val r = own(REQUESTS, parts[1])
                if (r.str("status") != "PENDING") fail(409, "already_decided", "The request was already ${r.str("status").lowercase()}")
                val approve = parts[2] == "approve"
                merge(r, j("status" to if (approve) "APPROVED" else "REJECTED", "decisionReason" to c.body.str("reason")))
                record(user, r, if (approve) "APPROVED" else "REJECTED", if (approve) "executed" else "not executed: " + c.body.str("reason"), approvedBy = user)
                audit(c.userId, if (approve) "agent_action_approved" else "agent_action_rejected", r.str("action"), r.str("targetId"))
                ok(r, if (approve) "Approved" else "Rejected")
            }
            parts == listOf("activity") && c.method == "GET" -> {
                val all = Db.live(ACTIONS).filter { it.str("storeUserId") == user }.sortedByDescending { it.long("__seq") }
                val from = c.query["cursor"]?.toIntOrNull() ?: 0
                val next = (from + ACTIVITY_PAGE).takeIf { it < all.size }?.toString()
                ok(all.drop(from).take(ACTIVITY_PAGE), "OK", "nextCursor" to next)
            }
            parts.size == 3 && parts[0] == "actions" && parts[2] == "revert" && post -> {
                val a = own(ACTIONS, parts[1])
                if (a.bool("reversible") != true) fail(409, "not_reversible", "This action can't be reverted")
                merge(a, j("reversible" to false, "result" to "reverted"))
                audit(c.userId, "agent_action_reverted", a.str("action"), a.str("targetId"))
                ok(a, "Reverted")
            }
            parts == listOf("triggers") && c.method == "GET" -> ok(triggers())
            parts == listOf("triggers") && c.method == "PUT" -> {
                val wanted = c.body.arr("triggers").filterIsInstance<JsonObject>()
                if (wanted.any { it.str("event").isBlank() }) fail(422, "invalid_trigger", "Every trigger needs an event")
                triggers().filter { t -> wanted.none { it.str("id") == t.str("id") } }.forEach(::markDeleted)
                wanted.forEach { create(TRIGGERS, it + j("storeUserId" to user)) }
                audit(c.userId, "agent_triggers_saved", "AgentTrigger", "${wanted.size} triggers")
                ok(triggers(), "Saved")
            }
            parts.size == 3 && parts[0] == "triggers" && post && parts[2] in setOf("enable", "disable") -> {
                val t = merge(own(TRIGGERS, parts[1]), j("enabled" to (parts[2] == "enable")))
                audit(c.userId, "agent_trigger_${parts[2]}d", "AgentTrigger", t.str("event"))
                ok(t)
            }
            parts.size == 3 && parts[0] == "triggers" && post && parts[2] == "fire" -> ok(j("proposed" to fire(user, own(TRIGGERS, parts[1]))), "Fired")
            parts == listOf("summary") -> summary(user, c.query["window"].orEmpty().ifBlank { "7d" })
            else -> null
        }
    }

    private fun provision(c: Call, user: String, triggers: List<Rec>): Resp {
        val created = policyOf(user) == null
        if (created) Db.docs[policyKey(user)] = j("enabled" to false, "allowedActions" to emptyList<String>())
        if (triggers.isEmpty()) create(TRIGGERS, j("storeUserId" to user, "event" to "return.requested", "agentId" to "refund-agent", "enabled" to false,
            "description" to "When a customer asks for a refund, propose it under your policy"))
        val key = "sk_agent_" + newId().replace("-", "")
        val scopes = listOf("READ_ORDERS", "READ_PRODUCTS", "READ_CUSTOMERS", "READ_ANALYTICS")
        create(AGENT_KEYS, j("storeUserId" to user, "keyFingerprint" to key.takeLast(8), "scopes" to scopes))
        audit(c.userId, "agent_provisioned", "CommerceAgent", key.takeLast(8))
        return ok(j("agentApiKey" to key, "keyFingerprint" to key.takeLast(8), "scopesGranted" to scopes, "policyCreated" to created,
            "policyEnabled" to (policyOf(user)?.bool("enabled") == true), "suggestedTrigger" to j("event" to "return.requested", "agentId" to "refund-agent")), "Provisioned")
    }

    /** The store's return requests, as the gateway lists them (refund in major units). */
    private fun returns(): Resp {
        val list = Db.live(RETURNS).map {
            j("returnId" to it.str("id"), "orderId" to it.str("orderId"), "status" to it.str("status").ifBlank { "REQUESTED" }, "reason" to it.str("reason"),
                "refundAmount" to it.long("refundAmount") / 100.0, "itemCount" to it.arr("items").size, "requestedAt" to it.str("createdAt"))
        }
        return ok(j("returns" to list, "total" to list.size))
    }

    /** Runs a trigger: on `return.requested`, one refund per return not yet handled that the app's preview counts (refundable status, amount above 0), decided by the policy. */
    private fun fire(user: String, trigger: Rec): Int {
        if (trigger.str("event") != "return.requested") return 0
        val handled = (Db.live(REQUESTS) + Db.live(ACTIONS)).filter { it.str("storeUserId") == user }.map { it.str("targetId") }.toSet()
        val open = Db.live(RETURNS).filter { it.str("id") !in handled && it.str("status").uppercase() in REFUNDABLE_RETURN_STATUSES && it.long("refundAmount") > 0 }
        val policy = policyOf(user) ?: j()
        open.forEach { r ->
            val amount = r.long("refundAmount")
            val proposal = j("storeUserId" to user, "action" to "refund", "targetId" to r.str("id"), "amountMinor" to amount,
                "agentId" to trigger.str("agentId"), "reason" to "Refund for return on order ${r.str("orderId")}")
            when (val verdict = decide(policy, amount)) {
                null -> create(REQUESTS, proposal + j("status" to "PENDING"))
                else -> record(user, proposal, if (verdict.first) "AUTO" else "BLOCKED", verdict.second)
            }
        }
        return open.size
    }

    /** A refund under the policy: (true, why) runs at once, (false, why) is blocked, null waits for approval. */
    private fun decide(p: JsonObject, amount: Long): Pair<Boolean, String>? = when {
        p.bool("enabled") != true -> false to "agent money actions are turned off"
        p.arr("allowedActions").none { it.toString().trim('"').equals("refund", true) } -> false to "refunds are not in the allowed actions"
        p.long("maxRefundMinor") in 1 until amount -> false to "over the max refund"
        p.long("requiresApprovalAboveMinor") in 1..amount -> null
        p.long("autoApproveUnderMinor") > amount -> true to "refund issued"
        else -> null
    }

    private fun record(user: String, from: Map<String, Any?>, decision: String, result: String, approvedBy: String? = null): Rec =
        create(ACTIONS, j("storeUserId" to user, "action" to from["action"], "targetId" to from["targetId"], "amountMinor" to from["amountMinor"],
            "agentId" to from["agentId"], "decision" to decision, "result" to result, "approvedByUserId" to approvedBy,
            "reversible" to (decision == "AUTO" || decision == "APPROVED"))).also { it.put("__seq", Db.coll(ACTIONS).size) }

    private fun summary(user: String, window: String): Resp {
        val hours = mapOf("24h" to 24L, "7d" to 168L, "30d" to 720L)[window] ?: fail(422, "invalid_window", "window is one of 24h, 7d, 30d")
        val to = System.currentTimeMillis()
        val from = to - hours * 3_600_000
        fun inWindow(r: Rec) = r.str("storeUserId") == user && java.time.Instant.parse(r.str("createdAt")).toEpochMilli() >= from
        val acts = Db.live(ACTIONS).filter(::inWindow)
        val pending = Db.live(REQUESTS).filter { inWindow(it) && it.str("status") == "PENDING" }
        fun count(d: String) = acts.count { it.str("decision") == d }
        val executed = acts.filter { it.str("decision") in setOf("AUTO", "APPROVED") }
        return ok(j("window" to window, "fromMillis" to from, "toMillis" to to, "ordersHandled" to (acts + pending).map { it.str("targetId") }.distinct().size,
            "actionsExecuted" to executed.size, "actionsPending" to pending.size, "actionsApproved" to count("APPROVED"), "actionsRejected" to count("REJECTED"),
            "actionsBlocked" to count("BLOCKED"), "autoMovedMinor" to acts.filter { it.str("decision") == "AUTO" }.sumOf { it.long("amountMinor") },
            "heldForApprovalMinor" to pending.sumOf { it.long("amountMinor") },
            "byAction" to executed.groupBy { it.str("action") }.map { (a, rs) -> j("action" to a, "count" to rs.size, "amountMinor" to rs.sumOf { it.long("amountMinor") }) }))
    }

    // ── Team knowledge sync ─────────────────────────────────────────────────────────────────────
    private var seq = 0L

    private fun knowledge(c: Call, action: String): Resp? {
        val user = c.user()
        return when (action) {
            "push" -> {
                val rejected = mutableListOf<JsonObject>()
                val conflicts = mutableListOf<Rec>()
                var accepted = 0
                for (e in c.body.arr("entities").filterIsInstance<JsonObject>()) {
                    if (listOf("businessId", "kind", "name").any { e.str(it).isBlank() }) {
                        rejected += j("entity" to e, "reason" to "businessId, kind and name are required"); continue
                    }
                    val existing = Db.coll(KNOWLEDGE).firstOrNull { r -> listOf("businessId", "kind", "name").all { r.str(it) == e.str(it) } }
                    if (existing != null && existing.long("revision") > e.long("revision")) { conflicts += existing; continue }
                    // The entry keeps the client's own updatedAt: the merge compares it with the local row's.
                    (existing?.let { merge(it, e) } ?: create(KNOWLEDGE, e)).apply { e["updatedAt"]?.let { put("updatedAt", it) }; put("__seq", ++seq) }
                    accepted++
                }
                for (r in c.body.arr("relations").filterIsInstance<JsonObject>()) {
                    val existing = Db.coll(RELATIONS).firstOrNull { x -> listOf("businessId", "fromKey", "toKey", "relation").all { x.str(it) == r.str(it) } }
                    (existing?.let { merge(it, r) } ?: create(RELATIONS, r)).put("__seq", ++seq)
                }
                if (accepted > 0) audit(c.userId, "knowledge_pushed", "KnowledgeEntity", "$accepted entries")
                json(200, j("accepted" to accepted, "rejected" to rejected, "conflicts" to conflicts))
            }
            "pull" -> {
                val businesses = businessesOf(user)
                val cursor = c.query["cursor"]?.toLongOrNull() ?: 0L
                val limit = c.query["limit"]?.toIntOrNull()?.takeIf { it > 0 } ?: 500
                val newer = (Db.coll(KNOWLEDGE) + Db.coll(RELATIONS)).filter { it.str("businessId") in businesses && it.long("__seq") > cursor }.sortedBy { it.long("__seq") }
                val page = newer.take(limit)
                json(200, j("entities" to page.filter { it.containsKey("kind") }, "relations" to page.filter { it.containsKey("fromKey") },
                    "serverCursor" to (page.lastOrNull()?.long("__seq") ?: cursor).toString(), "hasMore" to (newer.size > limit)))
            }
            else -> null
        }
    }

    // ── Telemetry, switched off by the catalog's `telemetry` flag ───────────────────────────────
    private fun telemetry(c: Call): Resp {
        if (flag("telemetry")?.bool("enabled") == false) return json(410, j("status" to "ERROR", "code" to "telemetry_off", "message" to "Telemetry is switched off"))
        create("/api/telemetry/events", c.body)
        return ok(null, "Recorded")
    }

    private fun flag(key: String) = Db.live(CATALOG).firstOrNull { it.str("key") == key }

    /** The app-policy fields the catalog sets: `agent_execution_enabled` from its flag; versions and notice from an enabled flag's `value`. */
    fun policyFromCatalog(): JsonObject = JsonObject(buildMap {
        flag("agent_execution_enabled")?.bool("enabled")?.let { put("agent_execution_enabled", it.toJson()) }
        listOf("min_version", "recommended_version", "notice").forEach { k -> flag(k)?.takeIf { it.bool("enabled") == true }?.let { put(k, it.str("value").toJson()) } }
    })
}
