// Stand-in for the maker's backend server, which can't be had: the store-service endpoints whose reply the
// generic CRUD in Store.kt doesn't give in the shape the SDK's networks decode, or whose values the backend
// keeps: support tickets (per-ticket paths, status moves, comments), shipping labels and shipment tracking
// (kept apart from carriers), document numbering and generation, pin-code lookup from the stored addresses,
// delivery tracking by number, and the pre-order status rules and backorder counts.
package stubs.backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object StoreServiceHandlers {
    private const val TICKETS = "/api/support/tickets"
    private const val COMMENTS = "/api/support/comments"
    private const val CARRIERS = "/api/shipping/carrier"
    private const val LABELS = "/api/shipping/label"
    private const val TRACKING = "/api/shipping/tracking"
    private const val DOCS = "/api/document"
    private const val GENERATED = "/api/document/generated"
    private const val PREORDERS = "/api/v1/preorders"
    private const val BACKORDER = "/api/v1/preorders/config"

    fun route(c: Call): Resp? {
        val p = c.path
        if (c.method == "GET" && p.startsWith("/__documents/")) return documentPage(p.substringAfterLast('/'))
        if (c.method == "GET" && p == "/api/public/delivery-tracking/track") return trackByNumber(c.query["tracking_number"].orEmpty())
        if (p.startsWith("$TICKETS/")) { c.user(); return ticket(c, p.removePrefix("$TICKETS/")) }
        if (c.method != "POST") return null
        val b = c.body
        val action = p.substringAfterLast('/')
        return when {
            p.startsWith("$CARRIERS/") -> carrier(b, action)
            p == "$DOCS/template/retrieve" -> ok(Db.byId("$DOCS/template", b.str("templateId")) ?: Db.live("$DOCS/template")
                .filter { b.str("templateId").isBlank() && it.str("businessId") == b.str("businessId") && (b.str("type").isBlank() || it.str("type").ifBlank { "INVOICE" } == b.str("type")) }
                .sortedBy { it.bool("isDefault") == true }.lastOrNull() ?: notFound("template", b.str("templateId").ifBlank { b.str("type") }))
            p == "$DOCS/generate" -> generate(b)
            p == "$GENERATED/retrieve" -> ok(Db.byId(GENERATED, b.str("documentId")) ?: notFound("document", b.str("documentId")))
            p == "$GENERATED/retrieve_all" -> page(Db.live(GENERATED).filter { matches(it, b) }.reversed(), b)
            p == "/api/address/FIND_PIN_CODE" -> ok(Db.live("/api/address").filter { it.str("zipCode") == b.str("pinCode").trim() &&
                (b.str("country").isBlank() || it.str("country").ifBlank { "IN" } == b.str("country")) }.map { a ->
                val at = a.obj("location")
                j("pinCode" to a.str("zipCode"), "state" to a.str("state"), "city" to a.str("city"), "area" to a.str("area"),
                    "latitude" to at["latitude"]?.let { at.str("latitude") }, "longitude" to at["longitude"]?.let { at.str("longitude") })
            }.distinct())
            p.startsWith("$PREORDERS/") -> preorder(b, p.removePrefix("$PREORDERS/"))
            p.startsWith("/api/experiment/") -> experiment(b, action)
            else -> null
        }
    }

    private fun notFound(what: String, id: String): Nothing = fail(404, "not_found", "No $what $id")

    // ── Support tickets: the server's own status tokens (NEW, REOPENED, AWAITING_CUSTOMER), numbered per business ──
    private val OPEN = setOf("NEW", "REOPENED", "OPEN")
    private val MOVES = mapOf("IN_PROGRESS" to setOf("AWAITING_CUSTOMER", "RESOLVED", "CLOSED"),
        "AWAITING_CUSTOMER" to setOf("IN_PROGRESS", "RESOLVED", "CLOSED"), "RESOLVED" to setOf("CLOSED")) + OPEN.associateWith { setOf("IN_PROGRESS", "CLOSED") }

    private fun ticket(c: Call, rest: String): Resp? {
        val b = c.body
        if (c.method == "POST" && rest == "create") {
            if (b.str("subject").isBlank()) fail(422, "subject_required", "A ticket needs a subject")
            val number = Db.coll(TICKETS).count { it.str("businessId") == b.str("businessId") } + 1
            return ok(create(TICKETS, JsonObject(b.filterKeys { it !in setOf("reporterUserId", "categoryPath") }) + j("userId" to b.str("reporterUserId").ifBlank { c.user() },
                "category" to b.str("categoryPath").ifBlank { "OTHER" }, "priority" to b.str("priority").ifBlank { "MEDIUM" }, "status" to "NEW",
                "ticketNumber" to "TKT-%04d".format(number), "assignedTo" to "", "resolution" to "")), "Created")
        }
        if (c.method == "POST" && rest == "list") {
            val status = b.str("status")
            return page(Db.live(TICKETS).filter { t -> listOf("businessId", "priority", "category", "assignedTo").all { b.str(it).isBlank() || t.str(it) == b.str(it) } &&
                (status.isBlank() || t.str("status") == status || (status == "OPEN" && t.str("status") in OPEN)) }, b)
        }
        val id = rest.substringBefore('/')
        val t = Db.byId(TICKETS, id) ?: notFound("ticket", id)
        fun move(to: String, extra: JsonObject = j()): Resp {
            if (to !in MOVES[t.str("status")].orEmpty()) fail(409, "invalid_transition", "A ${t.str("status")} ticket can't move to $to")
            return ok(merge(t, extra + j("status" to to)), to)
        }
        return when (c.method to rest.substringAfter('/')) {
            "POST" to "update" -> ok(merge(t, JsonObject(b.filter { (k, v) -> k != "id" && v !is JsonNull && (v as? JsonPrimitive)?.content?.isNotBlank() != false })), "Updated")
            "POST" to "assign" -> {
                if (t.str("status") == "CLOSED") fail(409, "invalid_state", "The ticket is closed")
                ok(merge(t, j("assignedTo" to b.str("assignedTo")) + (if (t.str("status") in OPEN) j("status" to "IN_PROGRESS") else j())), "Assigned")
            }
            "POST" to "status" -> move(b.str("status"), if (b.str("status") == "RESOLVED") j("resolution" to b.str("resolution"), "resolvedAt" to nowIso()) else j())
            "POST" to "close" -> if (t.str("status") == "CLOSED") fail(409, "invalid_state", "The ticket is already closed") else ok(merge(t, j("status" to "CLOSED", "closedAt" to nowIso())), "Closed")
            "POST" to "reopen" -> if (t.str("status") != "CLOSED") fail(409, "invalid_state", "Only a closed ticket can be reopened, not a ${t.str("status")} one")
                else ok(merge(t, j("status" to "REOPENED", "resolvedAt" to "")), "Reopened")
            "POST" to "comments/create" -> {
                if (b.str("body").isBlank()) fail(422, "body_required", "A comment needs a body")
                val author = b.str("authorId").ifBlank { c.userId.orEmpty() }
                // The first public reply from anyone but the reporter is the ticket's first response.
                if (author != t.str("userId") && b.bool("isInternal") != true && t.str("firstResponseAt").isBlank()) merge(t, j("firstResponseAt" to nowIso()))
                ok(create(COMMENTS, b + j("ticketId" to id, "authorId" to author,
                    "authorName" to b.str("authorName").ifBlank { Db.byId("/api/auth/user", author)?.str("name").orEmpty() })), "Created")
            }
            "GET" to "comments" -> ok(Db.live(COMMENTS).filter { it.str("ticketId") == id })
            else -> null
        }
    }

    // ── Carriers, labels and shipment tracking, each in its own collection ─────────────────────────
    private fun carrier(b: JsonObject, action: String): Resp? = when (action) {
        "RETRIEVE_CARRIER" -> page(Db.live(CARRIERS).filter { matches(it, b) && (b.str("code").isBlank() || it.str("code") == b.str("code")) }, b)
        "CREATE_CARRIER", "UPDATE_CARRIER", "DELETE_CARRIER" -> crud(CARRIERS, action, b)
        "CREATE_LABEL" -> ok(create(LABELS, b + j("status" to "CREATED")), "Created")
        "RETRIEVE_LABEL" -> ok(Db.live(LABELS).filter { l -> listOf("businessId", "fulfillmentId", "trackingNumber").all { b.str(it).isBlank() || l.str(it) == b.str(it) } })
        "VOID_LABEL" -> {
            val label = Db.byId(LABELS, b.str("id")) ?: notFound("label", b.str("id"))
            if (label.str("status") == "VOIDED") fail(409, "already_voided", "The label is already voided")
            ok(merge(label, j("status" to "VOIDED")), "Voided")
        }
        "CREATE_TRACKING" -> {
            if (b.str("trackingNumber").isBlank()) fail(422, "tracking_number_required", "A shipment needs a tracking number")
            ok(shipment(b) ?: create(TRACKING, b + j("events" to emptyList<Any>(), "currentStatus" to "PENDING")), "Created")
        }
        "RETRIEVE_TRACKING" -> ok(shipment(b) ?: notFound("shipment", b.str("trackingNumber")))
        "ADD_TRACKING_EVENT" -> {
            val s = shipment(b) ?: notFound("shipment", b.str("trackingNumber"))
            val event = b.obj("event").let { e -> e + j("timestamp" to e.str("timestamp").ifBlank { nowIso() }) }
            ok(merge(s, j("events" to JsonArray(s.arr("events") + event),
                "currentStatus" to b.str("currentStatus").ifBlank { event.str("status") }.ifBlank { s.str("currentStatus") })), "Recorded")
        }
        else -> null
    }

    private fun shipment(b: JsonObject) = Db.live(TRACKING).lastOrNull { it.str("trackingNumber") == b.str("trackingNumber") && (b.str("businessId").isBlank() || it.str("businessId") == b.str("businessId")) }

    // ── Documents: numbered from the business's config for the type, rendered from its template ───────
    private fun generate(b: JsonObject): Resp {
        val config = (if (b.str("configId").isNotBlank()) Db.byId("$DOCS/config", b.str("configId")) ?: notFound("document config", b.str("configId"))
            else Db.live("$DOCS/config").lastOrNull { it.str("businessId") == b.str("businessId") && it.str("type").ifBlank { "INVOICE" } == b.str("type") })
            ?: notFound("document config for", b.str("type"))
        val templateId = b.str("templateId").ifBlank { config.str("templateId") }
        val template = if (templateId.isNotBlank()) Db.byId("$DOCS/template", templateId) ?: notFound("template", templateId)
            else Db.live("$DOCS/template").filter { it.str("businessId") == b.str("businessId") && it.str("type").ifBlank { "INVOICE" } == b.str("type") }.sortedBy { it.bool("isDefault") == true }.lastOrNull()
        val next = if (config.containsKey("nextNumber")) config.long("nextNumber") else 1L
        merge(config, j("nextNumber" to next + 1))
        val doc = create(GENERATED, j("businessId" to b.str("businessId"), "type" to b.str("type"), "configId" to config.str("id"),
            "templateId" to template?.str("id").orEmpty(), "referenceId" to b.str("referenceId"), "referenceType" to b.str("referenceType"),
            "documentNumber" to "${config.str("numberPrefix").ifBlank { "INV" }}-$next", "generatedAt" to nowIso()))
        doc.put("documentId", doc.str("id"))
        doc.put("url", "http://127.0.0.1:${BackendServer.port}/__documents/${doc.str("id")}")
        return ok(doc, "Generated")
    }

    /** A generated document's page: its template's HTML with `{{field}}` filled from the document. */
    private fun documentPage(id: String): Resp {
        val doc = Db.byId(GENERATED, id) ?: notFound("document", id)
        val template = Db.byId("$DOCS/template", doc.str("templateId"))
        val html = template?.str("htmlTemplate")?.ifBlank { null } ?: "<h1>{{type}} {{documentNumber}}</h1>"
        val body = Regex("\\{\\{(\\w+)}}").replace(html) { doc.str(it.groupValues[1]) }
        return Resp(200, "<html><head><style>${template?.str("cssStyles").orEmpty()}</style></head><body>$body</body></html>", "text/html")
    }

    /** The public lookup by tracking number: the fulfillment that shipped it, as delivery tracking tells it. */
    private fun trackByNumber(number: String): Resp {
        val f = Db.live("/api/fulfillment").lastOrNull { number.isNotBlank() && it.str("trackingNumber") == number } ?: notFound("shipment", number)
        val views = Json.parseToJsonElement(CommerceHandlers.tracking(j("orderId" to f.str("orderId")), "LIST_BY_ORDER")!!.body).jsonObject["payload"]!!.jsonArray
        return ok(views.first { it.jsonObject.str("id") == f.str("id") })
    }

    // ── Pre-orders: PENDING → CONFIRMED → AVAILABLE → FULFILLED, cancellable until then; backorder limits ──
    private val PRE_MOVES = mapOf("PENDING" to setOf("CONFIRMED", "CANCELLED"), "CONFIRMED" to setOf("AVAILABLE", "CANCELLED"),
        "AVAILABLE" to setOf("FULFILLED", "CANCELLED"))

    private fun openPreOrders(productId: String) = Db.live(PREORDERS).count { it.str("productId") == productId && it.str("status") !in setOf("FULFILLED", "CANCELLED") }

    private fun withCount(cfg: Rec): JsonObject = JsonObject(cfg) + j("currentBackorderCount" to openPreOrders(cfg.str("productId")))

    private fun preorder(b: JsonObject, action: String): Resp? {
        fun find() = Db.byId(PREORDERS, b.str("preOrderId")) ?: notFound("pre-order", b.str("preOrderId"))
        return when (action) {
            "create" -> {
                Db.live(BACKORDER).lastOrNull { it.str("productId") == b.str("productId") && it.str("businessId") == b.str("businessId") && it.bool("isEnabled") == true }?.let { cfg ->
                    if (cfg.long("maxBackorderQty") > 0 && openPreOrders(cfg.str("productId")) >= cfg.long("maxBackorderQty"))
                        fail(409, "backorder_limit", "The product takes no more than ${cfg.long("maxBackorderQty")} pre-orders")
                }
                ok(create(PREORDERS, b + j("status" to "PENDING")), "Created")
            }
            "update-status" -> {
                val pre = find()
                if (b.str("status") !in PRE_MOVES[pre.str("status")].orEmpty()) fail(409, "invalid_transition", "A ${pre.str("status")} pre-order can't move to ${b.str("status")}")
                ok(merge(pre, j("status" to b.str("status")) + (if (b.str("status") == "FULFILLED") j("fulfilledDate" to nowIso()) else j())), "Updated")
            }
            "cancel" -> {
                val pre = find()
                if ("CANCELLED" !in PRE_MOVES[pre.str("status")].orEmpty()) fail(409, "invalid_state", "The pre-order is ${pre.str("status")}")
                ok(merge(pre, j("status" to "CANCELLED", "cancellationReason" to b.str("reason"))), "Cancelled")
            }
            "config/create" -> ok(withCount(create(BACKORDER, b)), "Created")
            "config/retrieve" -> ok(withCount(Db.byId(BACKORDER, b.str("configId")) ?: Db.live(BACKORDER).lastOrNull { cfg ->
                b.str("configId").isBlank() && listOf("productId", "businessId", "storeId").all { b.str(it).isBlank() || cfg.str(it) == b.str(it) } } ?: notFound("backorder config", b.str("configId").ifBlank { b.str("productId") })))
            "config/update" -> ok(withCount(merge(Db.byId(BACKORDER, b.str("configId")) ?: notFound("backorder config", b.str("configId")),
                JsonObject(b.filterKeys { it != "configId" }))), "Updated")
            "config/list" -> page(Db.live(BACKORDER).filter { matches(it, b) && (b.bool("isEnabled") == null || it.bool("isEnabled") == b.bool("isEnabled")) }.map(::withCount), b)
            else -> null
        }
    }

    // ── Experiments: DRAFT → RUNNING ⇄ PAUSED → COMPLETED; completing names the best-converting variant ──
    private val EXP_MOVES = mapOf("START_EXPERIMENT" to (setOf("DRAFT", "PAUSED") to "RUNNING"), "PAUSE_EXPERIMENT" to (setOf("RUNNING") to "PAUSED"),
        "COMPLETE_EXPERIMENT" to (setOf("RUNNING", "PAUSED") to "COMPLETED"))

    private fun experiment(b: JsonObject, action: String): Resp? {
        val (from, to) = EXP_MOVES[action] ?: return null
        val e = Db.byId("/api/experiment", b.str("id")) ?: notFound("experiment", b.str("id"))
        val status = e.str("status").ifBlank { "DRAFT" }
        if (status !in from) fail(409, "invalid_transition", "A $status experiment can't move to $to")
        val rate = { v: JsonObject -> if (v.long("impressions") > 0) v.long("conversions").toDouble() / v.long("impressions") else 0.0 }
        val extra = when (to) {
            "RUNNING" -> j("startDate" to e.str("startDate").ifBlank { nowIso() })
            "COMPLETED" -> j("endDate" to nowIso(), "winningVariantId" to (e.arr("variants").filterIsInstance<JsonObject>()
                .filter { it.long("impressions") > 0 }.maxByOrNull(rate)?.str("id") ?: ""))
            else -> j()
        }
        return ok(merge(e, extra + j("status" to to)), to)
    }

    private operator fun JsonObject.plus(other: JsonObject): JsonObject = JsonObject(LinkedHashMap<String, JsonElement>(this).apply { putAll(other) })
}
